/*
 * Runs two background loops that carry 8 kHz mono 16-bit PCM audio between the device and the talk
 * library: one reads the microphone and hands each block to talk.atx, the other pulls blocks from
 * talk.arx and plays them on the voice-call stream. stop only clears each loop's flag and drops
 * the handle, and each loop then releases its own audio object when it next checks the flag.
 */
package com.lannorel.lannorel_902x_android.data;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.ixdavo.v700.talk;

/**
 * Moves audio between the device's microphone/speaker and the talk library
 */
public class AudioBridge {

    private static MicThread mic;
    private static SpeakerThread speaker;

    public static void start() {

        // Returns early if either handle is still set, so a second start does not launch a second
        // pair of loops.
        if (mic != null || speaker != null) return;

        mic = new MicThread();
        new Thread(mic).start();
        speaker = new SpeakerThread();
        new Thread(speaker).start();

    }

    public static void stop() {

        if (mic != null) {

            // stopRunning only clears the flag, so the recorder may stay open briefly after stop
            // returns, until the current read ends.
            mic.stopRunning();
            mic = null;

        }

        if (speaker != null) {

            speaker.stopRunning();
            speaker = null;

        }

    }


    // Microphone (outgoing audio)
    private static class MicThread implements Runnable {

        /**
         * volatile so that a flag cleared by stop on another thread is seen by the loop in run.
         */
        private volatile boolean running = true;

        void stopRunning() {

            running = false;

        }

        @Override
        public void run() {

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            short[] buffer = new short[512];

            int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            recorder.startRecording();

            Log.d("AudioRec", "AudioRec start");

            while (running) {

                // ret is the number of shorts actually read, and only that many are passed on, so
                // a partial read of 320 samples sends 320, not 512.
                int ret = recorder.read(buffer, 0, buffer.length);

                if (ret > 0) {
                    Log.v("AudioRec", "Reading");
                    talk.atx(buffer, ret);
                } else {

                    // A zero or negative result is retried after 20 ms rather than ending the
                    // loop.
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }

            recorder.stop();
            recorder.release();

            Log.d("AudioRec", "AudioRec stop");

        }

    }


    // Speaker (incoming audio)
    private static class SpeakerThread implements Runnable {

        private volatile boolean running = true;

        void stopRunning() {

            running = false;

        }

        @Override
        public void run() {

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            short[] buffer = new short[2000];

            int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            player.play();

            Log.d("AudioPlay", "AudioPlay play");

            while (running) {

                // talk.arx fills up to 2000 samples and returns how many, and only that count is
                // written to the track.
                int count = talk.arx(buffer, buffer.length);

                if (count > 0) {
                    Log.v("AudioPlay", "Writing with ret = %d" + count);
                    int written = player.write(buffer, 0, count);
                    Log.v("AudioPlay", "Finished writing with %d" + written);
                    player.flush();
                } else {

                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }

            player.stop();
            player.release();

            Log.d("AudioPlay", "AudioPlay stop");

        }

    }

}
