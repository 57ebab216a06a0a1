/*
 * Shows the lights of one zone as a RecyclerView list and turns taps and slider moves into
 * LightController commands. The adapter holds the light list for the current zone index; it starts
 * with zone 0, and selectRoom swaps it. Each row gets one of two layouts, depending on whether the
 * light's type is 0. Binding maps a reported level to an on/off icon and, for type 2 lights, to
 * one of seven slider steps. Each holder maps a finished slide back to a level and sends it with
 * the zone index and row position. Its userSeeking and targetLevel fields keep a slider under the
 * finger from being overwritten by incoming reports.
 */
package com.lannorel.lannorel_902x_android.smart_control.lighting;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.data.ZoneRegistry;
import com.lannorel.lannorel_902x_android.data.LightController;

import java.util.List;

class LightAdapter extends RecyclerView.Adapter {

  private LightController lightController;
  private List<ZoneRegistry.Light> lights;
  private Context context;
  private int roomIndex;

  LightAdapter(Context context, LightController lightController) {
    this.context = context;
    this.lightController = lightController;
    // Zone 0 is shown until selectRoom picks another, and roomIndex also defaults to 0, so
    // commands match this list.
    lights = lightController.getLights(0);
  }

  @Override
  public int getItemCount() {
    return lights.size();
  }

  // type 0 marks an unused light
  @Override public int getItemViewType(int position) {
    // View type 0 selects the unused layout in createLightViewHolder and 1 the normal row;
    // RecyclerView reuses holders only within the same view type.
    return lights.get(position).getType() == 0 ? 0 : 1;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createLightViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindLight((LightAdapterViewHolder) holder, position);
  }

  /**
   * Skips unused rows, whose layout may lack these views; otherwise sets the icon, slider and name
   * from the light at i.
   */
  public void bindLight(LightAdapterViewHolder holder, int i) {

    // if the light is unused, don't do anything
    if (!holder.unused) {

      // get the light level and update accordingly
      int level = lights.get(i).getLevel();
      // A level of 1 is the value onLightClicked sends to switch a light on, so it is shown as
      // full; 100 then falls in slider step 6.
      if (level == 1) {
        level = 100;
      }
      if (level == 0) {
        holder.mLightIcon.setImageResource(R.drawable.light_btn_off);
      } else {
        holder.mLightIcon.setImageResource(R.drawable.light_btn_on);
      }

      // A report that comes once the finger has left the slider, or a holder rebound to another
      // light, shows the reported level.
      if (!holder.mLightSeek.isPressed()) {
        holder.userSeeking = false;
      }
      // update the seek bar, unless the user is in the middle of adjusting it
      if (holder.userSeeking) {
        // Keeps the user's choice on screen while the finger is on the slider, unless the
        // reported level reaches the level last sent. For example, step 5 sends 50, and a report
        // of 50 clears the flag.
        if (holder.targetLevel == level) {
          holder.userSeeking = false;
        }
      } else {
        // if this light is dimmable
        if (lights.get(i).getType() == 2) {
          // Buckets the level into slider steps 0 to 6, each upper bound equal to the level
          // onStopTrackingTouch sends for that step; for example 35 falls in (30, 50] and gives
          // step 5. Negative levels hit the first branch and levels above 100 the last, both
          // giving step 0.
          int seekLevel;
          if (level <= 2) {
            seekLevel = 0;
          } else if (level > 2 && level <= 5) {
            seekLevel = 1;
          } else if (level > 5 && level <= 10){
            seekLevel = 2;
          } else if (level > 10 && level <= 20) {
            seekLevel = 3;
          } else if (level > 20 && level <= 30) {
            seekLevel = 4;
          } else if (level > 30 && level <= 50) {
            seekLevel = 5;
          } else if (level > 50 && level <= 100) {
            seekLevel = 6;
          } else {
            seekLevel = 0;
          }
          holder.mLightSeek.setProgress(seekLevel);
          holder.mLightDimmingContainer.setVisibility(View.VISIBLE);
        } else {
          holder.mLightDimmingContainer.setVisibility(View.GONE);
        }
      }

      String lightName = lights.get(i).getName();
      if (TextUtils.isEmpty(lightName)) {
        // A null or empty name falls back to a numbered label using the one-based position, so
        // position 0 reads as 1.
        lightName = context.getString(R.string.lighting_default_label, i + 1);
      }
      holder.mLightName.setText(lightName);

    }
  }

