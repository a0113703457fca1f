package com.talritra.soptohttp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every runnable and listener below dereferences app, which onCreate assigns before anything is
 * posted or registered, so none of them may be scheduled earlier.
 */
public class StatusActivity extends Activity {
    // The TAG for this class.
    static final String TAG = StatusActivity.class.getSimpleName();

    /**
     * Static and volatile, so its value is shared by every instance of this window. handleIntent
     * sets it from the make_private extra only when a stream_name different from the parsed uri is
     * given, and clears it in every other case. While true, the save button and the stream URL
     * view stay hidden.
     */
    volatile static boolean makePrivate = false;

    // Interval to monitor network traffic. (millisecond)
    private final int MONITOR_TRAFFIC_TIME = 1000;  // 1 second

    // status message view
    private TextView messageView;

    // graph view
    private ImageView graphView;

    // stream url view
    private TextView streamUrlView;

    /**
     * Filled from SopcastService.streamName by refreshStatus and set to GONE when that name is
     * empty.
     */
    private TextView streamNameView;

    // local url view
    private TextView localUrlView;

    // system memory view
    private TextView memoryView;

    // traffic view
    TextView trafficView;

    // stop countdown
    private TextView countToStopView;

    // network speed view
    TextView speedView;

    // bitrate view
    TextView bitrateView;

    // buttons
    private Button playButton;
    private Button stopButton;
    private Button saveButton;
    private Button playWithButton;
    /**
     * refreshStatus shows it for the connecting, connected, buffering and streaming states and
     * makes it INVISIBLE for the stopped state.
     */
    private ProgressBar progressBar;
    private LinearLayout buttonsLayout;

    /**
     * Holds this activity so that anonymous classes can pass it as a Context, where this would
     * mean the inner class.
     */
    Activity activity;

    /**
     * Process-wide application object. Besides statusActivityState it carries mainActivityState,
     * playerStarted and statusSnapshot, which this window reads and writes.
     */
    SopToHttpApplication app;

    // shared preferences
    private SharedPreferences prefs;

    // if true show local http url
    private boolean showLocalAddress = false;

    // if true show memory usage
    private boolean showMemory = false;

    // if true show network traffic
    private boolean showTraffic = false;

    /**
     * Only takes effect when safetyStopService or safetyStopStatus is also true; otherwise the
     * update loop keeps the countdown view GONE.
     */
    private boolean showCounter = false;

    // if true buttons animation is running
    private boolean menuAnimating = false;

    // if true the player package from the intent takes precedence over the preferred one
    private boolean forcedPlayer = false;

    // last touch event time
    private long lastTouchTime = 0;

    // if true TVStreams Pro is installed
    private boolean tvStreamsPro = false;

    // if true the current version is Pro
    private boolean versionPro = false;

    // if true the app will request in app interstitials
    private boolean interstitialStatusEnabled = false;

    // when the activity is started
    private long startTime = 0;

    // if true we assume that the interstitial has been shown in finish()
    private boolean interstitialConsumed = false;

    // interstitial ad
    private RetryPolicy interstitial = null;

    // service binder to communicate with SopcastService
    private SopcastService.LocalBinder serviceBinder = null;

    // if true the stream was stopped on purpose
    private boolean forcedStop = false;

    // if true to use local network ip instead of 127.0.0.1 as video player argument
    private boolean useNetworkIp = false;

    // if true the app will stop the service when the timer expires
    private boolean safetyStop = false;

    // if true the service runs the safety stop timer
    private boolean safetyStopService = false;

    // if true this window runs the safety stop timer
    private boolean safetyStopStatus = false;

    // the stop timer delay in milliseconds, -1 to disable
    private int countToStopMillis = -1;

    // time when the safety stop timer was started
    private long stopTimerStart = 0;

    // if true the app will alert the user in an unusual network configuration
    private boolean alertUncommonConnectivity = false;

    // if true finish() is deferred until the activity resumes
    private boolean finishPending = false;

    /**
     * Created while the activity is being constructed on the main thread, so everything posted
     * here may touch views. The update loop, stop counter and player restart all run through this
     * one handler, so removeCallbacksAndMessages(null) in onDestroy and onServiceDisconnected
     * cancels them together.
     */
    private final Handler handler = new Handler();

    // if true keep this activity open until service verification
    private boolean checkServicePending = false;

    // if true wait for user input before starting the video player
    private boolean autoPlayPending = false;

    // if onCreate has not finished this is the pending intent to be processed
    private Intent pendingIntent = null;

    // lastAppState when onNewIntent was called
    private int lastAppState = 1;

    // player package requested by the calling app
    private String videoPlayerPackage = null;

    // player extras requested by the calling app
    private Bundle videoPlayerExtras = null;

    // latest traffic sample
    TrafficSnapshot streamInfo = null;

    // Indicates if the exit action should call finish()
    private boolean finishOnBack = true;

    /**
     * Filled by addListener. Each entry's onResult runs once in onDestroy, after which the list is
     * emptied.
     */
    private final List<Callback> listeners = new ArrayList<>();

