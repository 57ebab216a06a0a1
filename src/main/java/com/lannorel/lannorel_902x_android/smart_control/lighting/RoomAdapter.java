/*
 * Lists zone names as buttons and reports which one the user taps. The adapter keeps the selected
 * position in selectedIndex, starting at 0, and marks that row's button as selected during
 * binding. A tap sends the position to the OnRoomSelectedListener. It then redraws the old and new
 * selected rows so that only the new one shows as selected.
 */
package com.lannorel.lannorel_902x_android.smart_control.lighting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lannorel.lannorel_902x_android.R;

import java.util.List;

class RoomAdapter extends RecyclerView.Adapter {

  private List<String> rooms;
  private Context context;
  private OnRoomSelectedListener listener;
  /**
   * Defaults to 0, the same zone LightAdapter loads first.
   */
  private int selectedIndex;

  RoomAdapter(Context context, OnRoomSelectedListener listener, List<String> rooms) {
    this.context = context;
    this.listener = listener;
    this.rooms = rooms;
  }

  @Override
  public int getItemCount() {
    return rooms.size();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createRoomViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindRoom((RoomAdapterViewHolder) holder, position);
  }

  /**
   * Selection is set on both branches because a recycled holder keeps its previous selected state.
   */
  public void bindRoom(RoomAdapterViewHolder holder, int i) {
    holder.mRoomTitle.setText(rooms.get(i));
    if (i == selectedIndex) {
      holder.mRoomTitle.setSelected(true);
    } else {
      holder.mRoomTitle.setSelected(false);
    }
  }

  public RoomAdapterViewHolder createRoomViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(context).inflate(R.layout.lighting_room_item, parent, false);
    return new RoomAdapterViewHolder(v);
  }

  interface OnRoomSelectedListener {

    void onRoomSelected(int zoneIndex);

  }

  class RoomAdapterViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.lighting_room_title) Button mRoomTitle;

    RoomAdapterViewHolder(final View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.lighting_room_title) void onRoomClicked() {
      // send the request
      int newIndex = getAdapterPosition();
      // The listener is told before the highlight moves; the old row is refreshed while
      // selectedIndex still names it, and the new row after the update.
      listener.onRoomSelected(newIndex);

      // notify that the current selected is no longer selected
      notifyItemChanged(selectedIndex);

      // the newly selected index
      selectedIndex = newIndex;

      // update the newly selected index
      notifyItemChanged(newIndex);
    }

  }

}
