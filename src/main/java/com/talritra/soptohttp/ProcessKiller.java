package com.talritra.soptohttp;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask that kills sopclient processes in a background thread.
 */
final class ProcessKiller extends AsyncTask<Void, Void, Boolean> {
    KillCallback callback;
    volatile Context context;

    private volatile int sopPid;                    // pid of a sopclient process to kill first
    private volatile Process process;               // native process to destroy

    interface KillCallback {
        void onKilled();
    }

    ProcessKiller() {
        callback = null;
        context = null;
        sopPid = -1;
        process = null;
    }

    /**
     * Kills sopclient processes in the given list.
     *
     * @param pidList       The list of process ids to kill
     */
    private static void killAll(List<Integer> pidList) {
        if (pidList == null) {
            return;
        }
        for (int pid : pidList) {
            try {
                android.os.Process.killProcess(pid);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Kill all stale sopclient processes found by ps.
     *
     * @return      true if an I/O error occurs, false otherwise
     */
    static boolean killStaleProcesses() {
        boolean hasError = false;
        try {
            killAll(findSopclientPids());
        } catch (FileNotFoundException e) {
            hasError = true;
        } catch (IOException e) {
            hasError = true;
        }

        return hasError;
    }

    /**
     * Kill all stale processes listed in pid.txt file.
     *
     * @return      true if an I/O error occurs, false otherwise
     */
    static boolean killPidFileProcesses(Context context) {
        boolean hasError = false;
        try {
            killAll(readPidFile(context));
        } catch (FileNotFoundException e) {
            hasError = true;
        } catch (IOException e) {
            hasError = true;
        }

        return hasError;
    }

    /**
     * Finds all sopclient processes using the ps shell command.
     *
     * @return      The list of process ids running sopclient
     * @throws IOException  Thrown if an I/O error occurs
     */
    private static List<Integer> findSopclientPids() throws IOException {
        List<Integer> pidList = new ArrayList<>();
        int pidColumnIndex = -1;
        int nameColumnIndex = -1;

        // Get the list of all running processes, and look for sopclient PIDs
        Process process = new ProcessBuilder("ps").start();
        InputStream ps = process.getInputStream();
        InputStreamReader psReader = new InputStreamReader(ps);
        BufferedReader psBuf = new BufferedReader(psReader);

        String currLine;
        while (((currLine = psBuf.readLine()) != null)) {
            if ((pidColumnIndex > 0) && (nameColumnIndex > 0)) {
                String modLine = currLine.replaceAll("\\s+", " ");
                String colArray[] = modLine.split(" ");
                if ((colArray.length > pidColumnIndex) && (colArray.length > nameColumnIndex)) {
                    String processName = colArray[nameColumnIndex];
                    if (processName.contains("sopclient")) {
                        try {
                            pidList.add(Integer.parseInt(colArray[pidColumnIndex]));
                        } catch (Exception e) {
                            // Skip rows whose PID column is not an integer
                        }
                    }
                }
            } else if ((pidColumnIndex == -1) && (nameColumnIndex == -1)) {
                // Header row: locate the PID and NAME columns
                String modLine = currLine.replaceAll("\\s+", " ");
                String colArray[] = modLine.split(" ");
                for (int i = 0, length = colArray.length; i < length; i++) {
                    if (colArray[i].equals("PID")) {
                        pidColumnIndex = i;
                    } else if (colArray[i].equals("NAME")) {
                        nameColumnIndex = i+1;
                    }
                }
            } else {
                break;
            }
        }

        psBuf.close();
        psReader.close();
        ps.close();
        try {
            process.destroy();
        } catch (Exception exception) {
            exception.toString();
        }

        return pidList;
    }

    /**
     * Reads the pid.txt file for sopclient pids.
     *
     * @param context       The context in which the pid.txt file is retrieved
     * @return      The list of pids to kill
     * @throws IOException  Thrown if an I/O error occurs
     */
    private static List<Integer> readPidFile(Context context) throws IOException {
        List<Integer> pidList = new ArrayList<>();
        File sopclientPidFile = new File(context.getFilesDir(), "pid.txt");
        FileReader pidReader = new FileReader(sopclientPidFile);
        BufferedReader pidBuf = new BufferedReader(pidReader);

        String currLine;
        while (((currLine = pidBuf.readLine()) != null)) {
            if (currLine.trim().isEmpty()) {
                continue;
            }

            // Lines have three comma-separated fields, the first one is the PID
            String [] colArray = currLine.split(",");
            if (colArray.length == 3) {
                try {
                    pidList.add(Integer.parseInt(colArray[0].trim()));
                } catch (Exception ignored) {
                }
            }
        }

        pidReader.close();
        sopclientPidFile.delete();

        return pidList;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        boolean hasError;

        // First, kill the sopclient process instance that was started by this app
        if (sopPid > 0) {
            android.os.Process.killProcess(sopPid);
        }

        if (process != null) {
            process.destroy();
        }


        // Next, kill the sopclient pids stored in the pid.txt file, and check return code
        if (context != null) {
            hasError = killPidFileProcesses(context);
        } else {
            hasError = false;
        }

        // Finally, kill any straggling sopclient processes
        boolean killError = killStaleProcesses();
        // An error is reported only if both kill passes failed
        hasError = killError && hasError;

        return hasError;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onKilled();
        }
    }
}
