/*
 * Stateless helpers for the call screens. The orientation checks and degree mapping share
 * getDisplayRotation, which reads the default display's rotation. isValidSipUri strips the scheme
 * and optional user part and then relies on isValidIpAddress for a dotted IPv4 check.
 * installRingtones copies bundled ringtone assets into app-specific external storage, registers
 * them in the MediaStore and returns the first registered Uri.
 */
package com.lannorel.lannorel_902x_android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.lannorel.lannorel_902x_android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Display, address and ringtone helpers
 */
public class TalkUtils {
    private static final String TAG = TalkUtils.class.getSimpleName();

    /*
     * Display helpers
     */

    public  static boolean isLandscape(Context context) {
        // Rotation is relative to the display's natural orientation, so 90 and 270 mean the screen
        // is turned a quarter from it.
        int rotation = getDisplayRotation(context);
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    private static int getDisplayRotation(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRotation();
    }

    /*
     * Check whether addresses are valid
     */

    public static boolean isValidIpAddress(String ipAddress) {
        boolean valid = false;
        if(!TextUtils.isEmpty(ipAddress)) {
            // The dot is escaped because split takes a regex; any count other than four parts,
            // such as '10.0.1', is rejected without parsing.
            String[] octets = ipAddress.split("\\.");
            if(octets.length == 4) {
                int octet1, octet2, octet3, octet4;
                try {
                    octet1 = Integer.parseInt(octets[0]);
                    octet2 = Integer.parseInt(octets[1]);
                    octet3 = Integer.parseInt(octets[2]);
                    octet4 = Integer.parseInt(octets[3]);
                } catch(Exception exception) {
                    Log.w(TAG, "Exception occurred when validating IP address");
                    exception.printStackTrace();
                    return false;
                }

                if (!((octet1 <= 0 || octet1 > 255) || (octet4 <= 0 || octet4 > 255))) {
                    valid = true;
                    for(int octet : new int[]{octet1, octet2, octet3, octet4}) {
                        if(octet < 0 || octet > 255) {
                            valid = false;
                            break;
                        }
                    }
                }
            }
        }

        return valid;
    }

    /*
     * A valid SIP uri is of the form "sip:[user@]ipv4" where the [] denotes an optional part.
     */
    public static boolean isValidSipUri(String sipUri, boolean isSipConnection) {
        boolean valid = false;

        // Check for the protocol part of the uri
        if(sipUri.contains("sip:")) {
            // Check whether IPv4 address is valid
            String ip = sipUri.substring(4);
            if(isSipConnection) {
                // Check for username
                if(!ip.contains("@")) {
                    return false;
                }

                ip = ip.substring(ip.indexOf('@') + 1);
            }

            if(isValidIpAddress(ip)) {
                valid = true;
            }
        }

        return valid;
    }

    /*
     * Rotation helpers
     */

    public static int getRotationDegrees(Context context) {
        // Maps the Surface rotation constants to degrees; ROTATION_0 and any other value give 0.
        switch(getDisplayRotation(context)) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }

        return 0;
    }

    /*
     * Copy ringtones from assets to external files directory
     */
    public static Uri installRingtones(Context context) {
        // Holds the Uri of the first ringtone inserted into the MediaStore, which is the return
        // value; it stays null if no file was registered.
        Uri notificationTone = null;
        File root = context.getExternalFilesDir(null);
        File ringtoneDirectory = new File(root, "ringtones");

        // Create a dir if one doesn't exist
        if((ringtoneDirectory.exists()) || ringtoneDirectory.mkdirs()) {
            AssetManager assetManager = context.getAssets();
            ContentResolver resolver = context.getContentResolver();

            try {
                // A failure listing the asset folder aborts the whole copy through the outer
                // catch, while a failure on one file only skips that file.
                String[] assetFiles = assetManager.list("ringtones");

                for(String file : assetFiles) {
                    String filePath = "ringtones" + File.separator + file;

                    File outputFile = new File(root, filePath);

                    InputStream in = null;
                    OutputStream out = null;

                    try {
                        in = assetManager.open(filePath);
                        // FileOutputStream truncates an existing file, so each call overwrites
                        // earlier copies with the asset contents.
                        out = new FileOutputStream(outputFile);

                        // Transfer bytes from in to out
                        byte[] buffer = new byte[1024];
                        int bufferRead;
                        while ((bufferRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bufferRead);
                        }
                        // Streams are set to null right after closing, so the finally block closes
                        // only those left open by an exception.
                        in.close();
                        in = null;

                        // Write the output file
                        out.flush();
                        out.close();
                        out = null;

                        // The asset named Incoming Ringtone is copied but not added to the
                        // MediaStore, so it can never become the returned Uri.
                        if(!file.equals("Incoming Ringtone")) {
                            // Insert it into the database
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, outputFile.getAbsolutePath());
                            values.put(MediaStore.MediaColumns.TITLE, outputFile.getName());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                            // The size is read after the stream was flushed and closed, so it
                            // reflects the full copied length.
                            values.put(MediaStore.MediaColumns.SIZE, outputFile.length());
                            values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(outputFile.getAbsolutePath());
                            // insert returns the new row's Uri; if it returns null, a later
                            // registered file can still set notificationTone.
                            uri = resolver.insert(uri, values);

                            if (notificationTone == null) {
                                notificationTone = uri;
                            }
                        }
                    } catch(IOException exception) {
                        exception.printStackTrace();
                        Log.w(TAG, "Failed to copy over " + file);
                    } finally {
                        // Make sure all streams are closed
                        try{
                            if (in != null) {
                                in.close();
                            }

                            if (out != null) {
                                out.close();
                            }
                        } catch(IOException exception2) {
                            exception2.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Failed to retrieve ringtone asset list - aborting");
                e.printStackTrace();
            }
        }

        return notificationTone;
    }


}
