/*
 * Hosts the lighting screen, with a horizontal list of zone names above a list of lights for the
 * selected zone. Both lists are fed by the application's shared LightController. Choosing a zone
 * makes the light adapter swap its list and asks the controller to query that zone. Controller
 * update callbacks are received only between onStart and onStop; they are moved to the UI thread
 * and redraw the list. setupRoomList uses the bound mEmptyView, so ButterKnife.bind must run
 * before it.
 */
package com.lannorel.lannorel_902x_android.smart_control.lighting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lannorel.lannorel_902x_android.LannorelApplication;
import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.data.LightController;
import com.lannorel.lannorel_902x_android.util.TalkUtils;

import java.util.List;

public class LightingControlActivity extends AppCompatActivity
  implements LightController.LightListener, RoomAdapter.OnRoomSelectedListener {

  @BindView(R.id.lighting_empty) TextView mEmptyView;

  private LightAdapter lightAdapter;

  private void setupRoomList() {
    RecyclerView rv = ButterKnife.findById(this, R.id.lighting_room_list);
    rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    List<String> data = LannorelApplication.getLightController().getZoneNames();
    // The empty message stays visible when there are no zone names; any light update hides it as
    // well.
    if (data.size() > 0) {
      mEmptyView.setVisibility(View.GONE);
    }
    rv.setAdapter(new RoomAdapter(this, this, data));
  }

  private void setupLightList() {
    lightAdapter = new LightAdapter(this, LannorelApplication.getLightController());
    RecyclerView rv = ButterKnife.findById(this, R.id.lighting_light_list);
    // Portrait shows the lights in one column, landscape in a two-column grid.
    if (!TalkUtils.isLandscape(this)) {
      rv.setLayoutManager(new LinearLayoutManager(this));
    } else {
      rv.setLayoutManager(new GridLayoutManager(this, 2));
    }
    rv.setAdapter(lightAdapter);
  }

  private void refreshLightList() {
    lightAdapter.notifyDataSetChanged();
    mEmptyView.setVisibility(View.GONE);
  }

  @Override
  public void onRoomSelected(int zoneIndex) {
    // RoomAdapter passes the tapped position, which is used directly as the zone index for both
    // the adapter and the query.
    lightAdapter.selectRoom(zoneIndex);
    LannorelApplication.getLightController().queryZone(zoneIndex);
  }

  @Override
  public void onLightsUpdated() {
    // Views may only be touched on the UI thread; runOnUiThread runs the redraw at once if already
    // there and otherwise posts it.
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refreshLightList();
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_lighting);
    ButterKnife.bind(this);

    Toolbar toolbar = ButterKnife.findById(this, R.id.lighting_toolbar);
    toolbar.setTitle(R.string.lighting_title);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    setupLightList();
    setupRoomList();

    // The screen is still built when no device is linked; only a long toast warns the user.
    if (!LannorelApplication.isDeviceLinked()) {
      Toast.makeText(this, R.string.lighting_sync_error, Toast.LENGTH_LONG).show();
    }

  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with removal in onStop, so updates stop reaching the activity once it is stopped.
    LannorelApplication.getLightController().addListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    LannorelApplication.getLightController().removeListener(this);
  }


}
