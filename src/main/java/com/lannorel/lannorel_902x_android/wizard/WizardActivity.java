/*
 * Runs a first-run setup wizard as pages in a ViewFlipper: an optional permission page, a looping
 * instructions video, a verifying page, an error page and a completion page. The buttons, the back
 * key, the QR scanner result and a polling Runnable all change pages and keep currentStep equal to
 * the flipper's displayed index. After each change, updateButtons sets labels and visibility for
 * that index. A successful scan moves to the verifying page and starts ConnectionPoller, which
 * checks every 3 s and ends on the completion or error page. Step, completion and scanner-pending
 * state survive recreation through the saved instance state.
 */
package com.lannorel.lannorel_902x_android.wizard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lannorel.lannorel_902x_android.HomeActivity;
import com.lannorel.lannorel_902x_android.LannorelApplication;
import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.setings.SettingsQrCodeScannerActivity;
import com.lannorel.lannorel_902x_android.util.TalkUtils;

import java.io.File;

/**
 * Activity that guides the user through the first-time setup.
 */

public class WizardActivity extends AppCompatActivity
{
    /**
     * Read back from the flipper after each change; updateButtons handles the values 0 to 3.
     */
    private int currentStep;
    /**
     * Created with the activity, so posted polls run on the thread that built it and may touch
     * views.
     */
    private Handler handler = new Handler();
    private ConnectionPoller connectionPoller;
    /**
     * Set when verification succeeds; from then on the back key leaves the activity instead of
     * stepping back.
     */
    private boolean setupCompleted;
    /**
     * True from launching the scanner until its result arrives; while true, a forward step from
     * step 0 or 2 advances instead of opening the scanner again.
     */
    private boolean qrReaderPending;
    /**
     * True when the starting intent carried wizard_user_initiated; step 0 then offers Cancel,
     * which finishes the activity.
     */
    private boolean userInitiated;

    @BindView(R.id.wizard_back)
    Button mWizardBackButton;

    @BindView(R.id.wizard_next)
    Button mWizardNextButton;

    @BindView(R.id.flipper)
    ViewFlipper mWizardFlipper;

    private VideoView instructionsVideo;

    private ImageView tickImage;

    /**
     * Sets the page transition animations of the flipper.
     * @param animateNext True to show an animation moving forward, false to show an animation moving backwards
     */
    private void setFlipAnimation(boolean animateNext)
    {
        if (animateNext)
        {
            mWizardFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
            mWizardFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
        }
        else
        {
            mWizardFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
            mWizardFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
        }
    }

    /**
     * Always uses the forward animation, even when the target page lies before the current one.
     */
    private void goToStep(int step)
    {
        setFlipAnimation(true);
        mWizardFlipper.setDisplayedChild(step);
        currentStep = mWizardFlipper.getDisplayedChild();
        updateButtons();
    }

    /**
     * Inflates one view per layout into the flipper and shows the restored step. The permission
     * page is added first only while RECORD_AUDIO is missing on API 23 and up; it is removed once
     * permissions are granted, leaving the other pages at indices 0 to 3. On that page the next
     * button is hidden, so the grant button is the way forward.
     */
    private void addPages()
    {
        int pageIds[] = needsAudioPermission() ?
                new int[]{
                        R.layout.wizard_permissions_rationale,
                        R.layout.wizard_instructions,
                        R.layout.wizard_verifying_connection,
                        R.layout.wizard_error,
                        R.layout.wizard_complete
                } :
                new int[]{
                        R.layout.wizard_instructions,
                        R.layout.wizard_verifying_connection,
                        R.layout.wizard_error,
                        R.layout.wizard_complete
                };

        for (int page : pageIds)
        {
            // Inflating against the flipper without attaching gives the view the flipper's layout
            // params; addView then appends it.
            View view = LayoutInflater.from(this)
                    .inflate(page, mWizardFlipper, false);
            mWizardFlipper.addView(view);
        }
        mWizardFlipper.setDisplayedChild(currentStep);

        if (currentStep == 0)
        {
            if (userInitiated)
            {
                mWizardBackButton.setVisibility(View.VISIBLE);
                mWizardBackButton.setText(R.string.wizard_cancel_button);
            }
            else
                mWizardBackButton.setVisibility(View.INVISIBLE);
            mWizardNextButton.setVisibility( needsAudioPermission() ? View.INVISIBLE : View.VISIBLE);
        }
        else
        {
            updateButtons();
        }
    }

