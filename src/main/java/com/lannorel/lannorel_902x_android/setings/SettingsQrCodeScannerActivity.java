/*
 * Runs a camera preview on a full-screen SurfaceView and hands every preview frame to a zxing
 * QRCodeReader. The preview starts only once both a camera (opened in onResume) and a surface
 * (from surfaceCreated) exist, so whichever of the two arrives second calls startPreview. onPause
 * drops the frame callback, stops and releases the camera, and leaves camera null for later
 * surface events. Each decoded text goes to CallSettingsHelper.applyRemoteConfig, whose result
 * decides whether the scan ends.
 */
package com.lannorel.lannorel_902x_android.setings;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lannorel.lannorel_902x_android.util.CallSettingsHelper;

import java.io.IOException;

/**
 * Reads the configuration QR code from the camera preview. A config string that applies ends the
 * scan with RESULT_OK; anything else leaves the scan going. Back returns RESULT_CANCELED.
 */
public class SettingsQrCodeScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null while paused and when Camera.open() finds no back-facing camera; every use checks it
     * first.
     */
    private Camera camera;
    /**
     * Set from surfaceCreated until surfaceDestroyed and null otherwise.
     */
    private SurfaceHolder holder;
    /**
     * One reader serves all frames, reset after each frame in onPreviewFrame.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        // The holder becomes usable only through the callbacks, not at this point.
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        if (camera != null) {
            camera.setPreviewCallback(this);
            // When the surface already exists, as after a pause that kept it, the preview starts
            // here instead of in surfaceCreated.
            if (holder != null) {
                startPreview();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before the release, so no frame reaches onPreviewFrame with
            // a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Null marks the camera gone, so a surfaceCreated after this does not start a preview.
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // On failure the error is only printed; startPreview is never reached, so no frames
            // arrive.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame is NV21: its first width * height bytes are the luminance plane.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole frame (left 0, top 0, full width and height), not mirrored; a 640
        // x 480 preview gives 307200 luminance bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String config = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // A false result leaves the activity open and the next frame is tried; only an applied
            // config returns RESULT_OK.
            if (CallSettingsHelper.applyRemoteConfig(this, config)) {
                setResult(RESULT_OK);
                finish();
            }
        } catch (ReaderException e) {
            // no code in this frame: scanning goes on
        } finally {
            // Reset runs after success and failure alike, so nothing from one frame carries into
            // the next.
            reader.reset();
        }
    }
}
