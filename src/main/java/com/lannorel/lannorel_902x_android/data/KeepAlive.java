/*
 * Copies a helper binary named keeplive from the app's assets into the app's private files
 * directory, then tries to make it executable by running chmod 775 on it. installBinary streams
 * the asset in 16 KB chunks and calls runChmod only after the copy has finished. runChmod tries
 * each chmod location in turn until one exits with status 0. isInstalled checks for the copied
 * file by path.
 */
package com.lannorel.lannorel_902x_android.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class KeepAlive {

    // Debugging TAG
    private static final String TAG = KeepAlive.class.getSimpleName();

    /**
     * Path inside the assets; the copy keeps only the last name, keeplive, directly under the
     * files directory.
     */
    private static final String binaryPath = "bin" + File.separator + "keeplive";

    /**
     * Candidates tried in order by runChmod, starting with a bare chmod name resolved by the
     * system; each index is matched to a working directory chosen in the loop.
     */
    private static String[] chmodCommands = {"chmod", "/system/bin/chmod", "/system/xbin/chmod", "/system/xbin/bb/chmod", "/system/xbin/busybox", "/system/sbin/chmod"};
    private static String[] chmodDirs = {"/system/bin/", "/system/xbin/", "/system/xbin/bb", "/system/sbin"};

    public static void installBinary(Context context) {
        String binDir = context.getFilesDir().getPath();

        // Copy binary from assets to storage
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open(binaryPath);
            outputStream = new FileOutputStream(new File(binDir + File.separator + "keeplive"));
            byte[] buffer = new byte[16384];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            // Flush and close happen only on success, so runChmod runs only on a fully written
            // file; if a read or write throws, the catch block closes the output stream instead.
            outputStream.flush();
            outputStream.close();

            // Set binary's permissions
            runChmod(binDir + File.separator + "keeplive");
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "Failed to copy keeplive custom binary");

            // Close outputStream if opened
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.w(TAG, "Error closing output stream");
                }
            }
        } finally {
            // Close inputStream if opened
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.w(TAG, "Error closing input stream");
                }
            }
        }
    }

    public static boolean isInstalled(String path) {
        // path is the directory, such as the files directory path that installBinary uses; the
        // name keeplive is appended here.
        File binFile = new File(path + "/keeplive");
        return binFile.exists();
    }

    public static void runChmod(String path) {
        for (int i = 0; i < chmodCommands.length; i++) {
            try {
                // For chmod to work
                String[] chmodCommand = new String[]{
                        chmodCommands[i],
                        "775",
                        path
                };
                File execDir = null;
                // The first attempt passes a null working directory, so the process inherits the
                // app's own; the others run from a system directory.
                if (i == 0) {
                    execDir = null;
                } else if (i == 1) {
                    execDir = new File(chmodDirs[0]);
                } else if (i == 2) {
                    execDir = new File(chmodDirs[1]);
                } else if (i == 3) {
                    execDir = new File(chmodDirs[2]);
                } else if (i == 4) {
                    execDir = new File(chmodDirs[1]);
                } else {
                    execDir = new File(chmodDirs[3]);
                }
                // An IOException here, for example when that chmod path does not exist, is caught
                // below, and the loop moves on to the next candidate.
                Process p = Runtime.getRuntime().exec(chmodCommand, null, execDir);
                Log.d(TAG, "Executing chmod command - " + chmodCommands[i]);
                // Blocks until the process ends; a non-zero exit also falls through to the next
                // candidate, and the first zero exit ends the search.
                if (p.waitFor() == 0) {
                    Log.d(TAG, "Succeeded executing chmod command");
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "Error executing chmod command");
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.w(TAG, "Error executing chmod command");
            }
        }
    }


}