    private void updateButtons()
    {
        // Fine tune button state after each step moves forward or backward
        switch (currentStep)
        {
            case 0:
                if (userInitiated)
                    mWizardBackButton.setText(R.string.wizard_cancel_button);
                else
                    mWizardBackButton.setVisibility(View.INVISIBLE);
                mWizardNextButton.setText(R.string.wizard_next_button);
                mWizardNextButton.setVisibility(View.VISIBLE);
                break;
            // While verifying, both buttons are hidden, so only the poller or the back key leaves
            // this page.
            case 1:
                mWizardBackButton.setVisibility(View.INVISIBLE);
                mWizardNextButton.setVisibility(View.INVISIBLE);
                break;
            case 2:
                // Retry goes through onNavigateForward, which opens the scanner again from step 2.
                mWizardNextButton.setText(R.string.wizard_retry_button);
                mWizardBackButton.setText(R.string.wizard_back_button);
                mWizardBackButton.setVisibility(View.VISIBLE);
                mWizardNextButton.setVisibility(View.VISIBLE);
                mWizardBackButton.setEnabled(true);
                mWizardNextButton.setEnabled(true);
                break;
            case 3:
                // Setup complete page
                mWizardBackButton.setVisibility(View.INVISIBLE);
                mWizardNextButton.setVisibility(View.VISIBLE);
                mWizardNextButton.setEnabled(true);
                mWizardNextButton.setText(R.string.wizard_finished_button);
                break;
        }
    }

