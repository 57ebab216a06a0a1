/*
 * Plays the bundled launch video and tells the host activity when it ends. onAttach requires the
 * host to implement LaunchVideoListener. onViewCreated sets the video source and completion
 * callback. Playback starts in onResume and stops in onPause.
 */
package com.lannorel.lannorel_902x_android;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;

public class LaunchVideoFragment extends Fragment {
    interface LaunchVideoListener {
        void onVideoCompleted();
    }

    private VideoView videoView;
    private LaunchVideoFragment.LaunchVideoListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_launch_video, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time if the host cannot receive onVideoCompleted, since completion is
        // reported only through this listener.
        if (context instanceof LaunchVideoFragment.LaunchVideoListener) {
            listener = (LaunchVideoFragment.LaunchVideoListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LaunchVideoListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        videoView = (VideoView) view.findViewById(R.id.launch_video);
        // the last path segment is the raw resource id of the launch video
        videoView.setVideoURI(Uri.parse("android.resource" +File.pathSeparator +File.separator +File.separator +getActivity().getPackageName() +File.separator +R.raw.launch_video));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The view is hidden before the host is notified, so the last frame is not left on
                // screen while the host swaps fragments.
                videoView.setVisibility(View.GONE);
                listener.onVideoCompleted();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.stopPlayback();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment no longer holds the activity.
        listener = null;
    }
}