  /**
   * viewType comes from getItemViewType; the unused flag stored in the holder is what bindLight
   * checks to skip the row.
   */
  public LightAdapterViewHolder createLightViewHolder(ViewGroup parent, int viewType) {
    View v;
    boolean unused = false;
    if (viewType == 0) {
      v = LayoutInflater.from(context).inflate(R.layout.lighting_unused_item, parent, false);
      unused = true;
    } else {
      v = LayoutInflater.from(context).inflate(R.layout.lighting_list_item, parent, false);
    }
    return new LightAdapterViewHolder(v, unused);
  }

  /**
   * The zone index and the list change together, so commands from rows carry the zone their lights
   * came from; every row is then redrawn.
   */
  void selectRoom(int zoneIndex) {
    this.roomIndex = zoneIndex;
    lights = lightController.getLights(zoneIndex);
    this.notifyDataSetChanged();
  }

  class LightAdapterViewHolder extends RecyclerView.ViewHolder {

    private boolean unused;
    /**
     * Level last sent from the slider; bindLight compares reports against it to tell when the
     * light has caught up.
     */
    private int targetLevel;
    /**
     * True while the user drags, and after release until a matching report arrives or the slider
     * is no longer pressed at bind time.
     */
    private boolean userSeeking;

    @BindView(R.id.light_seek_bar) @Nullable SeekBar mLightSeek;
    @BindView(R.id.light_icon) @Nullable ImageButton mLightIcon;
    @BindView(R.id.light_name) @Nullable TextView mLightName;
    @BindView(R.id.light_dimming_container) @Nullable LinearLayout mLightDimmingContainer;

    LightAdapterViewHolder(View itemView, boolean unused) {
      super(itemView);
      this.unused = unused;
      ButterKnife.bind(this, itemView);
      // A layout without the slider skips the listener.
      if (mLightSeek != null) {
        mLightSeek.setOnSeekBarChangeListener(seekListener);
      }
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A progress change not made by the user resets this to false, so only a user drag leaves
        // it true when tracking stops.
        userSeeking = fromUser;
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (userSeeking) {
          // Maps the step back to the upper level of its band; for example step 3 sends 20, and
          // steps above 5 send 100.
          switch (seekBar.getProgress()) {
            case 0:
              targetLevel = 2;
              break;
            case 1:
              targetLevel = 5;
              break;
            case 2:
              targetLevel = 10;
              break;
            case 3:
              targetLevel = 20;
              break;
            case 4:
              targetLevel = 30;
              break;
            case 5:
              targetLevel = 50;
              break;
            default:
              targetLevel = 100;
          }
          // Sends the zone index held by the adapter at this moment and the row position as the
          // light index.
          lightController.sendLightCommand(roomIndex, getAdapterPosition(), targetLevel);
        }
      }
    };

    @SuppressWarnings("unused")
    @Optional @OnClick(R.id.light_icon) void onLightClicked() {
      // A negative position means the holder is no longer tied to a row, so the tap is ignored.
      int index = getAdapterPosition();
      if (index >= 0) {
        // Toggles from the stored level, not from the icon: a level of 0 sends 1, and any other
        // level sends 0.
        if (lights.get(index).getLevel() == 0) {
          lightController.sendLightCommand(roomIndex, index, 1);
        } else {
          lightController.sendLightCommand(roomIndex, index, 0);
        }
      }
    }

  }
  
}
