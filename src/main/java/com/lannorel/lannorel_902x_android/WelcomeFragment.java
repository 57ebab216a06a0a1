/*
 * Welcome screen with one button that asks the host activity to start the setup wizard. The host
 * must implement WelcomeListener, which is checked in onAttach, and the reference is kept only
 * until onDetach.
 */
package com.lannorel.lannorel_902x_android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class WelcomeFragment extends Fragment {
    interface WelcomeListener {
        void onWizardStart();
    }

    private WelcomeListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws at attach time, not at the first click, if the host cannot receive onWizardStart.
        if (context instanceof WelcomeListener) {
            listener = (WelcomeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement WelcomeListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button wizardButton = (Button) view.findViewById(R.id.welcome_wizard_start);
        wizardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LaunchActivity handles this by opening WizardActivity and finishing itself.
                listener.onWizardStart();
            }
        });
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the host reference so the fragment stops holding the activity once detached.
        listener = null;
    }
}
