package com.talritra.soptohttp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * AsyncTask that installs sopclient binary in the background.
 */
final class SopClientInstaller extends AsyncTask<Context, Void, Boolean> {
    private String error = null;
    InitCallback callback;

    interface InitCallback {
        void onInitialized();
    }

    /**
     * Installs the sopclient executable in the data/data directory of the app.
     *
     * @param context The context of the application whose data/data directory is used
     * @return      true if an error occurs, false otherwise
     */
    private Boolean initialize(Context... context) {
        try {
            if (context == null || context.length != 1 || context[0] == null) {
                error = "Context error";
                return true;
            }

            final String execFileName = "sopclient";
            File sopclientExecFile = new File(context[0].getFilesDir().getAbsolutePath() + "/" + execFileName);

            // Extract the sopclient binary if not there
            if (!sopclientExecFile.exists()) {
                try {
                    installBinary(context[0], execFileName); // pass executable filename
                } catch (Exception e) {
                    e.printStackTrace();
                    // Delete potentially corrupt sopclient binary
                    sopclientExecFile.delete();
                    AppUtils.sendEvent("Error", "InitializeTask", AppUtils.getStackTraceString(e), null);
                }
            }

            // Write the init preference
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context[0].getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isInitialized", true);
            editor.apply();

            return false;

        } catch (Exception e) {
            e.printStackTrace();
            error = e.toString() ;
            AppUtils.sendEvent("Error", "InitializeTask", AppUtils.getStackTraceString(e), null);
            return true;
        }
    }

    /**
     * Installs the specified binary file.
     *
     * @param context           The context whose resources and files directory are used
     * @param execFileName      The executable filename to be used
     * @throws IOException      Thrown if an error occurs while extracting the input stream
     */
    static void installBinary (Context context, String execFileName) throws IOException {
        int resId = R.raw.sopclient;

        InputStream stream = context.getResources().openRawResource(resId);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                bytes.write(chunk, 0, read);
            }
        } finally {
            stream.close();
        }
        byte[] buffer = bytes.toByteArray();

        FileOutputStream fs = context.openFileOutput(execFileName, Context.MODE_PRIVATE);
        try {
            fs.write(buffer);
        } finally {
            fs.close();
        }

        File fileStreamPath = context.getFileStreamPath(execFileName);
        fileStreamPath.setExecutable(true);
    }

    @Override
    protected final Boolean doInBackground(Context... params) {
        return initialize(params);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        if ((result == null || !result) && callback != null) {
            callback.onInitialized();
        }
    }
}