    // fires when the safety stop timer expires
    private final Runnable stopCounterRunnable = new Runnable() {
        // Posted with a delay of countToStopMillis. With the screen off it stops the stream at
        // once. Otherwise it hands the decision to MainActivity through the STOP_COUNTER action.
        public void run() {
            if (app.statusActivityState == 0)
                return;

            // stop directly if the screen is off
            if (!AppUtils.isScreenOn(activity))
                stopServer();
            else {
                // call the stop intent
                Intent intent = new Intent(activity, MainActivity.class);
                // NEW_TASK is needed when starting from this context, and REORDER_TO_FRONT brings
                // an existing MainActivity forward instead of stacking a new one.
                startActivity(intent.setAction("com.devaward.soptohttp.action.STOP_COUNTER").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        }
    };

    /**
     * Posted one second after a finish() that found checkServicePending set, and after a service
     * disconnect. If the service is still running, the window stays open.
     */
    private final Runnable checkServiceRunnable = new Runnable() {
        public void run() {
            if (app.statusActivityState == 0)
                return;

            // Cleared before finishing so that finish() does not find the flag still set and post
            // this check again in an endless one-second loop.
            checkServicePending = false;

            if (!AppUtils.isServiceRunning((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), SopcastService.class))
                finishOrDefer(interstitial != null);
        }
    };

    /**
     * Runs every MONITOR_TRAFFIC_TIME (1000 ms) while the window is at least started. onStart
     * posts it and onStop removes it. Returning early below state 3 also skips the repost at the
     * end of run, which ends the loop.
     */
    private final Runnable statusUpdateRunnable = new Runnable() {
        public void run() {
            if (app.statusActivityState < 3)
                return;

            // show traffic and speed fields
            if (showTraffic) {
                // Each tick builds a new task and seeds it with the last snapshot as
                // previousSample. The listener then replaces streamInfo with the result, so
                // consecutive ticks chain their samples.
                TrafficMonitorTask monitorTask = new TrafficMonitorTask(app);
                monitorTask.previousSample = streamInfo;
                // Each summary is shown only when it is non-null, and a view already shown keeps
                // its old text when a later sample leaves that summary null.
                monitorTask.listener = new TrafficMonitorTask.TrafficListener() {
                    public void onSample(TrafficSnapshot snapshot) {
                        if (app.statusActivityState == 0)
                            return;

                        // save updated statistics
                        streamInfo = snapshot;

                        // display bitrate
                        if (snapshot.bitrateSummary != null) {
                            bitrateView.setText(snapshot.bitrateSummary);
                            bitrateView.setVisibility(View.VISIBLE);
                        }

                        // display speed
                        if (snapshot.speedSummary != null) {
                            speedView.setText(snapshot.speedSummary);
                            speedView.setVisibility(View.VISIBLE);
                        }

                        // display traffic
                        if (snapshot.trafficSummary != null) {
                            trafficView.setText(snapshot.trafficSummary);
                            trafficView.setVisibility(View.VISIBLE);
                        }
                    }

                    // A failed sample switches traffic display off for this window. The next tick
                    // then hides the bitrate, speed and traffic views, and only a later VIEW
                    // intent that reads show_traffic turns the display back on.
                    public void onStatus(String status) {
                        if (app.statusActivityState == 0)
                            return;

                        // clear previous samples
                        streamInfo = null;
                        showTraffic = false;

                        // show error message
                        if (app.statusActivityState >= 3)
                            Toast.makeText(activity, status, Toast.LENGTH_SHORT).show();
                    }
                };
                monitorTask.execute(activity);
            } else {
                speedView.setVisibility(View.GONE);
                trafficView.setVisibility(View.GONE);
                bitrateView.setVisibility(View.GONE);
            }

            // show memory
            if (showMemory) {
                // Debug.MemoryInfo totals are in kilobytes, so dividing by 1024.0 gives megabytes;
                // for example, a total PSS of 51200 kB prints as 50.00.
                Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
                Debug.getMemoryInfo(memInfo);
                memoryView.setVisibility(View.VISIBLE);
                memoryView.setText(String.format(Locale.US, "App memory(MBytes): Pss=%.2f\n\t Private=%.2f Shared=%.2f",
                        memInfo.getTotalPss() / 1024.0,
                        memInfo.getTotalPrivateDirty() / 1024.0,
                        memInfo.getTotalSharedDirty() / 1024.0
                ));
            } else
                memoryView.setVisibility(View.GONE);

            // count the seconds to the stop trigger
            if (showCounter && (safetyStopService || safetyStopStatus)) {
                // Stays -1 when neither the service nor a running local timer supplies a value,
                // which leaves the countdown view INVISIBLE below.
                int seconds = -1;
                if (serviceBinder == null)
                    countToStopView.setVisibility(View.GONE);
                else {
                    int serviceStatus = serviceBinder.getStatus();
                    // The countdown is shown only while the service reports buffering (2) or
                    // streaming (4).
                    if (serviceStatus != 2 && serviceStatus != 4)
                        countToStopView.setVisibility(View.GONE);
                    else {
                        // The service's getCheckTime wins whenever it is positive. The local timer
                        // fills in only when the service reports zero or less and this window has
                        // its own delay. For example, countToStopMillis 600000 with the timer
                        // started 90500 ms ago leaves 509500 ms, displayed as 509 seconds.
                        // stopTimerStart of 0, cleared by onPause and onDestroy, means no local
                        // timer is running.
                        int serviceSeconds = serviceBinder.getCheckTime();

                        // use the local timer when the service has none
                        if (serviceSeconds <= 0 && countToStopMillis > 0) {
                            if (stopTimerStart > 0) {
                                long milli = countToStopMillis - (SystemClock.elapsedRealtime() - stopTimerStart);
                                if (milli < 0)
                                    seconds = 0;
                                else
                                    seconds = (int) milli / 1000;
                            }
                        } else
                            seconds = serviceSeconds;

                        // show timer
                        if (seconds >= 0 && AppUtils.getSafetyStopDelay(activity) / 1000 >= seconds) {
                            countToStopView.setVisibility(View.VISIBLE);
                            countToStopView.setText(String.format(getString(R.string.count_to_stop), seconds));
                        } else
                            countToStopView.setVisibility(View.INVISIBLE);
                    }
                }
            } else
                countToStopView.setVisibility(View.GONE);

            // reschedule the update task
            handler.postDelayed(statusUpdateRunnable, MONITOR_TRAFFIC_TIME);
        }
    };

    // retries opening the player
    private final Runnable restartPlayerRunnable = new Runnable() {
        // Posted by onResume after a player was started earlier and autoPlayPending was set. It
        // acts only if the stream is still streaming and the window is resumed when the delay
        // ends.
        public void run() {
            if (SopcastService.streamStatus != 4 || app.statusActivityState < 5)
                return;

            // get default start buffer
            int defaultStartBuffer = 4;
            // The preference is stored as a string. Each parse failure keeps the previous value,
            // so the order is preference, then resource default, then 4.
            try {
                defaultStartBuffer = Integer.parseInt(getResources().getString(R.string.prefStartBufferDefault));
            } catch (Exception ignored) {
            }

            // get start buffer
            int startBuffer = defaultStartBuffer;
            // Quality is compared with the start buffer: with quality 3 and buffer 4 the stream is
            // pushed back to buffering and the UI refreshed instead of starting the player; at 4
            // or more the player starts.
            try {
                startBuffer = Integer.parseInt(prefs.getString("prefStartBuffer", getResources().getString(R.string.prefStartBufferDefault)));
            } catch (Exception ignored) {
            }

            // check the buffer
            if (SopcastService.streamQuality >= startBuffer) {
                // auto start the player
                if (app.statusActivityState >= 5 || prefs.getBoolean("prefBackgroundAutoStartPlayer", getResources().getBoolean(R.bool.prefBackgroundAutoStartPlayerDefault)))
                    play();
            } else {
                // fall back to buffering
                SopcastService.streamStatus = 2;
                // Status 2 was written straight into the service's static field just above, so
                // this refresh shows the buffering message at once.
                refreshStatus();
            }
        }
    };

    /**
     * Bound with flags 0 everywhere in this class, so binding never creates the service and
     * connects only to one already started.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A connection that arrives after onDestroy is ignored.
            if (app.statusActivityState == 0)
                return;

            // keep a reference to the service
            serviceBinder = (SopcastService.LocalBinder) service;

            // get service info
            int serviceStatus = serviceBinder.getStatus();
            String streamUrl = serviceBinder.getStreamUrl();

            // The service gets the current ad object here, and onDestroy passes null again before
            // releasing the binder.
            serviceBinder.setInterstitial(interstitial);

            // restore the check status
            if (serviceStatus > 0)
                checkServicePending = false;

            // start the stop timer
            if (safetyStop && app.statusActivityState >= 5 && countToStopMillis > 0 && (serviceStatus == 2 || serviceStatus == 4)) {
                // Besides the buffering broadcast, this also starts the safety timer when the
                // window binds to a service that is already buffering or streaming. Removing any
                // pending run first keeps at most one stop scheduled.
                handler.removeCallbacks(stopCounterRunnable);
                handler.postDelayed(stopCounterRunnable, countToStopMillis);
                stopTimerStart = SystemClock.elapsedRealtime();
            }

            // verify that the service has a stream
            try {
                // A connected service without a stream URL has nothing to show, so the window
                // reports the status and closes, or defers closing while an ad object exists.
                if (streamUrl != null)
                    refreshStatus();
                else {
                    AppUtils.sendEvent("Error", TAG, String.valueOf(serviceStatus), null);
                    checkServicePending = false;
                    finishOrDefer(interstitial != null);
                }
            } catch (Exception e) {
                AppUtils.sendEvent("Error", TAG, AppUtils.getStackTraceString(e), null);
                e.printStackTrace();
                checkServicePending = false;
                finishOrDefer(interstitial != null);
            }
        }

        // The binder is dropped before the state check so that a late disconnect after destroy
        // leaves no stale reference.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBinder = null;

            if (app.statusActivityState == 0)
                return;

            stopTimerStart = 0;
            // Cancels the update loop, stop counter and restart at once. The service check then
            // goes through a separate Handler so this clear cannot remove it.
            handler.removeCallbacksAndMessages(null);

            // wait a bit and verify the status of the service
            (new Handler()).postDelayed(checkServiceRunnable, 1000);
            // With the flag cleared, the delayed check closes the window directly if the service
            // is gone.
            checkServicePending = false;
        }
    };

    // receives the status events of the service
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        // Registered in onCreate for the EVENT action and unregistered in onDestroy.
        public void onReceive(Context context, Intent intent) {
            if (app.statusActivityState == 0 || intent == null)
                return;

            // Broadcasts with a missing or different action are dropped before any state changes.
            String action = intent.getAction();
            if (TextUtils.isEmpty(action) || !action.equals("com.devaward.soptohttp.action.EVENT"))
                return;

            // bind to a running service we are not connected to yet
            if (serviceBinder == null && AppUtils.isServiceRunning((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), SopcastService.class))
                bindService(new Intent(activity, SopcastService.class).putExtra("activity_id", 2), serviceConnection, 0);

            // Status 5 only arms autoPlayPending and returns without refreshing. refreshStatus
            // then keeps the current message, and any key, touch, pause or new intent clears the
            // flag.
            int status = intent.getIntExtra("com.devaward.soptohttp.EXTRA_STATUS", -1);
            if (status == 5) {
                autoPlayPending = true;
                return;
            }

            // show local url
            if (showLocalAddress) {
                // Built from the device's network address and the service's static localPort.
                String localUrl = "Local Url: http://" + AppUtils.getLocalIpAddress() + ":" + SopcastService.localPort;
                if (!TextUtils.isEmpty(localUrl)) {
                    localUrlView.setVisibility(View.VISIBLE);
                    localUrlView.setText(localUrl);
                } else
                    localUrlView.setVisibility(View.GONE);
            } else
                localUrlView.setVisibility(View.GONE);

            // Read from every event with false as default; refreshStatus uses it to suppress the
            // ended message.
            forcedStop = intent.getBooleanExtra("com.devaward.soptohttp.EXTRA_FORCED_STOP", false);

            // Statuses 3 and 6 skip the switch entirely and only refresh the UI.
            if (status != 3 && status != 6) {
                // Any active static status from 1 to 98 shows the service is alive, ending a
                // pending service check.
                int streamStatus = SopcastService.streamStatus;
                if (streamStatus > 0 && streamStatus < 99)
                    checkServicePending = false;

                switch (status) {
                    // Connecting (0) resets the shared snapshot and takes a first sample into
                    // streamInfo, which the next update tick passes on as previousSample.
                    case 0: {
                        // start a fresh traffic sample
                        app.statusSnapshot = null;
                        TrafficMonitorTask sampleTask = new TrafficMonitorTask(app);
                        sampleTask.listener = new TrafficMonitorTask.TrafficListener() {
                            public void onSample(TrafficSnapshot snapshot) {
                                if (app.statusActivityState == 0)
                                    return;

                                streamInfo = snapshot;
                            }

                            public void onStatus(String message) {
                                if (app.statusActivityState == 0)
                                    return;

                                streamInfo = null;

                                if (app.statusActivityState >= 3)
                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        };
                        sampleTask.execute(activity);
                        break;
                    }
                    // Buffering (2) starts the safety timer only while resumed and only when a
                    // local delay is configured.
                    case 2:
                        // start the stop timer
                        if (safetyStop && app.statusActivityState >= 5 && countToStopMillis > 0) {
                            handler.removeCallbacks(stopCounterRunnable);
                            handler.postDelayed(stopCounterRunnable, countToStopMillis);
                            stopTimerStart = SystemClock.elapsedRealtime();
                        }
                        break;
                    // Streaming (4) opens the player only when no ad is on screen, the auto-start
                    // preference is on, the window is resumed or background start is allowed, and
                    // PortConnectionCounter reports no active connections.
                    case 4:
                        // auto start the player
                        if ((interstitial == null || !interstitial.isShowing())
                                && prefs.getBoolean("prefAutoStartPlayer", getResources().getBoolean(R.bool.prefAutoStartPlayerDefault))
                                && (app.statusActivityState >= 5 || prefs.getBoolean("prefBackgroundAutoStartPlayer", getResources().getBoolean(R.bool.prefBackgroundAutoStartPlayerDefault)))
                                && PortConnectionCounter.getActiveCount() == 0)
                            play();

                        // Placement 3 is used only if no ad object exists yet, because
                        // loadInterstitial returns early when one does; showInterstitial then
                        // requests it at most once.
                        loadInterstitial(3);
                        showInterstitial();
                        break;
                    // These statuses, and 50 and 99 below, end a pending service check. 99 also
                    // clears forcedStop, and 50 reports the service's error message with the
                    // stream URL.
                    case 7:
                    case 20:
                    case 30:
                        checkServicePending = false;
                        break;
                    case 50:
                        checkServicePending = false;
                        AppUtils.sendEvent("Error", TAG, SopcastService.errorMessage + "-" + SopcastService.streamUrl, null);
                        break;
                    case 99:
                        forcedStop = false;
                        checkServicePending = false;
                        break;
                    default:
                        break;
                }
            }

            // Views are touched only once the window is at least started.
            if (app.statusActivityState >= 3)
                refreshStatus();
        }
    };

    /**
     * Creates the ad object only, without loading it; showInterstitial or finish() requests and
     * loads it later. The checks run in order: premium flags, an existing object, then the enable
     * flag. The third RetryPolicy argument is true only for placement 1.
     */
    private void loadInterstitial(int placement) {
        // no interstitial for premium users
        if (tvStreamsPro || versionPro)
            return;

        // only if not already loaded
        if (interstitial != null)
            return;

        // check if interstitial ads are enabled
        if (!interstitialStatusEnabled)
            return;

        // A missing rate preference reads as 0.
        int rate = AppUtils.getPreferencesForKey("prefInterstitialStatusRate").getInt("prefInterstitialStatusRate", 0);
        // Picks a number from 0 to rate inclusive. A rate of 0 always gives 0 and so always
        // creates an ad; a rate of 9 creates one with a chance of one in ten.
        int random = new Random().nextInt(rate - 0 + 1) + 0;

        // within a day of the last interstitial always create one, otherwise only by chance
        boolean withinDayOfLastInterstitial = (System.currentTimeMillis() - prefs.getLong("prefInterstitialLastTimestamp", 0) < 86400000);
        // 86400000 ms is 24 hours measured from prefInterstitialLastTimestamp.
        if (withinDayOfLastInterstitial || random == 0) {
            // create an ad object
            interstitial = new RetryPolicy(this, placement, placement == 1);
        }
    }

    // validates and handles incoming intents
    private void handleIntent(Intent intent) {
        // Called from onCreate directly or after the client installer finishes, from onResume for
        // a stored intent, and from onNewIntent while resumed. Intents without an action are
        // ignored.
        String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            // VIEW validates a sop URL, reads display and player extras, then either reuses the
            // running stream or starts or restarts the service.
            case "android.intent.action.VIEW":

                // try both extra and data, it can be null
                String streamUrl;
                // The stream URL extra takes precedence over the intent data, and both are
                // trimmed.
                if (intent.getStringExtra("com.devaward.soptohttp.EXTRA_STREAM_URL") != null)
                    streamUrl = intent.getStringExtra("com.devaward.soptohttp.EXTRA_STREAM_URL").trim();
                else if (intent.getDataString() != null)
                    streamUrl = intent.getDataString().trim();
                else
                    streamUrl = null;

                // parse url and get supported uri
                String uri = null;
                if (!TextUtils.isEmpty(streamUrl)) {
                    // parse sop:// urls
                    Pattern protocolRegex = Pattern.compile("^sop://[-a-z0-9.]+:[0-9]+/[0-9]+");
                    Matcher matcher = protocolRegex.matcher(streamUrl.toLowerCase(Locale.US).replaceAll("\\s+", ""));
                    if (matcher.find())
                        uri = matcher.group();
                }

                // The scheme comes from the intent, or else from the raw URL. It must be sop in
                // any letter case and a match must exist; otherwise the window closes, or defers
                // closing while an ad object exists.
                String scheme = intent.getScheme();
                if (scheme == null && streamUrl != null)
                    scheme = Uri.parse(streamUrl).getScheme();
                if (scheme == null || !"sop".equalsIgnoreCase(scheme) || TextUtils.isEmpty(uri)) {
                    checkServicePending = false;
                    finishOrDefer(interstitial != null);
                    break;
                }

                // A valid stream cancels a finish deferred earlier.
                finishPending = false;

                // if extras are available use them
                tvStreamsPro = AppUtils.isPackageInstalled(activity, "com.devaward.tvstreams") && intent.getBooleanExtra("version_pro", false);

                // validate extras and use defaults when necessary
                try {
                    // Each display flag takes the extra with the matching preference as default.
                    // If reading throws, the preference value is used and the exception is shown
                    // in a toast.
                    showLocalAddress = intent.getBooleanExtra("show_local_address", prefs.getBoolean("prefStatusLocalUrl", getResources().getBoolean(R.bool.prefStatusLocalUrlDefault)));
                } catch (Exception e) {
                    showLocalAddress = prefs.getBoolean("prefStatusLocalUrl", getResources().getBoolean(R.bool.prefStatusLocalUrlDefault));
                    Toast.makeText(activity, "show_local_address: " + e.toString(), Toast.LENGTH_LONG).show();
                }
                try {
                    showMemory = intent.getBooleanExtra("show_memory", prefs.getBoolean("prefStatusSystem", getResources().getBoolean(R.bool.prefStatusSystemDefault)));
                } catch (Exception e) {
                    showMemory = prefs.getBoolean("prefStatusSystem", getResources().getBoolean(R.bool.prefStatusSystemDefault));
                    Toast.makeText(activity, "show_memory: " + e.toString(), Toast.LENGTH_LONG).show();
                }
                try {
                    showTraffic = intent.getBooleanExtra("show_traffic", prefs.getBoolean("prefStatusTraffic", getResources().getBoolean(R.bool.prefStatusTrafficDefault)));
                } catch (Exception e) {
                    showTraffic = prefs.getBoolean("prefStatusTraffic", getResources().getBoolean(R.bool.prefStatusTrafficDefault));
                    Toast.makeText(activity, "show_traffic: " + e.toString(), Toast.LENGTH_LONG).show();
                }
                try {
                    showCounter = intent.getBooleanExtra("show_counter", prefs.getBoolean("prefStatusCountToStop", getResources().getBoolean(R.bool.prefStatusCountToStopDefault)));
                } catch (Exception e) {
                    showCounter = prefs.getBoolean("prefStatusCountToStop", getResources().getBoolean(R.bool.prefStatusCountToStopDefault));
                    Toast.makeText(activity, "show_counter" + e.toString(), Toast.LENGTH_LONG).show();
                }

                // A stream name counts only when it is non-empty and differs from the parsed uri,
                // and make_private is honoured only together with such a name.
                String streamName = null;
                try {
                    if (!TextUtils.isEmpty(intent.getStringExtra("stream_name")) && !intent.getStringExtra("stream_name").equals(uri)) {
                        streamName = intent.getStringExtra("stream_name");
                        try {
                            makePrivate = intent.getBooleanExtra("make_private", false);
                        } catch (Exception e) {
                            makePrivate = false;
                            Toast.makeText(activity, "make_private: " + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    } else
                        makePrivate = false;
                } catch (Exception e) {
                    makePrivate = false;
                    Toast.makeText(activity, "stream_name: " + e.toString(), Toast.LENGTH_LONG).show();
                }

                // Private streams hide the save button as well as the URL view.
                if (makePrivate)
                    saveButton.setVisibility(View.GONE);
                else
                    saveButton.setVisibility(View.VISIBLE);

                // The calling app's player package, extras and forced flag are kept for play();
                // empty or failing values are stored as null or false.
                try {
                    if (!TextUtils.isEmpty(intent.getStringExtra("video_player_package")))
                        videoPlayerPackage = intent.getStringExtra("video_player_package");
                    else
                        videoPlayerPackage = null;
                } catch (Exception e) {
                    videoPlayerPackage = null;
                    Toast.makeText(activity, "video_player_package: " + e.toString(), Toast.LENGTH_LONG).show();
                }
                try {
                    if (intent.getBundleExtra("video_player_extras") != null)
                        videoPlayerExtras = intent.getBundleExtra("video_player_extras");
                    else
                        videoPlayerExtras = null;
                } catch (Exception e) {
                    videoPlayerExtras = null;
                    Toast.makeText(activity, "video_player_extras: " + e.toString(), Toast.LENGTH_LONG).show();
                }
                try {
                    forcedPlayer = intent.getBooleanExtra("video_player_forced", false);
                } catch (Exception e) {
                    forcedPlayer = false;
                    Toast.makeText(activity, "video_player_forced: " + e.toString(), Toast.LENGTH_LONG).show();
                }

                // if the app already knows the stream url return success
                if (AppUtils.isServiceRunning((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), SopcastService.class) && !TextUtils.isEmpty(SopcastService.streamUrl) && AppUtils.getUriPath(SopcastService.streamUrl).equals(AppUtils.getUriPath(uri))) {
                    // When the running service already serves the same path (compared through
                    // getUriPath), nothing is restarted. If it is streaming, play is posted so the
                    // player starts after handleIntent returns. The break also skips the UI
                    // refresh.
                    if (SopcastService.streamStatus == 4)
                        handler.post(new Runnable() {
                            public void run() {
                                play();
                            }
                        });

                    break;
                }

                // make sure the internet is working
                if (!AppUtils.isNetworkConnected(activity)) {
                    // Without connectivity the window shows a toast and finishes at once,
                    // bypassing finishOrDefer.
                    Toast.makeText(activity, R.string.no_connectivity, Toast.LENGTH_LONG).show();
                    finish();
                    refreshStatus();
                    break;
                }

                // validate stream url
                if (TextUtils.isEmpty(uri)) {
                    Toast.makeText(activity, R.string.invalid_url, Toast.LENGTH_LONG).show();
                    if (serviceBinder == null)
                        finish();
                    refreshStatus();
                    break;
                }

                // show warning for unusual connections (i.e. VPN or tun device)
                if (alertUncommonConnectivity) {
                    // -1 stands for no manager or no connected network, which, like any type other
                    // than mobile, wifi or ethernet, brings up the warning.
                    int networkType = -1;
                    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager == null)
                        networkType = -1;
                    else {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo == null || !networkInfo.isConnected())
                            networkType = -1;
                        else
                            networkType = networkInfo.getType();
                    }

                    switch (networkType) {
                        case ConnectivityManager.TYPE_MOBILE:   // 0
                        case ConnectivityManager.TYPE_WIFI:     // 1
                        case ConnectivityManager.TYPE_ETHERNET: // 9
                            break;
                        default:
                            Toast.makeText(activity, getString(R.string.uncommon_connectivity), Toast.LENGTH_LONG).show();
                            break;
                    }
                }

                // show warning for slow connectivity
                if (prefs.getBoolean("prefAlertSlowConnectivity", getResources().getBoolean(R.bool.prefAlertSlowConnectivityDefault))) {
                    // Only a connected network can count as good, so with no active network the
                    // slow-connection warning is shown.
                    boolean goodConnection = false;
                    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        int type = networkInfo.getType();
                        int subType = networkInfo.getSubtype();
                        if (type == ConnectivityManager.TYPE_WIFI)
                            goodConnection = true;
                        else if (type == ConnectivityManager.TYPE_ETHERNET)
                            goodConnection = true;
                        else if (type == ConnectivityManager.TYPE_BLUETOOTH)
                            goodConnection = true;
                        else if (type == ConnectivityManager.TYPE_WIMAX)
                            goodConnection = true;
                        else if (type == ConnectivityManager.TYPE_MOBILE) { // mobile connection
                            // Mobile subtypes listed first count as slow and those listed next as
                            // fast; an unrecognised subtype counts as good, so only the known slow
                            // types warn.
                            switch (subType) {
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                    goodConnection = false;
                                    break;

                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                    goodConnection = true;
                                    break;

                                default:
                                    // could not detect the connection type.
                                    goodConnection = true;
                                    break;
                            }
                        }
                    }

                    // show the warning
                    if (!goodConnection)
                        Toast.makeText(activity, R.string.slow_connectivity, Toast.LENGTH_LONG).show();
                }

                // Statistics of a previous stream are hidden before the new one starts.
                bitrateView.setVisibility(View.GONE);
                speedView.setVisibility(View.GONE);
                trafficView.setVisibility(View.GONE);

                // build the stream url
                streamUrl = AppUtils.getUriPath(uri);

                // start the stream
                Intent startIntent = new Intent(this, SopcastService.class);
                // streamUrl now holds only the path of the uri, used in the notification title
                // when no stream name was given, for example "<app name> - <path>". The service
                // itself receives the full uri.
                startIntent.setAction("com.devaward.soptohttp.action.START");
                startIntent.putExtra("com.devaward.soptohttp.EXTRA_STREAM_URL", uri);
                startIntent.putExtra("com.devaward.soptohttp.EXTRA_STREAM_NAME", streamName);
                startIntent.putExtra("com.devaward.soptohttp.EXTRA_NOTIFICATION_TITLE", getString(R.string.app_name) + " - " + (TextUtils.isEmpty(streamName) ? String.valueOf(streamUrl) : streamName));
                startIntent.putExtra("com.devaward.soptohttp.EXTRA_STARTED_BY", 2);
                // Without a binder the service is started and then bound. With one, forcedStop is
                // set first so the stop of the old stream does not show as ended, and the same
                // service is started again with the new stream.
                if (serviceBinder == null) {
                    // start the service
                    startService(startIntent);
                    bindService(new Intent(activity, SopcastService.class).putExtra("activity_id", 2), serviceConnection, 0);
                    checkServicePending = false;
                } else {
                    forcedStop = true;

                    // stop the current stream
                    serviceBinder.stop();

                    // restart the service
                    startService(startIntent);
                }

                refreshStatus();

                break;
            // Playing is allowed only while buffering (2) or streaming (4), and play is posted to
            // run after the current intent handling.
            case "com.devaward.soptohttp.action.PLAY":
                if (SopcastService.streamStatus != 2 && SopcastService.streamStatus != 4)
                    Toast.makeText(activity, R.string.stream_not_ready, Toast.LENGTH_SHORT).show();
                else
                    handler.post(new Runnable() {
                        public void run() {
                            play();
                        }
                    });
                break;
            // Same readiness rule as PLAY, but opens the chooser synchronously.
            case "com.devaward.soptohttp.action.PLAY_WITH":
                // make sure the stream is ready
                if (SopcastService.streamStatus != 2 && SopcastService.streamStatus != 4)
                    Toast.makeText(activity, R.string.stream_not_ready, Toast.LENGTH_SHORT).show();
                else
                    playWith();
                break;
            // lastAppState was captured by onNewIntent before this call, so the main screen opens
            // only if this window was at least started when the intent arrived.
            case "com.devaward.soptohttp.action.SHOW_MAIN":
                if (lastAppState >= 3)
                    startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "com.devaward.soptohttp.action.SHOW_STATUS":
                // Only status 99 (stopped) closes the window; any other value is ignored.
                int status = intent.getIntExtra("com.devaward.soptohttp.EXTRA_STATUS", -1);
                if (status == 99)
                    finishOrDefer(interstitial != null);
                break;
            case "com.devaward.soptohttp.action.SAVE":
                AppUtils.saveStream(this);
                break;
            case "com.devaward.soptohttp.action.STOP":
                stopServer();
                break;
            // MAIN and unknown actions are reported, and the window stays open only while the
            // service runs.
            case "android.intent.action.MAIN":
            default:
                AppUtils.sendEvent("Error", TAG, "UNKNOWN_ACTION: " + action, null);
                if (!AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class)) {
                    checkServicePending = false;
                    finishOrDefer(interstitial != null);
                }
                break;
        }
    }

    // handles vertical scroll gestures
    private void attachGestures(View view, final boolean openMainOnTap) {
        // Scroll distance is the previous position minus the current one, so a positive distanceY
        // means the finger moved up. A move of more than 10 pixels up shows the buttons and more
        // than 10 down hides them; smaller moves are left unhandled. Every scroll updates
        // lastTouchTime.
        final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = (openMainOnTap ? new GestureDetector.SimpleOnGestureListener() {
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                lastTouchTime = SystemClock.elapsedRealtime();
                if (distanceY > 10)
                    showButtons();
                else if (distanceY < -10)
                    hideButtons();
                else
                    return false;
                return true;
            }

            public boolean onSingleTapUp(MotionEvent event) {
                // A tap opens the main screen only when at least 1000 ms have passed since the
                // last scroll or tap, so the end of a scroll is not taken as a tap.
                if (SystemClock.elapsedRealtime() - lastTouchTime >= 1000) {
                    // update the time of the last touch event
                    lastTouchTime = SystemClock.elapsedRealtime();

                    openMainActivity();
                }
                return true;
            }
        } : new GestureDetector.SimpleOnGestureListener() {
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                lastTouchTime = SystemClock.elapsedRealtime();
                if (distanceY > 10)
                    showButtons();
                else if (distanceY < -10)
                    hideButtons();
                else
                    return false;
                return true;
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(this, simpleOnGestureListener);
        // The listener returns true for every event so that the view receives the whole gesture
        // sequence the detector needs.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Used where the close may happen while an ad object exists. With useDelay set and the window
     * not resumed, the close waits in finishPending until the end of onResume; otherwise finish()
     * runs now.
     */
    private void finishOrDefer(boolean useDelay) {
        if (useDelay && app.statusActivityState < 5)
            finishPending = true;
        else
            finish();
    }

    /**
     * The real close, reached from finish() and from the ad's dismiss and failure callbacks.
     */
    private void finishActivity() {
        if (interstitial == null) {
            // real finish
            super.finish();
        } else {
            // finish after a short delay unless the interstitial is showing
            new Handler().postDelayed(new Runnable() {
                // After 500 ms the window closes only if no ad is on screen. If one is showing,
                // nothing closes here; its dismissal calls finishActivity again.
                public void run() {
                    if (app.statusActivityState == 0)
                        return;

                    if (interstitial == null || !interstitial.isShowing())
                        StatusActivity.super.finish();
                }
            }, 500);
        }
    }

    /**
     * status is a string resource id; the -1 that refreshStatus uses for unhandled states leaves
     * the text unchanged.
     */
    private void setMessage(int status) {
        if (status > 0)
            messageView.setText(status);
    }

    // keep the display on
    private void setKeepScreenOn(boolean keepOn) {
        // Without a window there is nothing to change.
        Window window = getWindow();
        if (window == null)
            return;
        if (keepOn)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Opens the main screen in its own task with the app's enter transition.
     */
    private void openMainActivity() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.transition_main_in, R.anim.transition_status);
    }

    private void showInterstitial() {
        // Requests each ad object only once: request() marks it as requested, and a shown or
        // showing ad, a screen that is off or a window that is not started also blocks it.
        if (interstitial != null && !interstitial.requested && !interstitial.isShowing() && !interstitial.wasShown && AppUtils.isScreenOn(this) && app.statusActivityState >= 3) {
            // indicate that we have tried to load the interstitial
            interstitial.request();

            // ask for fresh interstitial on load
            interstitial.load();
        }
    }

    // update ui elements
    private void refreshStatus() {
        // show the quality photo
        if (SopcastService.streamQuality >= 0) {
            // The graph is shown only for a non-negative quality. Quality 3 picks the drawable
            // named graph_3, and a missing drawable, reported as -1, keeps the previous image.
            graphView.setVisibility(View.VISIBLE);
            int resourceId = AppUtils.getIdByName("graph_" + SopcastService.streamQuality);
            if (resourceId != -1)
                graphView.setImageResource(resourceId);
        }

        // update the default message
        int status = -1;
        // Case 90 sets its message and then runs into default, which only clears keep-screen-on.
        // Any other unlisted state leaves the message unchanged.
        switch (SopcastService.streamStatus) {
            case 90:
                status = R.string.status_player_disconnected;
            default:
                setKeepScreenOn(false);
                break;
            case 0:
                status = R.string.status_connecting;
                setKeepScreenOn(true);
                graphView.setImageResource(R.drawable.graph_0);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 1:
                status = R.string.status_connected;
                setKeepScreenOn(true);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                status = R.string.status_buffering;
                setKeepScreenOn(true);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 4:
                status = R.string.status_streaming;
                setKeepScreenOn(true);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 20:
                // A forced stop, from the user or from a stream restart, leaves the previous
                // message instead of showing ended.
                if (!forcedStop)
                    status = R.string.status_ended;
                setKeepScreenOn(false);
                break;
            // Stopped (99) hides both the progress bar and the graph and resets the graph image.
            case 99:
                status = R.string.status_stopped;
                progressBar.setVisibility(View.INVISIBLE);
                setKeepScreenOn(false);
                graphView.setVisibility(View.INVISIBLE);
                graphView.setImageResource(R.drawable.graph_0);
                break;
        }

        // show stream name
        if (TextUtils.isEmpty(SopcastService.streamName)) {
            streamNameView.setVisibility(View.GONE);
        } else {
            streamNameView.setVisibility(View.VISIBLE);
            streamNameView.setText(SopcastService.streamName);
        }

        // show stream url
        if (makePrivate || TextUtils.isEmpty(SopcastService.streamUrl)) {
            streamUrlView.setVisibility(View.GONE);
        } else {
            streamUrlView.setVisibility(View.VISIBLE);
            streamUrlView.setText(SopcastService.streamUrl);
        }

        // While autoPlayPending is set, the restart message written by onResume stays on screen.
        if (!autoPlayPending)
            setMessage(status);
    }

    // slide in menu buttons
    private void showButtons() {
        // menuAnimating stops overlapping slides.
        if (menuAnimating || buttonsLayout.getVisibility() == View.VISIBLE)
            return;

        menuAnimating = true;
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.status_buttons_up);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                menuAnimating = false;
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
                // The buttons become visible as the slide starts, and focus moves to the stop
                // button so that D-pad keys land on the menu.
                buttonsLayout.setVisibility(View.VISIBLE);
                stopButton.requestFocus();
            }
        });
        buttonsLayout.startAnimation(anim);
    }

    // slide out menu buttons
    private void hideButtons() {
        // Does nothing while a slide runs or when the buttons are already hidden.
        if (menuAnimating || buttonsLayout.getVisibility() != View.VISIBLE)
            return;

        // In the background (state 1 or less) the buttons are hidden at once, without animation.
        if (app.statusActivityState <= 1) {
            buttonsLayout.setVisibility(View.INVISIBLE);
        } else {
            menuAnimating = true;
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.status_buttons_down);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    buttonsLayout.setVisibility(View.INVISIBLE);
                    menuAnimating = false;
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationStart(Animation arg0) {
                }
            });
            buttonsLayout.startAnimation(anim);
        }
    }

    /**
     * Listeners added here run in onDestroy.
     */
    final void addListener(Callback listener) {
        listeners.add(listener);
    }

    /**
     * Any key cancels a pending player restart before normal dispatch; touch, back, key-up,
     * new-intent and pause paths clear it the same way.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // cancel a pending player restart
        if (autoPlayPending) {
            handler.removeCallbacks(restartPlayerRunnable);
            autoPlayPending = false;
            refreshStatus();
        }

        return super.dispatchKeyEvent(event);
    }

    public void finish() {
        // The gates below run in order: pending service check, ad already showing, ad shown now,
        // then the real close.
        finishPending = false;

        // delay finish if check is pending
        if (checkServicePending) {
            // verify if service is running after a delay
            (new Handler()).postDelayed(checkServiceRunnable, 1000);
            // While the service check is pending, finishing is retried one second later through
            // checkServiceRunnable, which clears the flag and closes only if the service is gone.
            return;
        }

        // already shown
        if (interstitialConsumed && interstitial != null && interstitial.isShowing())
            return;

        // check the screen status (might be dreaming)
        boolean isScreenOn = AppUtils.isScreenOn(this);

        // keep a minimum interval after the last interstitial to avoid overlapping ads
        boolean minIntervalPassed = System.currentTimeMillis() - RetryPolicy.lastShownTime > AppUtils.getPreferencesForKey("prefInterstitialStatusMinInterval").getLong("prefInterstitialStatusMinInterval", 4000L);

        // An ad is tried only once per stream. It needs an ad object that has not been shown, the
        // screen on, the minimum interval since the last ad (4000 ms by default, so an ad shown
        // 2500 ms ago blocks it), and a resumed window.
        if (!interstitialConsumed && interstitial != null && !interstitial.wasShown && isScreenOn && minIntervalPassed && app.statusActivityState >= 5) {
            // An unloaded object is replaced with a fresh placement-4 request, which may not have
            // finished loading by the next check.
            if (!interstitial.isLoaded()) {
                interstitial.destroy();
                interstitial = new RetryPolicy(activity, 4, false);
                interstitial.load();
            }

            // The ad is shown when it is loaded, or when its network is 4 and the device is
            // online.
            if (interstitial.isLoaded() || (interstitial.getNetwork() == 4 && AppUtils.isNetworkConnected(this))) {
                // set the flag before any interstitial calls, to avoid recursion
                interstitialConsumed = true;

                try {
                    // Both dismissal and failure close through finishActivity, which waits 500 ms
                    // and checks that no ad is showing.
                    interstitial.listener = new RetryPolicy.Listener() {
                        public void onDismissed() {
                            if (app.statusActivityState != 0)
                                finishActivity();
                        }

                        public void onFailed(String message) {
                            String errorText = String.format(Locale.US, "error:%s", message);
                            if (interstitial != null) {
                                errorText = String.format(Locale.US, "%s, requested:%b, loaded:%b, wasShown:%b, statusActivity:%d", errorText, interstitial.requested, interstitial.isLoaded(), interstitial.wasShown, app.statusActivityState);
                            }
                            AppUtils.sendEvent(TAG, "Interstitial show error", errorText, null);

                            if (app.statusActivityState != 0)
                                finishActivity();
                        }
                    };

                    interstitial.show();
                } catch (Exception e) {
                    // If showing throws, the window closes at once without the usual delay.
                    if (app.statusActivityState != 0)
                        super.finish();
                }

                // Closing is left to the listener callbacks.
                return;
            }
        }

        // The skip report records each gate; the value labelled delayed is minIntervalPassed.
        String errorText = String.format(Locale.US, "init:%b", interstitial != null);
        if (interstitial != null) {
            errorText = String.format(Locale.US, "%s, requested:%b, loaded:%b, wasShown:%b, screenOn:%b, statusActivity:%d, delayed:%b, consumed:%b", errorText, interstitial.requested, interstitial.isLoaded(), interstitial.wasShown, isScreenOn, app.statusActivityState, minIntervalPassed, interstitialConsumed);
        }
        AppUtils.sendEvent(TAG, "Interstitial skipped", errorText, null);

        // no interstitial, real finish
        if (app.statusActivityState != 0)
            finishActivity();
    }

    /**
     * There are three outcomes: with no service the window closes; with the stop-on-back
     * preference the stream stops and the window closes; otherwise the task moves to the
     * background and the stream keeps running.
     */
    public void onBackPressed() {
        if (autoPlayPending) {
            handler.removeCallbacks(restartPlayerRunnable);
            autoPlayPending = false;
            refreshStatus();
        }

        // check if the service is still running
        if (!AppUtils.isServiceRunning((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), SopcastService.class)) {
            if (interstitial != null) {
                // increase the threshold if the ad was not shown
                if (!interstitial.wasShown && interstitial.getNetwork() == 7) {
                    // Adds 10 to the per-placement counter prefFANFailed_<placement> when a
                    // network-7 ad was not shown; for example 20 becomes 30.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("prefFANFailed_" + interstitial.placement, prefs.getInt("prefFANFailed_" + interstitial.placement, 0) + 10);
                    editor.apply();
                }

                AppUtils.sendEvent("Error", TAG, "Status window manually closed. (ad was shown:" + interstitial.wasShown + " network:" + interstitial.getNetwork() + ")", null);
            }

            // A window restored from saved state has finishOnBack false and uses the default back
            // handling.
            if (finishOnBack)
                finish();
            else
                super.onBackPressed();
        } else if (prefs.getBoolean("prefStopOnBack", getResources().getBoolean(R.bool.prefStopOnBackDefault))) {
            stopServer();

            if (finishOnBack)
                finish();
            else
                super.onBackPressed();
        } else {
            // Reports a running service whose binder says stopped (99).
            if (serviceBinder != null && serviceBinder.getStatus() == 99)
                AppUtils.sendEvent("Error", TAG, "Service is running and status is stopped", null);

            Toast.makeText(this, R.string.moved_to_back, Toast.LENGTH_SHORT).show();
            // The task goes to the background with the window and service intact.
            moveTaskToBack(true);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order matters: app and prefs are assigned first because later steps read them. Window
     * features and flags are set before setContentView, views are found before any refresh, the
     * receiver is registered and the service bound before handleIntent, and the intent runs last.
     */
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        app = (SopToHttpApplication) getApplication();

        // load shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // get the display mode
        int displayMode = 1;
        // The display mode preference is a string; an unparsable value keeps 1, which means sensor
        // landscape.
        try {
            displayMode = Integer.parseInt(prefs.getString("prefDisplayMode", getResources().getString(R.string.prefDisplayModeDefault)));
        } catch (Exception ignored) {
        }

        // set app orientation
        switch (displayMode) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }

        // check the type of ip address
        useNetworkIp = prefs.getBoolean("prefUseNetworkIp", getResources().getBoolean(R.bool.prefUseNetworkIpDefault));

        // analytics
        AppUtils.setScreenName(TAG);

        startTime = SystemClock.elapsedRealtime();

        AppUtils.setScreenName(TAG);

        requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);

        AppUtils.applyOverscan(this);

        // indicate that the activity has been started
        app.statusActivityState = 1;
        // Marks the window as created and resets playerStarted, so a restart in onResume needs a
        // new player launch first.
        app.playerStarted = false;

        // safety stop
        safetyStop = prefs.getBoolean("prefSafetyStop", getResources().getBoolean(R.bool.prefSafetyStopDefault));
        // countToStopMillis is set only when the window timer is on and the service timer is off;
        // otherwise it stays -1, no local timer is started, and the countdown relies on the
        // service's check time.
        if (safetyStop) {
            safetyStopStatus = prefs.getBoolean("prefSafetyStopStatus", getResources().getBoolean(R.bool.prefSafetyStopStatusDefault));

            safetyStopService = prefs.getBoolean("prefSafetyStopService", getResources().getBoolean(R.bool.prefSafetyStopServiceDefault));

            if (safetyStop && safetyStopStatus && !safetyStopService)
                countToStopMillis = AppUtils.getSafetyStopDelay(this);
        }

        // preference for unusual connectivity
        alertUncommonConnectivity = prefs.getBoolean("prefAlertUncommonConnectivity", getResources().getBoolean(R.bool.prefAlertUncommonConnectivityDefault));

        // let touches outside the small window pass through
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // Touches outside the window pass to what lies behind it, the window reports them as
        // ACTION_OUTSIDE, and the status bar stays visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // position the window
        getWindow().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        // A wrap-content window at the bottom-right corner keeps the status display small.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        // set the view
        setContentView(R.layout.status_activity);

        // get views
        messageView = (TextView) findViewById(R.id.status_activity_message);
        graphView = (ImageView) findViewById(R.id.status_activity_graph);
        streamUrlView = (TextView) findViewById(R.id.status_activity_stream);
        streamNameView = (TextView) findViewById(R.id.status_activity_name);
        localUrlView = (TextView) findViewById(R.id.status_activity_local_url);
        memoryView = (TextView) findViewById(R.id.status_activity_memory);
        trafficView = (TextView) findViewById(R.id.status_activity_traffic);
        countToStopView = (TextView) findViewById(R.id.status_activity_count_to_stop);
        speedView = (TextView) findViewById(R.id.status_activity_speed);
        bitrateView = (TextView) findViewById(R.id.status_activity_bitrate);
        playButton = (Button) findViewById(R.id.status_play);
        stopButton = (Button) findViewById(R.id.status_stop);
        saveButton = (Button) findViewById(R.id.status_save);
        playWithButton = (Button) findViewById(R.id.status_play_with);
        progressBar = (ProgressBar) findViewById(R.id.status_activity_working);

        // The buttons layout is shown and hidden by slide animations and key or gesture handlers.
        buttonsLayout = (LinearLayout) findViewById(R.id.status_buttons);

        // check if the current version is pro
        versionPro = AppUtils.getPreferencesForKey("prefVersionPro").getBoolean("prefVersionPro", false);

        // check if the app should request interstitial ads
        interstitialStatusEnabled = AppUtils.getPreferencesForKey("prefInterstitialStatusEnabled").getBoolean("prefInterstitialStatusEnabled", true);

        // assign button callbacks
        playButton.setOnClickListener(new View.OnClickListener() {
            // Each button calls the same method as the matching key or intent action.
            public void onClick(View v) {
                play();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopServer();
            }
        });

        playWithButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playWith();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.saveStream(activity);
            }
        });

        // apply gestures to the whole window, where a tap opens the main screen
        attachGestures(findViewById(R.id.status_window), true);

        // apply gestures to main view
        attachGestures(findViewById(R.id.status_main), false);

        // Registered before handleIntent so that events from a service started during this call
        // reach the window.
        IntentFilter intentFilter = new IntentFilter("com.devaward.soptohttp.action.EVENT");
        registerReceiver(eventReceiver, intentFilter);

        // TV Streams Pro from the intent that opens the window
        tvStreamsPro = AppUtils.isPackageInstalled(activity, "com.devaward.tvstreams") && getIntent().getBooleanExtra("version_pro", false);

        // preload interstitial ad on create
        if (!AppUtils.getPreferencesForKey("prefLowEcpmCountry").getBoolean("prefLowEcpmCountry", false)
            && AppUtils.getPreferencesForKey("prefInterstitialStatusInitOnCreate").getBoolean("prefInterstitialStatusInitOnCreate", true))
            loadInterstitial(1);

        // bind the service first
        if (AppUtils.isServiceRunning((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), SopcastService.class))
            bindService(new Intent(activity, SopcastService.class).putExtra("activity_id", 2), serviceConnection, 0);

        // verify if the app has been initialized
        boolean isInitialized = prefs.getBoolean("isInitialized", false);
        // On first run the client installer runs first, and the launch intent is handled in its
        // callback if the window still exists. When prefShowStatusUpdateDialogVer is above 59, the
        // update dialog is shown instead and the intent is not handled here. Binding is
        // asynchronous, so handleIntent may still find serviceBinder null.
        if (!isInitialized) {
            // install the sopcast client
            SopClientInstaller installer = new SopClientInstaller();
            installer.callback = new SopClientInstaller.InitCallback() {
                public void onInitialized() {
                    if (app.statusActivityState == 0)
                        return;
                    handleIntent(getIntent());
                }
            };
            installer.execute(activity);
        } else {
            // check for updates
            if (AppUtils.getPreferencesForKey("prefShowStatusUpdateDialogVer").getInt("prefShowStatusUpdateDialogVer", 0) > 59) {
                // call the dialog
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null)
                    ft.remove(prev);
                ft.addToBackStack(null);

                // Create and show the dialog.
                UpdateDialogFragment newFragment = new UpdateDialogFragment();
                newFragment.show(ft, "dialog");
            } else
                handleIntent(getIntent());
        }
    }

    /**
     * Cleanup runs in order: timers and handler work are cancelled, ad metrics are reported and
     * the ad destroyed, the receiver is unregistered, the binder is detached and unbound, and
     * listeners run. State 0 is set only after super.onDestroy, and the process is killed last
     * when the main screen is gone and no service runs.
     */
    protected void onDestroy() {
        // stop timer
        stopTimerStart = 0;

        // remove callbacks
        handler.removeCallbacksAndMessages(null);

        // report interstitial metrics
        if (interstitial != null) {
            // Both events carry the service, screen and ad flags; the second measures time from
            // the ad request.
            String errorText = String.format(Locale.US, "serviceRunning=%b, screenOn=%b, network=%d, isRequested=%b, isLoaded=%b, isShown=%b, wasShown=%b", AppUtils.isServiceRunning((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), SopcastService.class), AppUtils.isScreenOn(this), interstitial.getNetwork(), interstitial.requested, interstitial.isLoaded(), interstitial.isShowing(), interstitial.wasShown);
            AppUtils.sendEvent("Interstitial", "StatusActivity-activity timer", errorText, SystemClock.elapsedRealtime() - startTime);
            if (interstitial.requested)
                AppUtils.sendEvent("Interstitial", "StatusActivity-ad request timer", errorText, SystemClock.elapsedRealtime() - interstitial.requestTime);

            // destroy interstitial
            interstitial.destroy();
            interstitial = null;
        }

        // unregister broadcast receiver
        try {
            // A failure to unregister is reported and does not stop the cleanup.
            unregisterReceiver(eventReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.sendEvent("Error", TAG, AppUtils.getStackTraceString(e), null);
        }

        // release service binder
        if (serviceBinder != null) {
            // Takes the ad reference back from the service before releasing the binder.
            serviceBinder.setInterstitial(null);

            // release the active reference
            serviceBinder = null;
        }

        // release service
        try {
            // Unbinding a connection that was never bound throws, which is caught here.
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // execute listeners
        for (Callback listener : listeners)
            listener.onResult();

        // release listeners
        listeners.clear();

        super.onDestroy();

        // indicate that we no longer exist
        app.statusActivityState = 0;

        // kill the process if the app is closed and the service is not running
        if (app.mainActivityState == 0 && !AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class)) {
            // Runs only when both windows are gone and the service has stopped.
            ProcessKiller killer = new ProcessKiller();
            killer.context = activity;
            killer.execute();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are handled only while resumed, and every branch still falls through to
        // super.onKeyDown, so no key is consumed here.
        if (app.statusActivityState < 5)
            return super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                openMainActivity();
                break;
            // Power, clear, delete and media stop or eject keys stop a running stream at once.
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CLEAR:
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
            case KeyEvent.KEYCODE_MEDIA_EJECT:
            case KeyEvent.KEYCODE_TV_POWER:
            case KeyEvent.KEYCODE_STB_POWER:
                // stop the stream immediately
                if (AppUtils.isServiceRunning((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), SopcastService.class))
                    stopServer();
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // check stream status
                if (SopcastService.streamStatus == 2 || SopcastService.streamStatus == 4)
                    play();
                break;
            // GUIDE saves the stream while it is neither connecting (0) nor stopped (99).
            case KeyEvent.KEYCODE_GUIDE:
                // check stream status
                if (SopcastService.streamStatus != 0 && SopcastService.streamStatus != 99)
                    AppUtils.saveStream(this);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                showButtons();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // do not intercept the key unless focus is on stop button
                if (stopButton.isFocused())
                    hideButtons();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * On key-up, MENU toggles the buttons and is consumed. The listed raw codes start the player
     * like the play keys, while buffering or streaming.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // cancel a pending player restart
        if (autoPlayPending) {
            handler.removeCallbacks(restartPlayerRunnable);
            autoPlayPending = false;
            refreshStatus();
        }

        if (app.statusActivityState < 5)
            return super.onKeyUp(keyCode, event);

        // check stream status
        switch (keyCode) {
            case 238:
            case 239:
            case 240:
            case 241:
                if (SopcastService.streamStatus == 2 || SopcastService.streamStatus == 4)
                    play();
                break;
            case KeyEvent.KEYCODE_MENU:
                if (buttonsLayout.getVisibility() == View.VISIBLE)
                    hideButtons();
                else
                    showButtons();
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * A sop VIEW intent arms checkServicePending, so a close waits for the service check, and
     * clears interstitialConsumed so the new stream may show an ad.
     */
    protected void onNewIntent(Intent intent) {
        // cancel a pending player restart
        if (autoPlayPending) {
            handler.removeCallbacks(restartPlayerRunnable);
            autoPlayPending = false;
            refreshStatus();
        }

        // Recorded before handling, for the SHOW_MAIN branch.
        lastAppState = app.statusActivityState;

        String action = intent.getAction();
        String scheme = intent.getScheme();
        if (action != null && action.equals("android.intent.action.VIEW") && scheme != null && "sop".equals(scheme)) {
            // the service check is active when a new stream arrives
            checkServicePending = true;

            // reset
            interstitialConsumed = false;
        }

        // While not resumed, the intent is stored and handled in onResume; only the latest one is
        // kept.
        if (app.statusActivityState >= 5)
            handleIntent(intent);
        else
            pendingIntent = intent;
    }

    /**
     * The safety timer runs only while resumed. Clearing stopTimerStart hides the local countdown,
     * and onResume starts the full delay again.
     */
    protected void onPause() {
        // stop timer
        stopTimerStart = 0;

        super.onPause();

        // cancel a pending player restart
        if (autoPlayPending) {
            handler.removeCallbacks(restartPlayerRunnable);
            autoPlayPending = false;
            refreshStatus();
        }

        // stop the counter
        handler.removeCallbacks(stopCounterRunnable);

        for (Callback listener : listeners) {
        }

        // indicate that the activity was paused
        app.statusActivityState = 3;
    }

    /**
     * Tries to request the ad as soon as the window exists. A window recreated from saved state
     * closes when no service is running.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // request the interstitial
        showInterstitial();

        // the activity was recreated and no service is running
        if (savedInstanceState != null && savedInstanceState.getBoolean("is_recreated", false) && !AppUtils.isServiceRunning((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), SopcastService.class))
            finishOrDefer(interstitial != null);
    }

    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * A restored window hands back presses to the default handling; onSaveInstanceState sets the
     * flag back to true.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // allow onBackPressed() to call super() if this is a recreated activity
        finishOnBack = false;
    }

    /**
     * State 5 is set first because the restart, menu and timer logic below, as well as
     * handleIntent, check for a resumed window.
     */
    protected void onResume() {
        super.onResume();

        // indicate that the activity is in foreground
        app.statusActivityState = 5;

        // restart
        if (prefs.getBoolean("prefRestartPlayer", getResources().getBoolean(R.bool.prefRestartPlayerDefault)) && app.playerStarted && autoPlayPending && SopcastService.streamStatus == 4) {
            // get delay
            int delay = -1;
            // The delay is read in seconds, from the preference over the resource default. Only 1
            // to 9 schedule a restart, so 3 posts it after 3000 ms, while -1 or 10 and more
            // schedule nothing.
            try {
                delay = Integer.parseInt(getResources().getString(R.string.prefRestartPlayerDelayDefault));
            } catch (Exception ignored) {
            }
            try {
                delay = Integer.parseInt(prefs.getString("prefRestartPlayerDelay", getResources().getString(R.string.prefRestartPlayerDelayDefault)));
            } catch (Exception ignored) {
            }

            if (delay < 10 && delay > 0) {
                setMessage(R.string.status_restart_player);

                // start the player
                handler.postDelayed(restartPlayerRunnable, delay * 1000);
            }
        } else if (prefs.getBoolean("prefStatusMenu", getResources().getBoolean(R.bool.prefStatusMenuDefault)) && buttonsLayout.getVisibility() == View.INVISIBLE)
            handler.postDelayed(new Runnable() {
                // The menu slides in after 500 ms if the window is still resumed by then.
                public void run() {
                    if (app.statusActivityState >= 5)
                        showButtons();
                }
            }, 500);

        // resume the stop timer
        if (safetyStop && countToStopMillis > 0 && AppUtils.isServiceRunning((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), SopcastService.class) && serviceBinder != null) {
            // The safety timer restarts with its full delay only while the bound service is
            // buffering or streaming.
            int status = serviceBinder.getStatus();
            if (status == 2 || status == 4) {
                handler.postDelayed(stopCounterRunnable, countToStopMillis);
                stopTimerStart = SystemClock.elapsedRealtime();
            }
        }

        // Cleared after the restart check, so the next resume needs a new player launch to restart
        // again.
        app.playerStarted = false;

        // Handles an intent stored by onNewIntent while the window was not resumed.
        if (pendingIntent != null) {
            handleIntent(pendingIntent);
            pendingIntent = null;
        }

        refreshStatus();

        for (Callback listener : listeners) {
        }

        // process defer finish
        if (finishPending)
            finish();
    }

    protected void onSaveInstanceState(Bundle outState) {
        // indicate that we re-created the activity
        finishOnBack = true;
        // onPostCreate reads this flag after a recreation to close the window when no service
        // runs.
        outState.putBoolean("is_recreated", true);

        super.onSaveInstanceState(outState);
    }

    /**
     * Marks the window as started, refreshes it, and starts the update loop only if traffic,
     * memory or counter display is on.
     */
    protected void onStart() {
        AppUtils.setScreenName(TAG);

        super.onStart();
        app.statusActivityState = 3;

        refreshStatus();

        // start the monitoring task
        if (showTraffic || showMemory || showCounter)
            handler.post(statusUpdateRunnable);
    }

    /**
     * State 1 makes the update loop, the listeners and the animated hide treat the window as
     * background; the menu is hidden unless the status-menu preference keeps it.
     */
    protected void onStop() {
        super.onStop();

        // indicate that we are now in background
        app.statusActivityState = 1;

        // stop task
        handler.removeCallbacks(statusUpdateRunnable);

        // hide buttons
        if (!prefs.getBoolean("prefStatusMenu", getResources().getBoolean(R.bool.prefStatusMenuDefault)))
            hideButtons();
    }

    /**
     * Cancels a pending restart and returns false, so the touch is not reported as handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // cancel a pending player restart
        if (autoPlayPending) {
            handler.removeCallbacks(restartPlayerRunnable);
            autoPlayPending = false;
            refreshStatus();
        }

        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
        }

        return false;
    }

    public void onUserInteraction() {
        super.onUserInteraction();

        // cancel a pending player restart
        if (autoPlayPending) {
            handler.removeCallbacks(restartPlayerRunnable);
            autoPlayPending = false;
            refreshStatus();
        }
    }

    // starts the stream in external player
    public void play() {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // check for preference to use network ip
        String ipAddress = "127.0.0.1";
        if (useNetworkIp)
            ipAddress = AppUtils.getLocalIpAddress();

        // set data type and uri
        Uri contentUri = Uri.parse("http://" + ipAddress + ":" + SopcastService.localPort);
        intent.setDataAndType(contentUri, "video/*");

        // load the preferred player
        boolean playerLaunched = false;

        // Player order: the preferred package unless the caller forced its own; then the caller's
        // package with its extras; then the preferred package when forced; then any matching
        // player.
        String pkgName = prefs.getString("prefVideoPlayerPackage", null);

        // force preferred player
        if (!forcedPlayer && !TextUtils.isEmpty(pkgName)) {
            // resolveActivity checks that the package has an activity for this URI and type before
            // it is chosen.
            intent.setPackage(pkgName);
            if (intent.resolveActivity(getPackageManager()) != null)
                playerLaunched = true;
        }

        // force player to be used
        if (!playerLaunched && !TextUtils.isEmpty(videoPlayerPackage)) {
            intent.setPackage(videoPlayerPackage);
            if (intent.resolveActivity(getPackageManager()) != null) {
                // add player extras
                if (videoPlayerExtras != null)
                    intent.putExtras(videoPlayerExtras);

                playerLaunched = true;
            }
        }

        // reuse preferred video player
        if (!playerLaunched && forcedPlayer && !TextUtils.isEmpty(pkgName)) {
            intent.setPackage(pkgName);
            if (intent.resolveActivity(getPackageManager()) != null)
                playerLaunched = true;
        }

        // use default player
        if (!playerLaunched) {
            // Clears a package set by an earlier step so any video player may match.
            intent.setPackage(null);
            if (intent.resolveActivity(getPackageManager()) != null)
                playerLaunched = true;
        }

        // start the intent
        if (playerLaunched) {
            // The stream name, if any, goes along as the title extra, and playerStarted enables
            // the automatic restart in onResume.
            if (!TextUtils.isEmpty(SopcastService.streamName))
                intent.putExtra("title", SopcastService.streamName);

            startActivity(intent);

            // remember that a player was started
            app.playerStarted = true;
        } else
            Toast.makeText(activity, R.string.no_player, Toast.LENGTH_LONG).show();
    }

    // show the chooser to let the user pick the player
    public void playWith() {
        // Uses the same URL as play, but lets the user choose every time, with no preferred
        // package and without the caller's extras.
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // check for preference to use network ip
        String ipAddress = "127.0.0.1";
        if (useNetworkIp)
            ipAddress = AppUtils.getLocalIpAddress();

        // set data type and uri
        Uri contentUri = Uri.parse("http://" + ipAddress + ":" + SopcastService.localPort);
        intent.setDataAndType(contentUri, "video/*");

        if (!TextUtils.isEmpty(SopcastService.streamName))
            intent.putExtra("title", SopcastService.streamName);

        // start the intent
        Intent chooser = Intent.createChooser(intent, getString(R.string.play_with));
        // The chooser is started only when something can handle it; otherwise a no-player toast is
        // shown.
        if (chooser.resolveActivity(getPackageManager()) != null) {
            startActivity(chooser);

            // remember that a player was started
            app.playerStarted = true;
        } else
            Toast.makeText(activity, R.string.no_player, Toast.LENGTH_LONG).show();
    }

    /**
     * Delegates directly to the platform recreate.
     */
    public void recreate() {
        super.recreate();
    }

    // stops the stream and stops the service
    public void stopServer() {
        // These flags are set before stopping so the end is shown as a forced stop, no pending
        // check keeps the window open, and no player restart happens.
        forcedStop = true;
        checkServicePending = false;
        app.playerStarted = false;

        if (AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class)) {
            // send stop notification
            Intent intent = new Intent("com.devaward.soptohttp.action.EVENT");
            // Status 80 goes out with the stream URL and, when a traffic sample exists, fields of
            // that sample plus the milliseconds since it was taken.
            intent.putExtra("com.devaward.soptohttp.EXTRA_STATUS", 80);
            intent.putExtra("com.devaward.soptohttp.EXTRA_STREAM_URL", SopcastService.streamUrl);
            if (streamInfo != null) {
                intent.putExtra("com.devaward.soptohttp.EXTRA_BITRATE_AVERAGE", streamInfo.prevTxBytes);
                intent.putExtra("com.devaward.soptohttp.EXTRA_BITRATE_MAX", streamInfo.prevRxBytes);
                intent.putExtra("com.devaward.soptohttp.EXTRA_BITRATE_PERIOD", System.currentTimeMillis() - streamInfo.timestamp);
            }
            sendBroadcast(intent);

            // The binder stops the stream directly; without a binder the STOP action is sent to
            // the service instead.
            if (serviceBinder != null)
                serviceBinder.stop();
            else {
                // stop the stream and the service
                Intent stopIntent = new Intent(this, SopcastService.class);
                stopIntent.setAction("com.devaward.soptohttp.action.STOP");
                startService(stopIntent);
            }
            // The static flag tells the service the stop was forced.
            SopcastService.forcedStop = true;
        } else {
            // kill any app residuals
            ProcessKiller killer = new ProcessKiller();
            // With no service running, ProcessKiller runs in this window's context.
            killer.context = activity;
            killer.execute();
        }
    }
}
