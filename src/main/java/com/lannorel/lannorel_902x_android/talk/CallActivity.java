package com.lannorel.lannorel_902x_android.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.transition.Scene;
import android.support.transition.TransitionManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.data.TalkApi;
import com.lannorel.lannorel_902x_android.smart_control.service.SmarthomeService;
import com.lannorel.lannorel_902x_android.util.CallSettingsHelper;

/**
 * Full-screen call UI for incoming calls and for outgoing concierge calls (CALL_OUT extra). Call
 * control stays in SmarthomeService, and this screen follows its local broadcasts.
 */
public class CallActivity extends AppCompatActivity {

    //Bind all the UI components on this view
    @BindView(R.id.call_answer)
    Button mAnswerButton;

    @BindView(R.id.call_decline)
    Button mDeclineButton;

    @BindView(R.id.call_loudspeaker_mode)
    ImageButton mLoudSpeakerMode;

    @BindView(R.id.call_unlock)
    Button mUnlockButton;

    @BindView(R.id.call_video_switch)
    SwitchCompat mVideoSwitch;

    private CallActivity.CallReceiver callReceiver;
    private SurfaceView videoSurface;
    private Scene videoOnScene, videoOffScene;
    private TextView callerInfoView;
    private Handler handler;
    private CallActivity.ConciergeCallTask conciergeTask;
    private CallTimeoutTask timeoutTask;
    private String callerId;
    private boolean callConnected;
    private boolean conciergeRequested;
    private boolean videoOn;

    private final static String TAG = CallActivity.class.getSimpleName();

    private class CallReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();
            Log.d(TAG, "event received - " + action);

