/*
 * Thin static layer over the talk library: request passes a URL and an optional XML body straight
 * through and returns the reply string, and the other methods send fixed control URLs or forward
 * video surface calls. callMode, callStatus, displayMode and state are shared static fields, and
 * stop resets only the first two.
 */
package com.lannorel.lannorel_902x_android.data;

import android.view.SurfaceView;

import com.ixdavo.v700.XmlDocument;
import com.ixdavo.v700.talk;

public class TalkApi {

    public static class CallState {
        public class Peer {
            public String ip;
            public String name;
        }

        public class Status {
            public int mode;
            public String url;
        }

        public Peer device;
        public Status sip;

        /**
         * Peer and Status are inner, non-static classes, so they are created here through this
         * CallState instance.
         */
        public CallState() {
            device = new Peer();
            sip = new Status();
        }
    }

    public static CallState state;

    public static int callMode = 0;
    public static int callStatus = 0;

    public static int displayMode = 0;

    public static String request(String url, String content) {
        return talk.request(url, content);
    }

    public static void start() {

        request("/talk/start", null);

    }

    public static void setRect(int left, int top, int right, int bottom) {

        talk.setRect(left, top, right, bottom);

    }

    public static void setSurfaceView(SurfaceView view) {

        talk.setSurfaceView(view);

    }

    public static void callUrl(String url) {

        XmlDocument xml = new XmlDocument();
        xml.setText("/params/url", url);
        request("/talk/sip/call", xml.toString());

    }

    public static void open() {

        request("/talk/open", null);

    }

    public static void stop() {

        // The call mode and status are cleared only after the stop request and a 200 ms wait.
        request("/talk/stop", null);

        // The wait runs on the calling thread, which stays blocked for about 200 ms.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        callMode = 0;
        callStatus = 0;

    }

    public static void stopVideo() {

        talk.stopSurfaceView();

    }

    public static void pauseVideo() {

        talk.pauseSurfaceView();

    }

}