    /**
     * On API levels below 21 the tick image is left unchanged.
     */
    private void playCompleteAnimation()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AnimatedVectorDrawableCompat drawableCompat = AnimatedVectorDrawableCompat.create(this, R.drawable.wizard_complete_animated_vector);
            if (drawableCompat != null)
            {
                tickImage.setImageDrawable(drawableCompat);
                drawableCompat.start();
            }
        }
    }

    /**
     * The pending flag is set first so that the forward step made by the result advances to the
     * verifying page; request code 2001 is matched in onActivityResult.
     */
    private void launchQrScanner()
    {
        qrReaderPending = true;
        Intent intent = new Intent(this, SettingsQrCodeScannerActivity.class);
        startActivityForResult(intent, 2001);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private boolean isConnectionVerified()
    {
        // A device whose Build.BRAND equals Android, ignoring case, counts as verified without
        // checking the link state.
        return Build.BRAND.equalsIgnoreCase("Android") || LannorelApplication.isDeviceLinked();
    }

    private boolean needsAudioPermission()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Replaces the ringtone preference only while it still equals the default string; the URI from
     * TalkUtils.installRingtones is stored instead, and a null URI leaves the preference as it
     * was.
     */
    private void setDefaultRingtone()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String ringtoneValue = prefs.getString(getString(R.string.pref_incoming_call_ringtone_key),
                getString(R.string.default_ringtone));
        if (ringtoneValue.equals(getString(R.string.default_ringtone)))
        {
            Uri uri = TalkUtils.installRingtones(this);
            if (uri != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.pref_incoming_call_ringtone_key), uri.toString());
                editor.apply();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 2001)
        {
            if (resultCode == RESULT_OK)
            {
                // qrReaderPending is still true here, so this moves from step 0 or 2 to the
                // verifying page instead of reopening the scanner; the flag is cleared only
                // afterwards. A cancelled scan keeps the page and just clears the flag.
                onNavigateForward();
                handler.postDelayed(connectionPoller, 3000);
            }
            qrReaderPending = false;
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // On the first page or after setup completes, the back key does its default action;
        // elsewhere it acts like the back button.
        if (mWizardFlipper.getDisplayedChild() == 0 || setupCompleted)
            super.onBackPressed();
        else
            onNavigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("wizard_user_initiated", false))
            userInitiated = true;
        // Posted from onStart and onActivityResult.
        connectionPoller = new ConnectionPoller();
        // Restoring before addPages lets it display the saved step and set matching button states.
        if (savedInstanceState != null)
        {
            setupCompleted = savedInstanceState.getBoolean("setup_completed");
            currentStep = savedInstanceState.getInt("current_position");
            qrReaderPending = savedInstanceState.getBoolean("launch_qr_reader");
        }
        addPages();
        // These views live inside inflated pages, so they can be found only after addPages.
        instructionsVideo = ButterKnife.findById(mWizardFlipper, R.id.wizard_instructions_video);
        tickImage = ButterKnife.findById(this, R.id.image_tick1);
        Button grantButton = ButterKnife.findById(this, R.id.wizard_camera_permissions);
        // The grant button is on the permission page, which exists only while RECORD_AUDIO is
        // missing.
        if (grantButton != null)
        {
            grantButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Request code 2000 is matched in onRequestPermissionsResult, where all three
                    // permissions must be granted.
                    ActivityCompat.requestPermissions(WizardActivity.this,
                            new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO},
                            2000);
                }
            });
        }
    }

    @OnClick(R.id.wizard_back)
    public void onNavigateBack()
    {
        if (currentStep == 0 && userInitiated)
        {
            finish();
        }
        else
        {
            setFlipAnimation(false);
            // From steps 1 to 3 the wizard returns straight to the instructions page rather than
            // one page back.
            if (currentStep < 1 || currentStep > 3)
                mWizardFlipper.showPrevious();
            else
            {
                // Removes any pending check so a poll cannot change pages after the user has left
                // the verifying page.
                handler.removeCallbacks(connectionPoller);
                // The next verification counts its misses from 0 again.
                connectionPoller.retryCount = 0;
                mWizardFlipper.setDisplayedChild(0);
                // Playback is started here because the prepared listener starts the video only
                // when preparation ends.
                instructionsVideo.start();
            }
            currentStep = mWizardFlipper.getDisplayedChild();
            updateButtons();
        }
    }

    @OnClick(R.id.wizard_next)
    public void onNavigateForward()
    {
        boolean doChange = true;
        int nextStep = 0;
        setFlipAnimation(true);

        // Step 0 or 2 opens the scanner unless a scan result is being handled, 1 goes to the
        // completion page, and 3 opens HomeActivity and finishes.
        switch (currentStep)
        {
            case 0:
            case 2:
                nextStep = 1; // jump to 'Verifying Connection'
                if (!qrReaderPending)
                {
                    // The page stays; the scanner result calls this method again to advance.
                    doChange = false;
                    launchQrScanner();
                }
                break;
            case 1: nextStep = 3; /*jump to the setup complete page*/ break;
            case 3: // exit the wizard
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                finish();
                return;
        }

        if (doChange)
        {
            mWizardFlipper.setDisplayedChild(nextStep);
            currentStep = mWizardFlipper.getDisplayedChild();
        }
        updateButtons();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 2000)
        {
            // A cancelled request delivers empty arrays, which counts as not granted, and any
            // single denial also fails.
            boolean granted = permissions.length > 0 && grantResults.length == permissions.length;
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                    granted = false;
            }
            if (granted)
            {
                // Removing the permission page shifts the others down, so instructions becomes
                // index 0 and matches currentStep 0.
                mWizardFlipper.removeViewAt(0);
                updateButtons();
                setDefaultRingtone();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("setup_completed", setupCompleted);
        outState.putInt("current_position", currentStep);
        outState.putBoolean("launch_qr_reader", qrReaderPending);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The last path segment is the id of the raw instructions video resource
        Uri uri = Uri.parse("android.resource" + File.pathSeparator + File.separator +
                File.separator + getPackageName() + File.separator + R.raw.instructions_video);
        instructionsVideo.setVideoURI(uri);
        instructionsVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // Looping keeps the video running while the page is read; it starts only if
                    // the instructions page is showing when preparation ends.
                    mp.setLooping(true);
                    if (mWizardFlipper.getDisplayedChild() == 0)
                        instructionsVideo.start();
                }
            }
        );
        // Polling starts again on the verifying page after a stop or a recreation, 3 s later.
        // Removing first keeps a single poll pending when onActivityResult has already posted one.
        if (currentStep == 1)
        {
            handler.removeCallbacks(connectionPoller);
            handler.postDelayed(connectionPoller, 3000);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Removing pending checks keeps the poller from running while stopped; onStart reposts it
        // if the verifying page is still showing.
        handler.removeCallbacks(connectionPoller);
        instructionsVideo.stopPlayback();
    }

    /**
     * Each run checks the link state. A miss increments retryCount and reposts itself 3 s later,
     * and the run after three misses shows the error page. Posted at 0 s, checks fail at 3, 6 and
     * 9 s and the error page appears at 12 s. A success marks the application synced, moves to the
     * completion page and plays the tick.
     */
    private class ConnectionPoller implements Runnable
    {
        /**
         * Counts misses; reset on success, on the error page and on a back step, so each
         * verification starts at 0.
         */
        private int retryCount;

        @Override
        public void run()
        {
            if (retryCount < 3)
            {
                if (isConnectionVerified())
                {
                    LannorelApplication.getInstance().markSynced();
                    // Runs on step 1, so this moves to the completion page at step 3.
                    onNavigateForward();
                    playCompleteAnimation();
                    setupCompleted = true;
                    retryCount = 0;
                    return;
                }
                retryCount++;
                handler.postDelayed(connectionPoller, 3000);
            }
            else
            {
                goToStep(2); // go to the error page
                retryCount = 0; // reset the count
                return;
            }
        }
    }
}