            // A missing extra counts as loudspeaker on. Only CallAnswered and CallLoudSpeaker
            // carry it.
            boolean loudspeakerOn = intent.getBooleanExtra("LoudSpeakerExtra", true);
            switch (action){
                case "com.lannorel.lannorel_902x_android.CallAnswered":
                    mDeclineButton.setText(R.string.call_end_call);
                    mAnswerButton.setEnabled(false);
                    callerInfoView.setText(R.string.call_connected);
                    mUnlockButton.setEnabled(true);
                    callConnected = true;
                    updateLoudSpeakerIcon(loudspeakerOn);
                    // A connected concierge call must not be force-ended by the two-minute
                    // timeout.
                    handler.removeCallbacks(timeoutTask);
                    break;
                case "com.lannorel.lannorel_902x_android.CallEnded":
                    // After the concierge call has been placed, this broadcast is the only thing
                    // that closes the screen. The call is over, so onStop hangs nothing up.
                    callConnected = false;
                    finish();
                    break;
                case "com.lannorel.lannorel_902x_android.CallLoudSpeaker":
                    updateLoudSpeakerIcon(loudspeakerOn);
                    break;
            }
        }
    }

    private class ConciergeCallTask implements Runnable{

        @Override
        public void run(){
            SmarthomeService.sendConciergeCall(CallActivity.this);
            // From here on, declineCall no longer finishes the activity directly. It waits for
            // CallEnded.
            conciergeRequested = true;

            //Set timeout to end the continuous ringing of the phone
            //if no one is available
            handler.postDelayed(timeoutTask, 120000L);
        }

    }

    private class CallTimeoutTask implements Runnable{

        @Override
        public void run(){
            //End the call after two minutes of continuous ringing
            SmarthomeService.sendForceEndCall(CallActivity.this);
            Toast.makeText(CallActivity.this, R.string.call_outgoing_timeout_error, Toast.LENGTH_SHORT).show();
        }

    }

    private void updateLoudSpeakerIcon(boolean loudSpeakerOn){
        if(loudSpeakerOn){
            mLoudSpeakerMode.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_loudspeaker));
        }else{
            mLoudSpeakerMode.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_mic));
        }
        mLoudSpeakerMode.setVisibility(View.VISIBLE);
    }

    private void registerVideoLayoutListener(){
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout(){
                        ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
                        // This is a one-shot listener. It removes itself first so later layout
                        // passes don't reset the video rect.
                        observer.removeOnGlobalLayoutListener(this);
                        if(videoSurface != null){
                            int width = videoSurface.getRight() - videoSurface.getLeft();
                            int height = videoSurface.getBottom() - videoSurface.getTop();
                            // The rect always starts at 0,0 with the surface's size, e.g. left 0
                            // and right 720 give a width of 720.
                            TalkApi.setRect(0, 0, width, height);

                            // videoOn is read when layout happens, after onVideoModeChanged has
                            // assigned it.
                            if(videoOn){
                                TalkApi.setSurfaceView(videoSurface);
                            }
                        }
                    }

                });
    }

    @OnClick({R.id.call_answer, R.id.call_decline})
    public void onCallButtonClicked(View view){
        if(view.getId() == R.id.call_answer){
            answerCall();
        }else{
            declineCall();
        }
    }

    //Process the incoming call if it is accepted
    private void answerCall(){
        SmarthomeService.sendStartCall(this);
    }

    //Process the incoming call if it is rejected
    private void declineCall(){
        // Before the concierge call goes out, the pending task is cancelled and the screen closes
        // at once. In every case the service still gets end_call_action.
        if(!conciergeRequested){
            handler.removeCallbacks(conciergeTask);
            finish();
        }
        SmarthomeService.sendEndCall(this);
    }

    //When the call activity is created
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        ButterKnife.bind(this);

        boolean videoEnable = CallSettingsHelper.isInCallVideoEnabled(this);

        FrameLayout sceneContainer = ButterKnife.findById(this, R.id.call_scene_container);
        videoOffScene = Scene.getSceneForLayout(sceneContainer, R.layout.call_video_off_scene, this);
        videoOnScene = Scene.getSceneForLayout(sceneContainer, R.layout.call_video_on_scene, this);

        //Retrieve the caller's id
        callerId = getIntent().getStringExtra("CallIdExtra");

        //Determine if the call is on outgoing or incoming call
        if(getIntent().getBooleanExtra("CALL_OUT", false)){
            TalkApi.callMode = 1;
            callerId = getString(R.string.notification_caller_concierge);
        }

        // Video starts on only for incoming calls with the in-call video setting enabled.
        if(TalkApi.callMode != 1 && videoEnable){
            //If the call out is not requested by the user and video is turned on
            LayoutInflater.from(this).inflate(R.layout.call_video_on_scene, sceneContainer, true);
            // This exists only in the video-on layout. It stays null otherwise, and the layout
            // listener checks for that.
            videoSurface = ButterKnife.findById(this, R.id.call_surface_view);
            mVideoSwitch.setChecked(true);
        }else{
            LayoutInflater.from(this).inflate(R.layout.call_video_off_scene, sceneContainer, true);
        }

        callerInfoView = ButterKnife.findById(this, R.id.call_caller_info);

        //Keep the screen on and show the call over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if(TalkApi.callMode == 1){
            //If the call out is requested by the user
            mAnswerButton.setEnabled(false);
            mDeclineButton.setText(R.string.call_cancel_call);
            callerInfoView.setText(getString(R.string.call_outgoing, callerId));
            mVideoSwitch.setVisibility(View.INVISIBLE);
            mUnlockButton.setVisibility(View.GONE);
        }else{
            //The call is incoming
            if(videoEnable){
                callerInfoView.setText(getString(R.string.call_incoming_video_on, callerId));
            }else{
                callerInfoView.setText(getString(R.string.call_incoming_video_off, callerId));
            }
        }

        //Register for local broadcasts
        callReceiver = new CallReceiver();
        IntentFilter intentFilter = new IntentFilter("com.lannorel.lannorel_902x_android.CallEnded");
        intentFilter.addAction("com.lannorel.lannorel_902x_android.CallAnswered");
        intentFilter.addAction("com.lannorel.lannorel_902x_android.CallLoudSpeaker");
        LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, intentFilter);

        //Configure the runnables that will be used for handling when the target call is to be put out.
        conciergeTask = new ConciergeCallTask();
        timeoutTask = new CallTimeoutTask();
        handler = new Handler();
    }

    //Cancel the timeout and unregister the local broadcast receiver
    @Override
    protected void onDestroy(){
        super.onDestroy();
        handler.removeCallbacks(timeoutTask);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
    }

    //Overrides the back key to prevent the call from being disconnected
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    //Toggle the loudspeaker mode
    @OnClick(R.id.call_loudspeaker_mode)
    public void onLoudSpeakerModeChanged(){
        SmarthomeService.sendLoudSpeakerToggle(this);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent called");
        if(TalkApi.callStatus == 3){
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        Log.d(TAG, "onStart called");

        if(TalkApi.callMode == 1){
            //Post a delayed runnable to call out after 3s, unless the call has been placed already
            if(!conciergeRequested){
                handler.postDelayed(conciergeTask, 3000L);
            }
        }else{
            //Register listener to observe when the layout is drawn
            registerVideoLayoutListener();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        Log.d(TAG, "onStop called - stopping call");

        // Leaving the screen cancels any pending call-out. A placed call keeps its timeout, so
        // it still ends after two minutes unanswered. If the call is connected, it is hung up.
        TalkApi.stopVideo();
        handler.removeCallbacks(conciergeTask);

        if(callConnected){
            declineCall();
        }
    }

    //Called when the unlock button is clicked
    @OnClick(R.id.call_unlock)
    public void onUnlock(){
        // For incoming calls the unlock button becomes enabled when the CallAnswered broadcast
        // arrives. For outgoing calls it is hidden.
        TalkApi.open();
    }

    //Called when the videoMode is changed
    @OnCheckedChanged(R.id.call_video_switch)
    public void onVideoModeChanged(boolean videoEnabled){
        // The status text is built before the scene swap, because the swap replaces
        // callerInfoView.
        String status = callConnected ? getString(R.string.call_connected) :
                videoEnabled ? getString(R.string.call_incoming_video_on, callerId) :
                        getString(R.string.call_incoming_video_off, callerId);

        if(videoEnabled){
            //Switch on the video and run the videoOnScene
            mVideoSwitch.setText(R.string.call_video_on);
            TransitionManager.go(videoOnScene);
            // TransitionManager.go swaps in new views, so the caller view and video surface are
            // looked up again after each transition.
            callerInfoView = ButterKnife.findById(this, R.id.call_caller_info);
            videoSurface = ButterKnife.findById(this, R.id.call_surface_view);
            registerVideoLayoutListener();
        }else{
            //Switch off the video and run the videoOff scene
            mVideoSwitch.setText(R.string.call_video_off);
            TransitionManager.go(videoOffScene);
            callerInfoView = ButterKnife.findById(this, R.id.call_caller_info);
            // Switching off only pauses video. The surface reference from the video-on scene stays
            // in the field.
            TalkApi.pauseVideo();
        }
        callerInfoView.setText(status);
        videoOn = videoEnabled;
    }
}
