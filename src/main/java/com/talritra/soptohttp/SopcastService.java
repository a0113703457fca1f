/*
 * Runs one external sopclient process per queued start request on the IntentService worker thread.
 * It turns the process's console output into stream states and reports them through broadcasts, a
 * foreground notification and status screens. onStartCommand runs first on the main thread: it
 * copies the stream URL and launch origin into static fields and marks each intent as handled or
 * ignored. onHandleIntent then picks ports, optionally swaps the broker host for an IP, starts the
 * binary and reads its output line by line until it ends. Static volatile fields hold the current
 * state for the binder, receivers and activities, while main-thread handler callbacks enforce the
 * start timeout and the idle check.
 */
package com.talritra.soptohttp;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SopcastService extends IntentService {
    private static final String LOG_TAG = SopcastService.class.getSimpleName();

    /**
     * Time (elapsedRealtime) when the idle check was last posted, or 0 when none is pending;
     * together with checkDelay it lets getCheckTime report the seconds left.
     */
    volatile long lastCheckTime = 0;
    volatile long checkDelay = 0;

    /**
     * State is kept in static fields so other components can read it without a service reference;
     * streamUrl and startedBy are written by onStartCommand on the main thread and read by the
     * worker in onHandleIntent.
     */
    static volatile String streamUrl = null;
    static volatile String streamName = null;
    static volatile String errorMessage = null;
    static volatile int processId = -1;
    static volatile int localPort = 0;
    /**
     * Last stored status code: 99 means no stream, 0 starting, 1 a positive sign from sopclient or
     * the port, 2 channel recorded after block info, 4 buffered enough to play. The event codes 3,
     * 5 and 6 are broadcast but never stored here.
     */
    static volatile int streamStatus = 99;
    /**
     * Launch origin, 2 when the intent gives none. Code 3 marks a test run, which skips toasts,
     * status windows and action buttons, uses a fixed 20 second idle check and a start buffer of
     * 0.
     */
    static volatile int startedBy = 2;
    /**
     * Set by stop requests and cleared at the start of each handled intent; while true,
     * broadcastStatus ends by calling forceStop and the output loop tears the process down on its
     * next line.
     */
    static volatile boolean forcedStop = false;
    /**
     * Buffer level bucket from 0 to 10, or -1 before any block info has been parsed in the current
     * run.
     */
    static volatile int streamQuality = -1;

    /**
     * Notification for API 16 and newer: max priority, a zero timestamp, ongoing, and opening the
     * status screen with the SHOW_STATUS action when an intent is given. The context is kept so
     * action buttons can be added afterwards.
     */
    private static final class ModernNotification {
        final Context context;
        final Notification.Builder builder;

        @SuppressLint("NewApi")
        ModernNotification(final Context context, final String ticker, final String title, final String text, final Intent intent) {
            this.context = context;
            this.builder = new Notification.Builder(context);
            // FLAG_CANCEL_CURRENT replaces an earlier matching PendingIntent, so the newest extras
            // (pid, URL) are the ones delivered.
            if (intent != null) this.builder.setContentIntent(PendingIntent.getActivity(context, 0, intent.setAction("com.devaward.soptohttp.action.SHOW_STATUS"), PendingIntent.FLAG_CANCEL_CURRENT));
            this.builder.setSmallIcon(R.mipmap.icon_notification);
            this.builder.setContentTitle(title);
            if (text != null) this.builder.setContentText(text);
            this.builder.setWhen(0L);
            this.builder.setPriority(Notification.PRIORITY_MAX);
            if (ticker != null) this.builder.setTicker(ticker);
            this.builder.setOngoing(true);
        }
    }

    /**
     * Variant for releases before Jelly Bean, which lack notification priority and action buttons;
     * it shows the real start time and is turned into a Notification with getNotification.
     */
    private static final class LegacyNotification {
        final Notification.Builder builder;

        LegacyNotification(final Context context, final String ticker, final String title, final String text, final long when, final Intent intent) {
            this.builder = new Notification.Builder(context);
            if (intent != null) this.builder.setContentIntent(PendingIntent.getActivity(context, 0, intent.setAction("com.devaward.soptohttp.action.SHOW_STATUS"), PendingIntent.FLAG_CANCEL_CURRENT));
            this.builder.setSmallIcon(R.mipmap.icon_notification);
            this.builder.setContentTitle(title);
            if (text != null) this.builder.setContentText(text);
            this.builder.setWhen(when);
            if (ticker != null) this.builder.setTicker(ticker);
            this.builder.setOngoing(true);
        }
    }

    /**
     * Returned to bound clients by onBind; it exposes the running service and its shared state
     * without going through intents.
     */
    public final class LocalBinder extends Binder {
        final SopcastService service = SopcastService.this;

        LocalBinder() {
            super();
        }

        /**
         * Stores the retry policy whose timing waitBeforeRetry uses to space out restarts;
         * onUnbind can clear it again.
         */
        final void setInterstitial(final RetryPolicy interstitial) {
            SopcastService.this.interstitial = interstitial;
        }

        /**
         * Runs on the caller's thread rather than the worker, and destroys the process right away
         * so the worker's read loop ends.
         */
        final void stop() {
            stopStreaming();
            forcedStop = true;
        }

        // Whole seconds left until the posted check; 0 or less when none is pending
        final int getCheckTime() {
            // Example: a check posted at 100000 ms with checkDelay 20000 and now at 105500 gives
            // (120000 - 105500) / 1000 = 14 seconds. With no posted check the method returns -1.
            final long start = lastCheckTime;
            if (start == 0) return -1;
            return (int) ((start + checkDelay - SystemClock.elapsedRealtime()) / 1000L);
        }

        int getStatus() {
            return streamStatus;
        }

        String getStreamUrl() {
            return streamUrl;
        }
    }

    /**
     * Passed to sopclient as its first port argument; localPort, searched from the port after it,
     * is the one used in the http link and in connection counting.
     */
    private int proxyPort;
    private SopToHttpApplication app;
    private SharedPreferences prefs;
    private Context context;

    /**
     * Set once the current process has been asked to stop, so the output loop only drains lines
     * without acting on them; cleared at the start of each handled intent.
     */
    private volatile boolean processStopped = false;
    /**
     * Tracked by screenReceiver. An idle check that runs while the screen is off stops the stream,
     * and status windows open only while it is on.
     */
    private volatile boolean screenOn = true;
    /**
     * Whether the idle check is enabled; loadPreferences requires both safety stop preferences to
     * be true.
     */
    private volatile boolean safetyStop = true;
    /**
     * Delay in milliseconds between idle checks outside test runs, read in loadPreferences.
     */
    int retryDelay;
    /**
     * The running sopclient process: written by the worker and destroyed from either thread
     * through the synchronized stopProcess.
     */
    private volatile Process process = null;
    /**
     * Retry timing set through the binder; waitBeforeRetry reads its running, cancelled, finished
     * and startTime fields.
     */
    private volatile RetryPolicy interstitial = null;
    /**
     * Set by onTaskRemoved so the service stops itself after the current stream's cleanup.
     */
    private volatile boolean taskRemoved = false;
    private final IBinder binder = new LocalBinder();
    /**
     * Created while the constructor runs on the service's main thread, so posted runnables and
     * toasts run there rather than on the worker.
     */
    private final Handler handler = new Handler();

    /**
     * Throttle for showStatus: the time of the last status window launch.
     */
    long lastStatusShown = 0L;
    /**
     * Markers matched by classifyLine against sopclient output. REQUEST, INFO, PIE and ERROR are
     * matched as prefixes; START, HOOK and DNS match only whole lines.
     */
    private static final char[] SOP_REQUEST = "REQUEST[".toCharArray();
    private static final char[] SOP_START = "Start cache thread.".toCharArray();
    private static final char[] SOP_HOOK = "sply->hook:-17".toCharArray();
    private static final char[] SOP_DNS = "Error broker hostname can't be resolved".toCharArray();
    private static final char[] SOP_PIE = "error: only position independent executables".toCharArray();
    private static final char[] SOP_INFO = "speer_msg_exchange_block_info blockStart=".toCharArray();
    private static final char[] SOP_ERROR = "retv = -108".toCharArray();

    public SopcastService() {
        super("SopcastService");
    }

    /**
     * Returns a code for the marker that starts the line: 1 request, 2 start, 3 block info, 4
     * hook, 5 DNS error, 6 PIE error, 7 server error, or -1 for no match, an empty line or null.
     * All markers are compared in one pass; each flag drops out at its first mismatch. Example:
     * for "retv = -108 x" the error flag survives up to index 10, the marker's last index, and 7
     * is returned.
     */
    private static int classifyLine(final String line) {
        if (!TextUtils.isEmpty(line)) {
            boolean request = true;
            boolean start = true;
            boolean info = true;
            boolean hook = true;
            boolean dns = true;
            boolean pie = true;
            boolean error = true;

            for (int i = 0; i < line.length(); ++i) {

                if (error) {
                    // The length test doubles as a bound: a marker is only tried on lines long
                    // enough for it, and the return at the marker's last index stops i from
                    // running past the array.
                    if (line.length() >= SOP_ERROR.length && line.charAt(i) == SOP_ERROR[i]) {
                        if (i == SOP_ERROR.length - 1) return 7;
                    } else error = false;
                }

                if (request) {
                    if (line.length() >= SOP_REQUEST.length && line.charAt(i) == SOP_REQUEST[i]) {
                        if (i == SOP_REQUEST.length - 1) return 1;
                    } else request = false;
                }

                if (start) {
                    // Exact length is required, so "Start cache thread." followed by any other
                    // text is not a start line.
                    if (line.length() == SOP_START.length && line.charAt(i) == SOP_START[i]) {
                        if (i == SOP_START.length - 1) return 2;
                    } else start = false;
                }

                if (info) {
                    if (line.length() >= SOP_INFO.length && line.charAt(i) == SOP_INFO[i]) {
                        if (i == SOP_INFO.length - 1) return 3;
                    } else info = false;
                }

                if (hook) {
                    if (line.length() == SOP_HOOK.length && line.charAt(i) == SOP_HOOK[i]) {
                        if (i == SOP_HOOK.length - 1) return 4;
                    } else hook = false;
                }

                if (dns) {
                    if (line.length() == SOP_DNS.length && line.charAt(i) == SOP_DNS[i]) {
                        if (i == SOP_DNS.length - 1) return 5;
                    } else dns = false;
                }

                if (pie) {
                    if (line.length() >= SOP_PIE.length && line.charAt(i) == SOP_PIE[i]) {
                        if (i == SOP_PIE.length - 1) return 6;
                    } else pie = false;
                }

                // Scanning stops as soon as no marker can still match, so a line that differs
                // early costs only a few compares.
                if (!request && !start && !info && !hook && !dns && !pie && !error) return -1;
            }
        }

        return -1;
    }

    /**
     * Shows a string resource as a toast unless this is a test run; lookup failures are logged and
     * reported instead of thrown.
     */
    private void showErrorRes(final int resId) {
        if (startedBy != 3) {
            try {
                showToast(getResources().getText(resId));
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.sendEvent("Error", LOG_TAG, AppUtils.getStackTraceString(e), null);
            }
        }
    }

    private void showToast(final CharSequence text) {
        // Posted to the main-thread handler so the toast is shown from the main thread even when
        // the worker calls this.
        if (startedBy != 3) handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(app, text, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.sendEvent("Error", LOG_TAG, AppUtils.getStackTraceString(e), null);

                }
            }
        });
    }

    /**
     * Deletes the binary if present and installs it again. Returns true only when the file exists
     * afterwards, and false when the delete or install fails.
     */
    private static boolean reinstallBinary(final Context context, final String path) {
        final File file = new File(path);

        boolean success = false;

        try {
            if (!file.exists() || file.delete()) {
                SopClientInstaller.installBinary(context, "sopclient");
                success = file.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Returns streamUrl with the broker host replaced by an IPv4 address, or null to keep the
     * original URL. Broker hosts come from prefixes 1 and 2 and fall back to the literal names
     * when parsing throws. The first broker found in the URL decides which preference set applies.
     */
    private String resolveUrl(final String localIp) {
        String newUrl = null;
        String broker1 = "broker.sopcast.com";
        String broker2 = "broker2.sopcast.com";

        try {
            broker1 = URI.create(getSopcastPrefix(1)).getHost();
        } catch (Exception e) {
        }

        try {
            broker2 = URI.create(getSopcastPrefix(2)).getHost();
        } catch (Exception e) {
        }

        if (broker1 != null && streamUrl.contains(broker1)) {

            String autoIp = null;

            if (prefs.getBoolean("prefAutoResolveDomain1", getResources().getBoolean(R.bool.prefAutoResolveDomain1Default))) {
                try {
                    final String resolvedIp = InetAddress.getByName(broker1).getHostAddress();
                    try {
                        if (localIp != null && !localIp.substring(0, localIp.lastIndexOf(".")).equals(resolvedIp.substring(0, resolvedIp.lastIndexOf("."))))
                            autoIp = resolvedIp;
                    } catch (Exception e) {
                    }
                } catch (UnknownHostException e) {
                    // A failed lookup only warns; the manual setting can still supply an address.
                    showErrorRes(R.string.error_auto_dns);
                }
            }

            // A manual IP wins only when it is enabled and no valid automatic IP exists; otherwise
            // a found automatic IP is used. replace swaps every occurrence of the host in the URL.
            if (prefs.getBoolean("prefManualResolveDomain1", getResources().getBoolean(R.bool.prefManualResolveDomain1Default)) && (autoIp == null || !AppUtils.isValidIpv4(autoIp))) {

                final String manualIp = AppUtils.getPreferencesForKey("prefServerIp1").getString("prefServerIp1", getResources().getString(R.string.prefServerIp1Default));

                if (!TextUtils.isEmpty(manualIp) && AppUtils.isValidIpv4(manualIp))
                    newUrl = streamUrl.replace(broker1, manualIp);
            } else if (autoIp != null) newUrl = streamUrl.replace(broker1, autoIp);
        } else if (broker2 != null && streamUrl.contains(broker2)) {

            // Same rules as for the first broker, using the domain 2 preferences and server IP 2.
            String autoIp = null;

            if (prefs.getBoolean("prefAutoResolveDomain2", getResources().getBoolean(R.bool.prefAutoResolveDomain2Default))) {
                try {
                    final String resolvedIp = InetAddress.getByName(broker2).getHostAddress();
                    try {
                        if (localIp != null && !localIp.substring(0, localIp.lastIndexOf(".")).equals(resolvedIp.substring(0, resolvedIp.lastIndexOf("."))))
                            autoIp = resolvedIp;
                    } catch (Exception e) {
                    }
                } catch (UnknownHostException e) {
                    showErrorRes(R.string.error_auto_dns);
                }
            }

            if (prefs.getBoolean("prefManualResolveDomain2", getResources().getBoolean(R.bool.prefManualResolveDomain2Default)) && (autoIp == null || !AppUtils.isValidIpv4(autoIp))) {

                final String manualIp = AppUtils.getPreferencesForKey("prefServerIp2").getString("prefServerIp2", getResources().getString(R.string.prefServerIp2Default));

                if (!TextUtils.isEmpty(manualIp) && AppUtils.isValidIpv4(manualIp))
                    newUrl = streamUrl.replace(broker2, manualIp);
            } else if (autoIp != null) newUrl = streamUrl.replace(broker2, autoIp);
        }

        return newUrl;
    }

    /**
     * Cancels both pending callbacks and destroys the process; if destroying fails, a
     * ProcessKiller is run through execute instead of killing inline. processStopped makes the
     * output loop ignore any remaining lines.
     */
    private void stopStreaming() {
        handler.removeCallbacks(checkRunnable);
        handler.removeCallbacks(timeoutRunnable);
        lastCheckTime = 0;
        forcedStop = true;

        if (!stopProcess()) {
            final ProcessKiller pk = new ProcessKiller();
            pk.context = context;
            pk.execute();
        }
        processStopped = true;
    }

    /**
     * Codes 3, 5 and 6 are events only (quality change, player request, player hook) and neither
     * change streamStatus nor open a window. Other codes are stored, and they open the status
     * screen when the status activity state is below 3, the main one is below 3 (or the code is
     * 99), and no connection is counted on localPort.
     */
    private void broadcastStatus(final int status) {

        if (status != 3 && status != 5 && status != 6) {
            streamStatus = status;

            try {
                if (startedBy != 3 && ((SopToHttpApplication) getApplication()).statusActivityState < 3) // Show the status window unless it is started
                    if (((SopToHttpApplication) getApplication()).mainActivityState < 3 || status == 99)
                        if (PortConnectionCounter.countConnections(localPort, false) == 0)
                            showStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Two broadcasts carry the same data: one with the full action and extra names, and one on
        // a second action with short extra names.
        final Intent statusIntent = new Intent("com.devaward.soptohttp.action.EVENT");
        statusIntent.putExtra("com.devaward.soptohttp.EXTRA_STREAM_URL", streamUrl);
        if (errorMessage != null)
            statusIntent.putExtra("com.devaward.soptohttp.EXTRA_ERROR", errorMessage);
        statusIntent.putExtra("com.devaward.soptohttp.EXTRA_PID", processId);
        statusIntent.putExtra("com.devaward.soptohttp.EXTRA_PORT", localPort);
        statusIntent.putExtra("com.devaward.soptohttp.EXTRA_FORCED_STOP", forcedStop);
        statusIntent.putExtra("com.devaward.soptohttp.EXTRA_STATUS", status);
        statusIntent.putExtra("com.devaward.soptohttp.EXTRA_BUFFER", streamQuality);
        statusIntent.putExtra("com.devaward.soptohttp.EXTRA_STARTED_BY", startedBy);

        final Intent statusIntentLegacy = new Intent("com.devaward.soptohttp.sopcast_event");
        statusIntentLegacy.putExtra("stream_url", streamUrl);
        if (errorMessage != null)
            statusIntentLegacy.putExtra("error_type", errorMessage);
        statusIntentLegacy.putExtra("process_id", processId);
        statusIntentLegacy.putExtra("port_out", localPort);
        statusIntentLegacy.putExtra("forced_stop", forcedStop);
        statusIntentLegacy.putExtra("sop_status", status);
        statusIntentLegacy.putExtra("stream_quality", streamQuality);
        statusIntentLegacy.putExtra("service_started_by", startedBy);

        sendBroadcast(statusIntent);
        sendBroadcast(statusIntentLegacy);

        // Any broadcast made after a stop request also tears the process down.
        if (forcedStop) {
            forceStop();
        }
    }

    /**
     * Reads a stored broker prefix. The per-key preference file is tried first, then the matching
     * "Default" entry in the default preferences, then the string resource. Any index other than
     * 2, 3 or 4 gives prefix 1.
     */
    private String getSopcastPrefix(final int i) {
        String url;

        switch (i) {
            case 2:
                url = AppUtils.getPreferencesForKey("prefSopcastPrefix2").getString("prefSopcastPrefix2", prefs.getString("prefSopcastPrefix2Default", getResources().getString(R.string.prefSopcastPrefix2Default)));
                break;
            case 3:
                url = AppUtils.getPreferencesForKey("prefSopcastPrefix3").getString("prefSopcastPrefix3", prefs.getString("prefSopcastPrefix3Default", getResources().getString(R.string.prefSopcastPrefix3Default)));
                break;
            case 4:
                url = AppUtils.getPreferencesForKey("prefSopcastPrefix4").getString("prefSopcastPrefix4", prefs.getString("prefSopcastPrefix4Default", getResources().getString(R.string.prefSopcastPrefix4Default)));
                break;
            default:
                url = AppUtils.getPreferencesForKey("prefSopcastPrefix1").getString("prefSopcastPrefix1", prefs.getString("prefSopcastPrefix1Default", getResources().getString(R.string.prefSopcastPrefix1Default)));
                break;
        }

        return url;
    }

    /**
     * Like stopStreaming, but it falls back to the static ProcessKiller kill methods on the
     * calling thread; used from the worker and from broadcastStatus.
     */
    private void forceStop() {
        handler.removeCallbacks(checkRunnable);
        handler.removeCallbacks(timeoutRunnable);
        lastCheckTime = 0;
        forcedStop = true;

        if (!stopProcess()) {
            ProcessKiller.killStaleProcesses();
            ProcessKiller.killPidFileProcesses(context);
        }
        processStopped = true;
    }

    /**
     * Reposts the idle check: every 20 seconds in test runs, otherwise every retryDelay ms, and
     * only when safetyStop is on. lastCheckTime is zeroed first, so getCheckTime reports -1 if
     * nothing is posted.
     */
    final void scheduleCheck() {
        handler.removeCallbacks(checkRunnable);
        lastCheckTime = 0;
        if (startedBy == 3) {
            handler.postDelayed(checkRunnable, 20000L);
            checkDelay = 20000L;
            lastCheckTime = SystemClock.elapsedRealtime();
        } else {
            if (safetyStop) {
                handler.postDelayed(checkRunnable, retryDelay);
                checkDelay = retryDelay;
                lastCheckTime = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Idle check on the main thread: a test run or a dark screen ends the stream outright.
     * Otherwise, with no connection on localPort, MainActivity is brought forward with
     * STOP_COUNTER and the check is posted again. While a player is connected nothing is reposted,
     * so the chain ends until scheduleCheck runs again.
     */
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!screenOn || startedBy == 3)
                stopStreaming();
            else if (safetyStop) { //Check if user is playing the stream
                final int numberOfConnections = PortConnectionCounter.countConnections(localPort, true);
                if (numberOfConnections <= 0) {
                    final Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent.setAction("com.devaward.soptohttp.action.STOP_COUNTER").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    scheduleCheck();
                }
            }
        }
    };

    /**
     * Posted at start with the prefTimeout delay and removed once a positive sign is seen or the
     * run ends. Unlike the elapsed-time check in the loop, it fires even if no output line
     * arrives; it reports status 30 and stops the process.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            showErrorRes(R.string.status_timeout);
            broadcastStatus(30);
            forceStop();
        }
    };

    /**
     * Handles the screen and stop broadcasts registered in onCreate; it runs on the main thread
     * while the worker may be reading output.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // With prefScreenStop the stream stops as soon as the screen turns off;
                    // without it, screenOn being false still makes the next idle check stop it.
                    if (prefs.getBoolean("prefScreenStop", getResources().getBoolean(R.bool.prefScreenStopDefault))) {
                        forcedStop = true;
                        stopStreaming();
                    }
                    screenOn = false;
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    screenOn = true;
                } else if (intent.getAction().equals("com.devaward.soptohttp.action.STOP") || intent.getAction().equals("com.devaward.soptohttp.stop_sopcast") || intent.getAction().equals("stop_sopcast")) {
                    forcedStop = true;
                    stopStreaming();
                } else if (intent.getAction().equals("com.devaward.soptohttp.action.SHOW_STATUS")) {
                    try {
                        // The status screen opens only outside test runs, while a stream exists
                        // (status not 99) and the status activity state is below 3.
                        if ((startedBy != 3 && streamStatus != 99 && ((SopToHttpApplication) getApplication()).statusActivityState < 3)) {
                            final Intent in = new Intent(SopcastService.this.context, StatusActivity.class);
                            startActivity(in.setAction("com.devaward.soptohttp.action.SHOW_STATUS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Must run before any preference read, and onCreate calls it. safetyStop needs both the
     * general and the service safety-stop preferences.
     */
    final void loadPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        safetyStop = prefs.getBoolean("prefSafetyStop", getResources().getBoolean(R.bool.prefSafetyStopDefault)) && prefs.getBoolean("prefSafetyStopService", getResources().getBoolean(R.bool.prefSafetyStopServiceDefault));
        retryDelay = AppUtils.getSafetyStopDelay(this);
    }

    /**
     * Called when block info is first seen while connected. It starts the idle check, records the
     * channel path for autocomplete and the full URL as the last played stream unless the stream
     * is private, then moves to status 2.
     */
    private void rememberChannel() {
        scheduleCheck();
        if (!StatusActivity.makePrivate && prefs.getBoolean("prefRememberLastChannel", getResources().getBoolean(R.bool.prefRememberLastChannelDefault))) {
            // The set from getStringSet is copied before it is changed, since Android forbids
            // modifying the returned instance.
            final Set<String> stored = prefs.getStringSet("prefAutoCompleteTextView", null);
            final Set<String> channels = stored == null ? new HashSet<String>() : new HashSet<String>(stored);
            channels.add(AppUtils.getUriPath(streamUrl));
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("prefAutoCompleteTextView", channels);
            editor.commit();

            final SharedPreferences.Editor lastEditor = prefs.edit();
            lastEditor.putString("prefLastPlayedStream", streamUrl);
            lastEditor.apply();
        }
        broadcastStatus(2);
    }

    /**
     * Polls every 200 ms and ends early once the status activity state reaches 5.
     */
    private void waitForStatus() {
        try {
            for (int i = 0; i < 15 && app.statusActivityState < 5; i++) { // Wait up to 3 seconds
                Thread.sleep(200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only waits while a retry policy is running. Example: a policy started 3000 ms ago gives
     * (7000 - 3000) / 200 = 20 sleeps of 200 ms, about 4 seconds. The loop also ends as soon as
     * the policy is cancelled or finished.
     */
    private void waitBeforeRetry() {
        if (interstitial != null && interstitial.running) {
            try {
                long iterations = (7000L - (SystemClock.elapsedRealtime() - interstitial.startTime)) / 200L;
                for (long i = 0; i < iterations && interstitial.running && !interstitial.cancelled && !interstitial.finished; i++)
                    Thread.sleep(200); //If previous attempt took more then 7 seconds, return immediatly. Else wait until it does take 7 sec
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Quality bucket (0 to 10) that streamQuality must reach before status 4. It falls back from
     * the preference to the resource to 4, each used only if it parses; a test run uses 0.
     */
    private int getStartBuffer() {
        int startBuffer = 4;
        try {
            startBuffer = Integer.parseInt(getResources().getString(R.string.prefStartBufferDefault));
        } catch (Exception n) {
        }
        try {
            startBuffer = Integer.parseInt(prefs.getString("prefStartBuffer", getResources().getString(R.string.prefStartBufferDefault)));
        } catch (Exception n) {
        }

        if (startedBy == 3) startBuffer = 0;
        return startBuffer;
    }

    /**
     * Synchronized because the main thread (receiver, binder, onStartCommand) and the worker both
     * call it. exitValue throws IllegalThreadStateException while the process runs, so only a live
     * process is destroyed, and an exited one is left referenced. Returns false only when
     * exitValue or destroy fail in any other way.
     */
    private synchronized boolean stopProcess() {
        boolean ok = true;
        if (process != null) {
            try {
                process.exitValue();
            } catch (IllegalThreadStateException e) {
                try {
                    process.destroy();
                    process = null;
                    processStopped = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppUtils.sendEvent("Error", LOG_TAG, AppUtils.getStackTraceString(ex), null);
                    ok = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.sendEvent("Error", LOG_TAG, AppUtils.getStackTraceString(e), null);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Opens the status screen at most once per 500 ms, only while the screen is on and the status
     * activity state is below 5, and passes the current status.
     */
    private void showStatus() {
        if (screenOn && (SystemClock.elapsedRealtime() - lastStatusShown) >= 500 && ((SopToHttpApplication) getApplication()).statusActivityState < 5) {
            lastStatusShown = SystemClock.elapsedRealtime();
            final Intent intent = new Intent(context, StatusActivity.class);
            intent.putExtra("com.devaward.soptohttp.EXTRA_STATUS", streamStatus);
            startActivity(intent.setAction("com.devaward.soptohttp.action.SHOW_STATUS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Every client gets the same LocalBinder.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        app = (SopToHttpApplication) this.getApplication();
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction("com.devaward.soptohttp.action.STOP");
        intentFilter.addAction("com.devaward.soptohttp.stop_sopcast");
        intentFilter.addAction("stop_sopcast");
        intentFilter.addAction("com.devaward.soptohttp.action.SHOW_STATUS");
        // Registered here and unregistered in onDestroy, so screen and stop broadcasts are
        // received for the service's whole life.
        registerReceiver(screenReceiver, intentFilter);
        loadPreferences();
        // With redelivery, an intent being handled when the process is killed is delivered again
        // after the system restarts the service.
        this.setIntentRedelivery(true);
    }

    @Override
    public void onDestroy() {
        // Drops every pending runnable so no check or timeout runs after destruction, and resets
        // the shared status to 99 for readers of the static field.
        handler.removeCallbacksAndMessages(null);
        lastCheckTime = 0;
        if (screenReceiver != null) unregisterReceiver(screenReceiver);
        streamStatus = 99;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Clears any earlier run before deciding whether this intent is handled; forcedStop is
        // reset afterwards so the old flag cannot stop the new run.
        forceStop();
        processStopped = false;
        handler.removeCallbacks(checkRunnable);
        lastCheckTime = 0;
        forcedStop = false;

        // EXTRA_IGNORE defaults to true, so only intents that onStartCommand marked false start a
        // stream. STOP intents, a missing URL or missing preferences also skip straight to the
        // end.
        if (intent != null && (intent.getAction() == null || !intent.getAction().equals("com.devaward.soptohttp.action.STOP")) && this.context != null && this.prefs != null && !TextUtils.isEmpty(streamUrl) && !intent.getBooleanExtra("com.devaward.soptohttp.EXTRA_IGNORE", true)) {
            errorMessage = null;
            // prefLastStreamPlayed is cleared here and set again on the first player request, so
            // it reflects whether this run was played.
            if (startedBy != 3) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.remove("prefLastStreamPlayed");
                editor.apply();
            }

            try {
                // This is only a syntax check; a parse failure shows invalid_url and returns
                // before ports or the process are touched.
                URI.create(streamUrl);
            } catch (Exception e) {
                e.printStackTrace();
                showErrorRes(R.string.invalid_url);
                return;
            }

            if (!AppUtils.isNetworkConnected(this.context)) {
                showErrorRes(R.string.no_connectivity);
                return;
            }

            // Without a fixed port, the start moves by 2 per run and wraps: a stored 9000 gives
            // 9002, and a stored 9100 gives 9102, which is over 9100 and becomes 9000.
            int portStart;
            if (prefs.getBoolean("prefFixedLocalPort", getResources().getBoolean(R.bool.prefFixedLocalPortDefault)))
                portStart = 9000;
            else {
                portStart = prefs.getInt("prefStartPort", 9000);
                portStart = ++portStart;
                portStart = ++portStart;
                if (portStart > 9100) //Max range reached
                    portStart = 9000;
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("prefStartPort", portStart);
                editor.apply();
            }

            // localPort is searched from the port after proxyPort, so the two ports differ.
            this.proxyPort = AppUtils.findFreePort(portStart);
            localPort = AppUtils.findFreePort(this.proxyPort + 1);

            // Status 0 is broadcast before the binary runs, so the status screen can open while it
            // starts.
            broadcastStatus(0);
            new TrafficMonitorTask(((SopToHttpApplication) getApplication())).execute(this.context);

            final String localIp = AppUtils.getLocalIpAddress();
            final String resolved = resolveUrl(localIp) ;

            streamQuality = -1;
            // streamQuality is reset so a level from an earlier run cannot satisfy startBuffer.
            final int startBuffer = getStartBuffer();

            final List<String> args = new ArrayList<String>();

            try {
                PortConnectionCounter.resetCounts();

                final boolean safeguard = prefs.getBoolean("prefAutoStop", getResources().getBoolean(R.bool.prefAutoStopDefault));

                // Default is 15 s; the preference is read in seconds, so "30" gives 30000 ms.
                int sopTimeout = 15000;
                try {
                    sopTimeout = Integer.parseInt(prefs.getString("prefTimeout", getResources().getString(R.string.prefTimeoutDefault))) * 1000;
                } catch (Exception n) {
                }

                handler.postDelayed(timeoutRunnable, sopTimeout);

                // The command is the binary path, the broker URL (rewritten if resolveUrl found an
                // IP), the proxy port and the local port. The error stream is merged so one reader
                // sees both streams.
                final String sopcastBinary = getFilesDir().getAbsolutePath() + "/sopclient";
                args.add(sopcastBinary);
                if (resolved != null)
                    args.add(resolved);
                else
                    args.add(streamUrl);
                args.add(String.valueOf(this.proxyPort));
                args.add(String.valueOf(localPort));

                final ProcessBuilder procBuilder = new ProcessBuilder(args);
                procBuilder.redirectErrorStream(true);

                boolean failed = false;
                try {
                    // If start fails, the binary is reinstalled once and started again. When that
                    // also fails, the thrown Exception lands in the catch below so the finally
                    // still cleans up.
                    try {
                        process = procBuilder.start();
                    } catch (Exception e) {

                        boolean reinstalled = reinstallBinary(this.context, sopcastBinary);

                        if (reinstalled) try { // Try again
                            process = procBuilder.start();
                        } catch (Exception e2) {
                            e2.printStackTrace(); //Log error but continue
                            reinstalled = false;
                        }

                        if (!reinstalled) { //Cannot start sopcast
                            e.printStackTrace();
                            AppUtils.sendEvent("Error", LOG_TAG, AppUtils.getStackTraceString(e), null);
                            showToast("Can't create " + " sopcast binary");
                            failed = true;
                            throw new Exception(); //Throw to close safely
                        }
                    }

                    processId = AppUtils.getProcessId(this.process);

                    final int pid;
                    // pid must be positive because it is both the foreground notification id,
                    // which must not be 0, and the first field written to pid.txt. A non-positive
                    // pid throws and skips the read loop.
                    if ((pid = processId) > 0) {//Do not continue if process can't be started
                        final BufferedReader efficientReader;
                        efficientReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));

                        String line = null;

                        final int streamPort;

                        String contentTitle, streamInfo, clickable;

                        // Normal runs take the title and text from the intent, falling back to the
                        // app name and the http link to localPort. Test runs show the resolved URL
                        // instead, which is null when no IP was substituted.
                        if (startedBy != 3) {
                            streamInfo = intent.getStringExtra("com.devaward.soptohttp.EXTRA_NOTIFICATION_INFO");
                            contentTitle = intent.getStringExtra("com.devaward.soptohttp.EXTRA_NOTIFICATION_TITLE");
                            clickable = null;
                            if (localIp != null) clickable = "http://" + localIp + ":" + localPort;
                            if (contentTitle == null) contentTitle = getString(R.string.app_name);
                            if (streamInfo == null) streamInfo = clickable;
                        } else {
                            contentTitle = getString(R.string.notify_title_testing);
                            streamInfo = resolved;
                            clickable = resolved;
                        }

                        streamPort = localPort;
                        final boolean publicStream = !StatusActivity.makePrivate;

                        //status bar notification
                        final Intent mainStatusIntent;
                        // Test runs get no content intent and, further down, no action buttons.
                        if (startedBy == 3) {
                            mainStatusIntent = null;
                        } else {
                            mainStatusIntent = new Intent(this, StatusActivity.class);
                            mainStatusIntent.setAction("com.devaward.soptohttp.action.SHOW_MAIN");
                            mainStatusIntent.putExtra("com.devaward.soptohttp.EXTRA_PID", processId);
                            mainStatusIntent.putExtra("com.devaward.soptohttp.EXTRA_STREAM_URL", streamUrl);
                            mainStatusIntent.putExtra("com.devaward.soptohttp.EXTRA_STARTED_BY", startedBy);
                        }

                        final long startTime = System.currentTimeMillis();
                        final Notification nf;

                        // Before Jelly Bean the legacy builder is used with the real start time;
                        // newer releases get the max-priority variant with action buttons.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                             nf = new LegacyNotification(this.context, clickable, contentTitle, streamInfo, startTime, mainStatusIntent).builder.getNotification();
                        } else {
                            @SuppressWarnings("NewApi")
                            final ModernNotification nenf = new ModernNotification(this.context, clickable, contentTitle, streamInfo, mainStatusIntent);
                            // Each button opens StatusActivity with the same extras but its own
                            // action: STOP, PLAY, then SAVE for public streams or PLAY_WITH for
                            // private ones.
                            if (startedBy != 3) {
                                final Intent plainStatusIntent = new Intent(this, StatusActivity.class);
                                plainStatusIntent.putExtra("com.devaward.soptohttp.EXTRA_PID", processId);
                                plainStatusIntent.putExtra("com.devaward.soptohttp.EXTRA_PORT", streamPort);
                                plainStatusIntent.putExtra("com.devaward.soptohttp.EXTRA_STREAM_URL", streamUrl);
                                plainStatusIntent.putExtra("com.devaward.soptohttp.EXTRA_STARTED_BY", startedBy);

                                nenf.builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, nenf.context.getString(R.string.stop_streaming_line), PendingIntent.getActivity(nenf.context, 0, plainStatusIntent.setAction("com.devaward.soptohttp.action.STOP"), PendingIntent.FLAG_CANCEL_CURRENT));
                                nenf.builder.addAction(android.R.drawable.ic_media_play, nenf.context.getString(R.string.play_line), PendingIntent.getActivity(nenf.context, 0, plainStatusIntent.setAction("com.devaward.soptohttp.action.PLAY"), PendingIntent.FLAG_CANCEL_CURRENT));
                                if (publicStream) {
                                    nenf.builder.addAction(android.R.drawable.ic_menu_save, nenf.context.getString(R.string.save_line), PendingIntent.getActivity(nenf.context, 0, plainStatusIntent.setAction("com.devaward.soptohttp.action.SAVE"), PendingIntent.FLAG_CANCEL_CURRENT));
                                } else {
                                    nenf.builder.addAction(android.R.drawable.ic_media_play, nenf.context.getString(R.string.play_with_line), PendingIntent.getActivity(nenf.context, 0, plainStatusIntent.setAction("com.devaward.soptohttp.action.PLAY_WITH"), PendingIntent.FLAG_CANCEL_CURRENT));
                                }
                            }
                            nf = nenf.builder.build();
                        }

                        // Keeps the service in the foreground while sopclient runs;
                        // stopForeground(true) in the final cleanup removes the notification.
                        startForeground(pid, nf);
                        // One line per run is appended to pid.txt. For example, pid 4321 on port
                        // 9003 gives "4321,9003," then the URL and CRLF; write failures are
                        // ignored.
                        final String toWrite = pid + "," + streamPort + "," + streamUrl + "\r\n";

                        try {
                            final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(this.context.openFileOutput("pid.txt", Context.MODE_APPEND));
                            outputStreamWriter.write(toWrite);
                            outputStreamWriter.close();
                        } catch (IOException e) {
                        }

                        // Start time of the read loop, used by the elapsed-time timeout check in
                        // status 0.
                        final long timer = SystemClock.elapsedRealtime();
                        final StringBuilder rateString = new StringBuilder();

                        int info = -1;
                        int buffer = 0;

                        // Keep draining the output until the process ends
                        while (this.process != null && (line = efficientReader.readLine()) != null) {

                            // After a stop or a fatal marker, lines are still read but ignored
                            // until the output ends.
                            if (processStopped || failed) continue;

                            info = classifyLine(line);

                            // A stop requested from another thread takes effect here on the next
                            // line, and that line's code is discarded.
                            if (forcedStop) {
                                forceStop();
                                continue;
                            }

                            switch (info) {
                                // A player connected: it is counted, announced as event 5, and any
                                // pending idle check is cancelled. Only test runs repost a 20
                                // second check here.
                                case 1:
                                    PortConnectionCounter.acquire();

                                    broadcastStatus(5);

                                    if (!prefs.getBoolean("dontshowagain", false) && startedBy != 3) {
                                        final SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("prefLastStreamPlayed", true);
                                        editor.apply();
                                    }

                                    /***** Schedule timer to check if user is still listening on the port *****/
                                    handler.removeCallbacks(checkRunnable);
                                    lastCheckTime = 0;
                                    if (startedBy == 3) {
                                        handler.postDelayed(checkRunnable, 20000L);
                                        checkDelay = 20000L;
                                        lastCheckTime = SystemClock.elapsedRealtime();
                                    }
                                    break;

                                // Fatal markers 5, 6 and 7 set failed, so later lines are ignored
                                // and the after-loop status messages are skipped.
                                case 5:
                                    showErrorRes(R.string.error_dns);
                                    failed = true;
                                    break;

                                case 6:
                                    showErrorRes(R.string.error_pie);
                                    failed = true;
                                    break;

                                case 7:
                                    showErrorRes(R.string.error_server);
                                    failed = true;
                                    break;

                                // A player disconnected. With prefAutoStop the stream ends with
                                // status 90, and a test run ends without a message. Otherwise the
                                // idle check starts once no player remains.
                                case 4:
                                    PortConnectionCounter.release();

                                    broadcastStatus(6);

                                    if (startedBy == 3 || safeguard) {
                                        forcedStop = true;
                                        if (safeguard) {
                                            showErrorRes(R.string.status_player_disconnected);
                                            broadcastStatus(90);
                                            forceStop();
                                        } else forceStop();
                                    } else {
                                        if (PortConnectionCounter.getActiveCount() <= 0) scheduleCheck();
                                    }
                                    break;

                                case 3:
                                    // Quality is only parsed once connected (status 1, 2 or 4).
                                    // Each of the last three characters is kept if it is a digit:
                                    // a line ending "=87" gives "87", which falls in the below-95
                                    // bucket, 9, and "=62" gives bucket 4.
                                    if (streamStatus == 4 || streamStatus == 2 || streamStatus == 1) {
                                        rateString.setLength(0);

                                        char digit = line.charAt(line.length() - 3);
                                        if (Character.isDigit(digit)) rateString.append(digit);

                                        digit = line.charAt(line.length() - 2);
                                        if (Character.isDigit(digit)) rateString.append(digit);

                                        digit = line.charAt(line.length() - 1);
                                        if (Character.isDigit(digit)) rateString.append(digit);

                                        if (rateString.length() > 0) {
                                            try {
                                                buffer = Integer.parseInt(rateString.toString());
                                                // Bucket upper bounds: 0 for 0 or less, then below
                                                // 30, 50, 60, 65, 70, 75, 80, 85 and 95 for 1 to 9,
                                                // and 10 from 95 up.
                                                if (buffer <= 0)
                                                    buffer = 0;
                                                else if (buffer < 30)
                                                    buffer = 1;
                                                else if (buffer < 50)
                                                    buffer = 2;
                                                else if (buffer < 60)
                                                    buffer = 3;
                                                else if (buffer < 65)
                                                    buffer = 4;
                                                else if (buffer < 70)
                                                    buffer = 5;
                                                else if (buffer < 75)
                                                    buffer = 6;
                                                else if (buffer < 80)
                                                    buffer = 7;
                                                else if (buffer < 85)
                                                    buffer = 8;
                                                else if (buffer < 95)
                                                    buffer = 9;
                                                else
                                                    buffer = 10;

                                                // Only a change is broadcast, as event 3.
                                                if (streamQuality != buffer) {
                                                    streamQuality = buffer;
                                                    broadcastStatus(3);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }

                            // Moves the status forward: 0 to 1 on a positive sign, 1 to 2 on the
                            // first block info, and 1 or 2 to 4 once quality reaches startBuffer.
                            // Status 4 is final for the loop.
                            if (streamStatus != 4 && !processStopped && !failed) {
                                switch (streamStatus) {
                                    // Case 1 falls through into case 2 without a break, so the
                                    // first block info can record the channel and reach 4 on the
                                    // same line. rememberChannel has already set status 2 by then,
                                    // so case 2 does not call it again.
                                    case 1:
                                        if (info == 3) { // Found information on the stream
                                            rememberChannel();
                                        }
                                    case 2:
                                        if (streamQuality >= startBuffer) { // Buffer quality reached the start buffer
                                            if (streamStatus != 2) rememberChannel();
                                            broadcastStatus(4);
                                        }
                                        break;
                                    case 0:
                                        // Check for a positive sign in either the sopcast output or the port state
                                        boolean positive = info == 2 || AppUtils.isPortInUse(localPort);

                                        // A positive sign cancels the main-thread timeout. Without
                                        // one, this check gives up only after sopTimeout ms since
                                        // the loop started, and only when a line arrives.
                                        if (positive) {
                                            handler.removeCallbacks(timeoutRunnable);
                                            broadcastStatus(1);
                                        } else if (!positive && SystemClock.elapsedRealtime() - timer > sopTimeout) {
                                            // The timeout message is skipped when a stop was
                                            // already requested.
                                            if (!forcedStop) {
                                                showErrorRes(R.string.status_timeout);
                                                broadcastStatus(30);
                                            }
                                            forceStop();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        // Reached when the pid is not positive; the exception is caught below and
                        // reported.
                        throw new RuntimeException();
                    }
                } catch (IOException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.sendEvent("Error", LOG_TAG, AppUtils.getStackTraceString(e), null);
                } finally {
                    // Runs on each exit from the read loop, including a process that ended by
                    // itself: the timeout is cancelled and a live process destroyed.
                    handler.removeCallbacks(timeoutRunnable);
                    stopProcess();
                }

                /*************** Restart safeguards *************/
                if (screenOn && startedBy != 3 && !forcedStop) {

                    // After an unrequested end on a lit screen outside test runs, a status state
                    // of 0 reopens the status screen and waits up to 3 s. The attempt is then
                    // spaced out through waitBeforeRetry.
                    if (app.statusActivityState == 0) {
                        AppUtils.sendEvent("Error", "Sopcast - Restarting StatusActivity", null, null);
                        showStatus();
                        waitForStatus();
                    }

                    waitBeforeRetry(); // Safeguard
                    
                }

                // Quality is reset before reporting, so the final broadcasts carry -1.
                streamQuality = -1;

                // Reports why a run ended on its own, from the last status reached: 0 cannot
                // access (40), 1 offline (7), and 2 or 4 ended (20) or no network. Failed or
                // stopped runs skip this.
                if (!failed && !forcedStop) {

                    switch (streamStatus) {
                        case 0:
                            /**** Unable to connect to stream ****/
                            showErrorRes(R.string.cannot_access);
                            broadcastStatus(40);
                            break;
                        case 1:
                            /***** Server is not online *****/
                            showErrorRes(R.string.status_offline);
                            broadcastStatus(7);

                            // An offline channel is removed from a copy of the autocomplete set,
                            // which is then stored.
                            if (!StatusActivity.makePrivate) {
                                final Set<String> stored = prefs.getStringSet("prefAutoCompleteTextView", null);
                                final Set<String> channels = stored == null ? new HashSet<String>() : new HashSet<String>(stored);
                                channels.remove(AppUtils.getUriPath(streamUrl));
                                final SharedPreferences.Editor editor = prefs.edit();
                                editor.putStringSet("prefAutoCompleteTextView", channels);
                                editor.commit();
                            }
                            break;
                        case 2:
                        case 4:
                            /**** Server went offline during streaming *****/
                            if (AppUtils.isNetworkConnected(this)) {
                                broadcastStatus(20);
                                showErrorRes(R.string.status_ended);
                            } else {
                                showErrorRes(R.string.no_connectivity);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // Only an unrequested failure sets an error text, which later broadcasts include.
                if (!forcedStop) errorMessage = getString(R.string.sopcast_error);
                AppUtils.sendEvent("Error", LOG_TAG, AppUtils.getStackTraceString(e), null);
            }

            // Final cleanup for each run that got past the URL and network checks: cancel the idle
            // check, destroy the process, kill leftovers, drop the foreground notification and
            // report 99. broadcastStatus(99) calls forceStop again when forcedStop is set.
            handler.removeCallbacks(checkRunnable);
            lastCheckTime = 0;
            stopProcess();
            ProcessKiller.killStaleProcesses();
            ProcessKiller.killPidFileProcesses(this.context);
            stopForeground(true);
            broadcastStatus(99);

            // After onTaskRemoved, the service ends here rather than in the middle of a run.
            if (taskRemoved) {
                stopSelf();
            }
        }
    }

    @Override
    public void onRebind(final Intent intent) {
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Runs on the main thread before the intent is queued, so the static URL and origin are
        // set before onHandleIntent reads them. stopProcess ends any stream still being read, so
        // the worker can take the new intent.
        if (intent != null) {

            final String action = intent.getAction();
            // An intent without an action only starts a stream when its "service_started_by" extra
            // is 3; that makes a test run using "stream_url" and "stream_name".
            if (action == null) {
                final int serviceOrigin = intent.getIntExtra("service_started_by", 2);
                if (serviceOrigin == 3) {
                    intent.putExtra("com.devaward.soptohttp.EXTRA_IGNORE", false);
                    streamUrl = intent.getStringExtra("stream_url");
                    streamName = intent.getStringExtra("stream_name");
                    startedBy = 3;
                    stopProcess();
                } else {
                    intent.putExtra("com.devaward.soptohttp.EXTRA_IGNORE", true);
                }
            } else if (action.equals("com.devaward.soptohttp.action.STOP")) {
                // STOP acts at once on the main thread. The intent is still queued but marked
                // ignored, so onHandleIntent only runs its initial forceStop.
                stopStreaming();
                intent.putExtra("com.devaward.soptohttp.EXTRA_IGNORE", true);
            } else if (action.equals("com.devaward.soptohttp.action.TEST")) {
                intent.putExtra("com.devaward.soptohttp.EXTRA_IGNORE", false);
                streamUrl = intent.getStringExtra("com.devaward.soptohttp.EXTRA_STREAM_URL");
                streamName = intent.getStringExtra("com.devaward.soptohttp.EXTRA_STREAM_NAME");
                startedBy = 3;
                stopProcess();
            } else if (action.equals("com.devaward.soptohttp.action.START")) {
                intent.putExtra("com.devaward.soptohttp.EXTRA_IGNORE", false);
                streamUrl = intent.getStringExtra("com.devaward.soptohttp.EXTRA_STREAM_URL");
                streamName = intent.getStringExtra("com.devaward.soptohttp.EXTRA_STREAM_NAME");
                // START takes its origin from the intent, defaulting to 2.
                startedBy = intent.getIntExtra("com.devaward.soptohttp.EXTRA_STARTED_BY", 2);
                stopProcess();
            } else {
                intent.putExtra("com.devaward.soptohttp.EXTRA_IGNORE", true);
            }
        }
        // The superclass queues the intent, including the extra set above, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // Removing the app's task stops the current stream and makes the service stop itself once
        // cleanup finishes.
        forcedStop = true;
        taskRemoved = true;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Only an unbind intent with activity_id 2 drops the retry policy; returning true asks for
        // onRebind on a later bind.
        if (intent.getIntExtra("activity_id", -1) == 2)
            interstitial = null;
        return true;
    }
}
