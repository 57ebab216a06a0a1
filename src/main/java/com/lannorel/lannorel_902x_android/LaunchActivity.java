/*
 * First screen of the app. An install that has already synced goes straight to HomeActivity.
 * Otherwise a full-screen launch video plays and is then swapped for a welcome screen whose button
 * starts the setup wizard. Both fragments are declared in the layout and toggled with show/hide
 * transactions, with this activity listening to both. videoCompleted and the window's normal
 * system UI flags are saved across recreation, so a rotation after the video returns to the
 * welcome screen with normal system bars.
 */
package com.lannorel.lannorel_902x_android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lannorel.lannorel_902x_android.wizard.WizardActivity;

public class LaunchActivity extends AppCompatActivity implements LaunchVideoFragment.LaunchVideoListener, WelcomeFragment.WelcomeListener {
    private static final String LAUNCH_VIDEO_COMPLETED = "video_completed";
    private static final String NORMAL_VISIBILITY_FLAGS = "normal_visibility_flags";

    /**
     * The window's system UI flags as they were before the full-screen flags were applied;
     * restoring them brings the system bars back.
     */
    private int visibilityFlags;
    private LaunchVideoFragment videoFragment;
    private WelcomeFragment welcomeFragment;
    private boolean videoCompleted;

    @Override
    public void onVideoCompleted() {
        // Restores the normal bars first, then hides the video and shows the welcome fragment, and
        // records completion so onSaveInstanceState keeps it.
        getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
        getSupportFragmentManager().beginTransaction().hide(videoFragment).show(welcomeFragment).commit();
        videoCompleted = true;
    }

    @Override
    public void onWizardStart() {
        startActivity(new Intent(this, WizardActivity.class));
        // Slides the wizard in from the right with no exit animation. finish removes this screen,
        // so Back from the wizard does not return to it.
        overridePendingTransition(R.anim.slide_in_right, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // Set by markSynced in LannorelApplication. Once true, the video and welcome screens are
        // skipped.
        if (LannorelApplication.getInstance().isSynced()) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            videoFragment = (LaunchVideoFragment) getSupportFragmentManager().findFragmentById(R.id.launch_video_fragment);
            welcomeFragment = (WelcomeFragment) getSupportFragmentManager().findFragmentById(R.id.welcome_fragment);
            // On recreation the saved flags and completion state decide which fragment is shown.
            // Only the video stage hides the system bars again.
            if (savedInstanceState != null) {
                videoCompleted = savedInstanceState.getBoolean(LAUNCH_VIDEO_COMPLETED);
                visibilityFlags = savedInstanceState.getInt(NORMAL_VISIBILITY_FLAGS);
                if (!videoCompleted) {
                    getSupportFragmentManager().beginTransaction().show(videoFragment).hide(welcomeFragment).commit();
                    // Low profile, hidden navigation and fullscreen hide the system bars; the two
                    // layout flags keep the content from resizing when the bars appear or
                    // disappear.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
                    getSupportFragmentManager().beginTransaction().hide(videoFragment).show(welcomeFragment).commit();
                }
            } else {
                // First launch: the window's normal flags are recorded before the full-screen
                // flags replace them.
                visibilityFlags = getWindow().getDecorView().getSystemUiVisibility();
                getSupportFragmentManager().beginTransaction().show(videoFragment).hide(welcomeFragment).commit();
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putBoolean(LAUNCH_VIDEO_COMPLETED, videoCompleted);
        outState.putInt(NORMAL_VISIBILITY_FLAGS, visibilityFlags);
    }
}
