/*
 * Runs the main screen, where the user types a channel id or a full stream address, picks a server
 * prefix, and hands playback to StatusActivity, which works with SopcastService. Status broadcasts
 * from the service reach statusReceiver, which calls updateStatus, updateGraph and
 * updatePlayButtons to redraw the layouts, buttons and message text. The shared app.mainActivityState
 * holds the lifecycle stage: 0 destroyed, 1 created or stopped, 3 started or paused, 5 resumed.
 * Timers, the receiver and ad callbacks check it before they touch views or act. When the user is
 * idle, a safety-stop task and a ten-second blinking countdown can stop the stream, and any touch
 * or key cancels the countdown. Banner and interstitial ads are loaded, paused, resumed and torn
 * down along the same lifecycle.
 */
package com.talritra.soptohttp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AdService;
import com.appbrain.AppBrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {
    @SuppressWarnings("unused")
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Application object whose mainActivityState every lifecycle callback here writes; the timers,
     * receiver and ad callbacks read it to decide whether they may still act.
     */
    private SopToHttpApplication app;
    private TextView messageView;
    private TextView streamView;
    private RadioButton server4Radio;
    private Animation blinkAnimation;
    private Button playButton;
    private Button playWithButton;
    private Button startButton;
    private Button showStatusButton;
    private LinearLayout streamingLayout;
    private LinearLayout stoppedLayout;
    private AutoCompleteTextView channelInput;
    private RadioGroup serverGroup;
    private RadioButton server1Radio;
    private RadioButton server2Radio;
    private RadioButton server3Radio;
    Context context;
    SharedPreferences prefs;
    /**
     * Created in onCreate only when banners are enabled and the pro flag is off; while it is null,
     * every piece of banner work in this class is skipped, and onDestroy sets it back to null
     * after tearing down its views.
     */
    private BannerAdManager banner = null;
    private RetryPolicy interstitial = null;
    /**
     * Set in onServiceConnected and cleared on disconnect or destroy; the safety-stop timer and
     * the countdown's scheduleCheck call only run while it is non-null.
     */
    private SopcastService.LocalBinder serviceBinder = null;

    /**
     * String resource shown in messageView when no countdown runs; updateStatus sets it per stream
     * status and stopStopCounter restores it after a countdown, and values at or below zero are
     * never displayed.
     */
    private int statusTextId = -1;
    /**
     * Set when the user stops the stream; while true, updateStatus keeps the previous message
     * instead of showing timeout, ended or offline text. Every status broadcast overwrites it from
     * its forced-stop extra.
     */
    private boolean forcedStop = false;
    /**
     * Safety-stop switches filled by loadPreferences; the idle stop on this screen is armed only
     * when safetyStop and safetyStopMain are both true.
     */
    private boolean safetyStop = false;
    private boolean safetyStopService = false;
    private boolean safetyStopMain = false;
    /**
     * Chooses between a numeric keypad and a text keyboard in updateInputType.
     */
    private boolean alphaInput = false;
    /**
     * Last radio id reported by the server group, used to restore the choice when digits are typed
     * again.
     */
    private int checkedServerId = -1;
    /**
     * Passed directly as the postDelayed delay when stopCounterTask is armed; stays -1 unless
     * loadPreferences fills it, and every arming site requires it to be above zero.
     */
    private int safetyStopMillis = -1;

    /**
     * Main-thread handler carrying stopCounterTask; removeCallbacksAndMessages on it in
     * startServer and onDestroy drops any pending safety stop.
     */
    private final Handler handler = new Handler();
    /**
     * True from startStopCounter until stopStopCounter; it prevents a second countdown from
     * starting and keeps onResume from overwriting the countdown text.
     */
    private boolean stopCounterRunning = false;

    /**
     * Separate from handler so onStop can clear banner reload timing without touching the
     * safety-stop task.
     */
    private final Handler adHandler = new Handler();

    // Reloads the banner once enough time has passed since the last load
    private final Runnable adTask = new Runnable() {
        @Override
        public void run() {
            // Requires the activity to be at least started (mainActivityState 3 or more), at least 15
            // seconds since the last banner load, and a network; otherwise the run does nothing
            // and is not posted again.
            if (banner != null && app.mainActivityState >= 3
                    && SystemClock.elapsedRealtime() - banner.lastLoadTime >= 15000L && AppUtils.isNetworkConnected(context)) {
                banner.reset();
                banner.loadCurrent();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the safety-stop fields and input type are ready for
        // everything that runs during creation.
        loadPreferences();

        context = this;
        app = (SopToHttpApplication) getApplication();
        super.onCreate(savedInstanceState);
        // Start time used in onDestroy to log how long this activity lived.
        createdAt = SystemClock.elapsedRealtime();

        requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);

        AppUtils.applyOverscan(this);

        AppUtils.setScreenName(TAG);

        // Marks the activity as created but not started; callbacks that compare mainActivityState with
        // 3 or 5 stay idle until onStart and onResume raise it.
        app.mainActivityState = 1;
        app.playerStarted = false;

        // Fades messageView fully out and back in every 70 ms; it runs together with the red
        // countdown text and stopStopCounter cancels it.
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(70);
        blinkAnimation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the text fades back in
        blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely

        statusTextId = R.string.status_stopped;

        // Width in dp decides both the orientation mode and which optional buttons appear.
        float screenWidth = AppUtils.pxToDp(getResources().getDisplayMetrics().widthPixels);
        int displayMode = 1;
        // Screens narrower than 320 dp ignore the preference and stay in landscape (mode 1), and a
        // stored value that fails to parse also falls back to 1. Example: a stored "2" on a 360 dp
        // screen gives sensor portrait, and "0" allows any sensor orientation.
        if (screenWidth >= 320) {
            try {
                displayMode = Integer.parseInt(prefs.getString("prefDisplayMode", getResources().getString(R.string.prefDisplayModeDefault)));
            } catch (Exception e) {
                displayMode = 1;
            }
        }
        switch (displayMode) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }

        setContentView(R.layout.main_activity);

        messageView = (TextView) findViewById(R.id.message);
        streamView = (TextView) findViewById(R.id.stream);

        channelInput = (AutoCompleteTextView) findViewById(R.id.channel_id);

        startButton = (Button) findViewById(R.id.buttonStart);
        playButton = (Button) findViewById(R.id.buttonPlay);
        playWithButton = (Button) findViewById(R.id.buttonPlayWith);
        showStatusButton = (Button) findViewById(R.id.show_status);

        serverGroup = (RadioGroup) findViewById(R.id.servers);
        server1Radio = (RadioButton) findViewById(R.id.server_1);
        server2Radio = (RadioButton) findViewById(R.id.server_2);
        server3Radio = (RadioButton) findViewById(R.id.server_3);
        server4Radio = (RadioButton) findViewById(R.id.server_4);

        // Above 500 dp both the Play and Show status buttons appear; from 401 to 500 dp only Show
        // status appears; narrower screens keep the layout's defaults.
        if (screenWidth > 500) {
            playButton.setVisibility(View.VISIBLE);
            showStatusButton.setVisibility(View.VISIBLE);
        } else if (screenWidth > 400) {
            showStatusButton.setVisibility(View.VISIBLE);
        }

        streamingLayout = (LinearLayout) findViewById(R.id.layoutStreaming);
        stoppedLayout = (LinearLayout) findViewById(R.id.layoutStopped);

        updateInputType();
        loadAutoComplete();

        // The pro flag switches off both ad types, whatever the separate ad switches say.
        boolean proEnabled = AppUtils.getPreferencesForKey("prefVersionPro").getBoolean("prefVersionPro", false);
        boolean bannerEnabled = !proEnabled && AppUtils.getPreferencesForKey("prefBannerEnabled").getBoolean("prefBannerEnabled", true);
        boolean interstitialEnabled = !proEnabled && AppUtils.getPreferencesForKey("prefInterstitialMainEnabled").getBoolean("prefInterstitialMainEnabled", true);
        if (interstitial == null && interstitialEnabled) {
            interstitial = new RetryPolicy(this, 2, false);
        }

        if (banner == null && bannerEnabled) {
            RelativeLayout adView = (RelativeLayout)findViewById(R.id.adView);
            adView.setVisibility(View.VISIBLE);
            banner = new BannerAdManager(this, adView);
        }

        if (!prefs.getBoolean("prefDontShowNotSupportedDialog", false)) {
            // The warning is shown only when an x86 or MIPS ABI is listed and no ARM ABI is
            // listed; a device that reports both x86 and ARM gets no dialog.
            boolean unsupportedAbi = (Build.CPU_ABI.startsWith("x86") || Build.CPU_ABI2.startsWith("x86") || Build.CPU_ABI.startsWith("mips") || Build.CPU_ABI2.startsWith("mips"));
            unsupportedAbi = unsupportedAbi && !(Build.CPU_ABI.startsWith("arm") || Build.CPU_ABI2.startsWith("arm"));
            if (unsupportedAbi) {
                // When a second ABI is set, both are shown in the message, joined by a slash.
                String cpuString = Build.CPU_ABI;
                if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
                    cpuString = Build.CPU_ABI + "/" + Build.CPU_ABI2;
                }
                new AlertDialog.Builder(context)
                        .setMessage(String.format(getString(R.string.not_supported_message), cpuString))
                        .setTitle(R.string.not_supported_title)
                        .setCancelable(true)
                        .setNeutralButton(android.R.string.cancel, null)
                        .setNegativeButton(getString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Don't show again stores the flag checked above, so later
                                // launches skip the dialog; Cancel leaves it unset.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("prefDontShowNotSupportedDialog", true);
                                editor.apply();
                            }
                        })
                        .show();
            }
        }

        LinearLayout mainWindow = (LinearLayout) findViewById(R.id.main_window);
        mainWindow.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch-down on the window cancels a running stop countdown; returning false
                // lets the touch go on to the views beneath.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    stopStopCounter(true);
                }
                return false;
            }
        });

        // Binds only when the service is already running, with flags 0, so this binding never
        // creates the service; activity_id 1 identifies this screen to the service.
        if (AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class)) {
            bindService(new Intent(this, SopcastService.class).putExtra("activity_id", 1), serviceConnection, 0);
        }

        // On first install the client is set up asynchronously; showing the stopped layout and
        // handling the intent wait for onInitialized, which skips both if the activity was
        // destroyed meanwhile (mainActivityState 0).
        if (!prefs.getBoolean("isInitialized", false)) {
            // First time install
            SopClientInstaller task = new SopClientInstaller();
            task.callback = new SopClientInstaller.InitCallback() {
                @Override
                public void onInitialized() {
                    if (app.mainActivityState != 0) {
                        stoppedLayout.setVisibility(LinearLayout.VISIBLE);
                        handleIntent(getIntent());
                    }
                }
            };
            task.execute(context);
        } else {
            handleIntent(getIntent());
        }

        channelInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show the IME
                // Forces the soft keyboard open on every tap, even when the field already has
                // focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, 0);
            }
        });

        channelInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Fewer than three characters disable the server choice. Three or more digits
                // enable it and, when no server is checked, restore the last checked one or the
                // one whose prefix matches the last played stream. Text with any non-digit clears
                // and disables the servers, because a full address carries its own prefix.
                // Example: "12" disables, "123" enables.
                if (s.length() > 2) {
                    if (TextUtils.isDigitsOnly(s)) {
                        setServerButtonsEnabled(true);
                        if (serverGroup.getCheckedRadioButtonId() == -1 && serverGroup.getCheckedRadioButtonId() == -1) {
                            if (checkedServerId != -1) {
                                RadioButton cb = (RadioButton) findViewById(checkedServerId);
                                cb.setChecked(true);
                            } else {
                                String lastStream = prefs.getString("prefLastPlayedStream", null);
                                selectServerFor(lastStream);
                            }
                        }
                    } else {
                        serverGroup.clearCheck();
                        setServerButtonsEnabled(false);
                    }
                } else {
                    setServerButtonsEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        channelInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean done = false;
                // The keyboard is hidden on every editor action, whatever the action id.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                // Only the Go action starts the stream and reports the event as handled; other
                // actions move focus to the first server button, or to Start when the servers are
                // disabled.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    startServer(null);
                    done = true;
                } else {
                    if (server1Radio.isEnabled()) {
                        server1Radio.requestFocus();
                    } else {
                        startButton.requestFocus();
                    }
                }
                return done;
            }
        });

        serverGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Records every id the group reports so the text watcher can put the choice back
                // later.
                checkedServerId = checkedId;
            }
        });

        // Restores the last played stream into the input unless the user turned this off; a null
        // value takes the empty branch of showStream.
        if (prefs.getBoolean("prefRememberLastChannel", true)) {
            String lastStream = prefs.getString("prefLastPlayedStream", null);

            showStream(lastStream);
        }
    }

    /**
     * Acts only on the STOP_COUNTER action and only when no countdown runs; a null intent or
     * action is ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (!stopCounterRunning && action != null) {
                if (action.equals("com.devaward.soptohttp.action.STOP_COUNTER")) {
                    startStopCounter();
                }
            }
        }
    }

    /**
     * Fills the input from a stored or current stream. When the stream starts with a configured
     * server prefix, that server is checked and only the extracted channel id is shown; otherwise
     * the whole text is shown, and servers are enabled only when it is digits. An empty stream, or
     * one with no extractable channel id, clears and disables the servers without touching the
     * text. While the service runs, the input and the servers are locked.
     */
    private void showStream(String stream) {
        if (TextUtils.isEmpty(stream)) {
            serverGroup.clearCheck();
            setServerButtonsEnabled(false);
        } else {
            String channelId = AppUtils.getUriPath(stream);
            if (TextUtils.isEmpty(channelId)) {
                serverGroup.clearCheck();
                setServerButtonsEnabled(false);
            } else {
                if (selectServerFor(stream)) {
                    channelInput.setText(channelId);
                    setServerButtonsEnabled(true);
                } else {
                    if (TextUtils.isDigitsOnly(stream)) {
                        setServerButtonsEnabled(true);
                    } else {
                        setServerButtonsEnabled(false);
                    }
                    channelInput.setText(stream);
                }
                if (AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class)) {
                    setServerButtonsEnabled(false);
                    channelInput.setEnabled(false);
                } else {
                    channelInput.setEnabled(true);
                }
            }
        }
    }

    /**
     * Counts moveTaskToBack calls since the last onStop, which resets it to 0.
     */
    private int backPressCount = 0;

    @Override
    public void onBackPressed() {
        // Back does nothing unless the activity is resumed (mainActivityState 5).
        if (app.mainActivityState >= 5) {
            try {
                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // With a stream running, back opens StatusActivity and sends this task to the
                // background instead of closing it.
                if (AppUtils.isServiceRunning(manager, SopcastService.class)) {
                    showStatus(null);
                    // Because onStop resets the count, reaching 3 means three moveTaskToBack calls
                    // in a row left this activity running. The SDK level is then saved, so this
                    // press and all later ones finish the activity instead.
                    if (backPressCount >= 3) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("prefMoveMainToBack", Build.VERSION.SDK_INT);
                        editor.apply();
                        AppUtils.sendEvent(TAG, "moveTaskToBack disabled", null, null);
                    }
                    // A saved value equal to the running SDK level marks moveTaskToBack as
                    // disabled for that platform level; on any other level it is tried again.
                    if (prefs.getInt("prefMoveMainToBack", 0) != Build.VERSION.SDK_INT) {
                        moveTaskToBack(true);
                        backPressCount++;
                    } else {
                        finish();
                    }
                    overridePendingTransition(R.anim.transition_status, R.anim.transition_main_out);
                } else {
                    // Without a stream, a loaded interstitial is shown first, and the activity
                    // leaves only once the ad is closed or fails. Both paths skip leaving if the
                    // activity was destroyed in the meantime.
                    if (interstitial != null && interstitial.isLoaded()) {
                        interstitial.listener = new RetryPolicy.Listener() {
                            @Override
                            public void onDismissed() {
                                if (app.mainActivityState != 0) {
                                    // finishOnBack is false only after onRestoreInstanceState, in
                                    // which case the default back handling runs instead of
                                    // finish().
                                    if (finishOnBack) {
                                        finish();
                                    } else {
                                        MainActivity.super.onBackPressed();
                                    }
                                }
                            }

                            @Override
                            public void onFailed(String message) {
                                if (app.mainActivityState != 0) {
                                    if (finishOnBack) {
                                        finish();
                                    } else {
                                        MainActivity.super.onBackPressed();
                                    }
                                }
                            }
                        };

                        interstitial.show();
                    } else {
                        // Records why no interstitial was shown, such as init:false when ads are
                        // off, before the activity leaves as usual.
                        String details = String.format(Locale.US, "init:%b", interstitial != null);
                        if (interstitial != null) {
                            details = String.format(Locale.US, "%s, requested:%b, loaded:%b, wasShown:%b", details, interstitial.requested, interstitial.isLoaded(), interstitial.wasShown);
                        }
                        AppUtils.sendEvent(TAG, "Interstitial skipped", details, null);

                        if (finishOnBack) {
                            finish();
                        } else {
                            super.onBackPressed();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while leaving is logged and swallowed, so that back press then
                // leaves nothing.
                e.printStackTrace();
                AppUtils.sendEvent("Error", TAG, AppUtils.getStackTraceString(e), null);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void saveStream(View v) {
        AppUtils.saveStream(this);
    }

    /**
     * Ends the countdown and restores the white status text. cancelTimer is false only from
     * onFinish, where the timer has already run out. It then arms the safety task again when the
     * screen is resumed, the service is bound and running, and the stream is buffering or
     * streaming, so the idle period starts over after each interaction. It does nothing when no
     * countdown runs.
     */
    private void stopStopCounter(boolean cancelTimer) {
        if (stopCounterRunning) {
            if (cancelTimer) {
                stopCounter.cancel();
            }
            blinkAnimation.cancel();
            messageView.clearAnimation();
            messageView.setTextColor(Color.WHITE);
            // Falls back to the streaming text when no status has been recorded yet.
            if (statusTextId > 0) {
                messageView.setText(statusTextId);
            } else {
                messageView.setText(R.string.status_streaming);
            }
            stopCounterRunning = false;

            handler.removeCallbacks(stopCounterTask);
            if (safetyStop && safetyStopMain && safetyStopMillis > 0 && serviceBinder != null &&
                    app.mainActivityState >= 5) {
                if (AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class)) {
                    int streamStatus = serviceBinder.getStatus();
                    // 2: buffering, 4: streaming
                    if (streamStatus == 2 || streamStatus == 4) {
                        handler.postDelayed(stopCounterTask, safetyStopMillis);
                    }
                }
            }
        }
    }

    /**
     * Posted after the safety delay of idleness; it starts the countdown only if the activity is
     * still resumed.
     */
    private final Runnable stopCounterTask = new Runnable() {
        @Override
        public void run() {
            if (app.mainActivityState >= 5) {
                startStopCounter();
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // Ignored once the activity is destroyed. Otherwise it keeps the binder and, when the
        // stream is already buffering or streaming, arms the safety task in place of any pending
        // one.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (app.mainActivityState != 0) {
                serviceBinder = (SopcastService.LocalBinder) service;

                final int status = serviceBinder.getStatus();

                if (safetyStop && safetyStopMain && app.mainActivityState >= 5 && safetyStopMillis > 0 && (status == 2 || status == 4)) {
                    handler.removeCallbacks(stopCounterTask);
                    handler.postDelayed(stopCounterTask, safetyStopMillis);
                }
            }
        }

        // Drops the binder and any pending safety stop, so nothing calls into a service that is
        // gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (app.mainActivityState != 0) {
                serviceBinder = null;
                handler.removeCallbacks(stopCounterTask);
            }
        }
    };

    /**
     * Numeric keypad by default; with the alpha-input preference, a URI keyboard so full addresses
     * can be typed.
     */
    private void updateInputType() {
        channelInput.setInputType(alphaInput ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                : InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Always sets all four server buttons to the same state.
     */
    private void setServerButtonsEnabled(boolean enabled) {
        if (enabled) {
            server1Radio.setEnabled(true);
            server2Radio.setEnabled(true);
            server3Radio.setEnabled(true);
            server4Radio.setEnabled(true);
        } else {
            server1Radio.setEnabled(false);
            server2Radio.setEnabled(false);
            server3Radio.setEnabled(false);
            server4Radio.setEnabled(false);
        }
    }

    /**
     * Checks the server whose configured prefix starts the stream, testing servers 1 to 4 in
     * order, so the first match wins. The group is cleared first, so a null or unmatched stream
     * leaves no server checked and returns false.
     */
    private boolean selectServerFor(String stream) {
        boolean selected = false;
        serverGroup.clearCheck();
        if (stream != null) {
            if (stream.startsWith(getPrefix(1))) {
                serverGroup.check(R.id.server_1);
                selected = true;
            } else if (stream.startsWith(getPrefix(2))) {
                serverGroup.check(R.id.server_2);
                selected = true;
            } else if (stream.startsWith(getPrefix(3))) {
                serverGroup.check(R.id.server_3);
                selected = true;
            } else if (stream.startsWith(getPrefix(4))) {
                serverGroup.check(R.id.server_4);
                selected = true;
            }
        }

        return selected;
    }

    private void loadAutoComplete() {
        Set<String> savedEntries = prefs.getStringSet("prefAutoCompleteTextView", null);
        // With no saved set the current adapter stays as it is; a Set has no defined order, so the
        // suggestions come in no fixed order.
        if (savedEntries != null) {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(savedEntries));

            channelInput.setAdapter(arrayAdapter);

        }
    }

    /**
     * Resolves the text prefix for server n: first the user's value from AppUtils.getPreferencesForKey, then a
     * default stored in the main preferences, then the built-in resource. Any n other than 2, 3 or
     * 4 is treated as 1.
     */
    private String getPrefix(int n) {
        String prefix;
        switch (n) {
            case 1:
            default:
                prefix = AppUtils.getPreferencesForKey("prefSopcastPrefix1").getString("prefSopcastPrefix1",
                        prefs.getString("prefSopcastPrefix1Default", getResources().getString(R.string.prefSopcastPrefix1Default)));
                break;
            case 2:
                prefix = AppUtils.getPreferencesForKey("prefSopcastPrefix2").getString("prefSopcastPrefix2",
                        prefs.getString("prefSopcastPrefix2Default", getResources().getString(R.string.prefSopcastPrefix2Default)));
                break;
            case 3:
                prefix = AppUtils.getPreferencesForKey("prefSopcastPrefix3").getString("prefSopcastPrefix3",
                        prefs.getString("prefSopcastPrefix3Default", getResources().getString(R.string.prefSopcastPrefix3Default)));
                break;
            case 4:
                prefix = AppUtils.getPreferencesForKey("prefSopcastPrefix4").getString("prefSopcastPrefix4",
                        prefs.getString("prefSopcastPrefix4Default", getResources().getString(R.string.prefSopcastPrefix4Default)));
                break;
        }
        return prefix;
    }

    /**
     * Also runs again from onActivityResult after the settings screen reports a change.
     */
    private void loadPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        safetyStop = prefs.getBoolean("prefSafetyStop", getResources().getBoolean(R.bool.prefSafetyStopDefault));
        if (safetyStop) {
            safetyStopMain = prefs.getBoolean("prefSafetyStopMain",
                    getResources().getBoolean(R.bool.prefSafetyStopMainDefault));
            safetyStopService = prefs.getBoolean("prefSafetyStopService",
                    getResources().getBoolean(R.bool.prefSafetyStopServiceDefault));

            // The delay is fetched only when the main-screen stop is chosen and the service-side
            // stop is not; otherwise safetyStopMillis keeps its earlier value.
            if (safetyStop && safetyStopMain && !safetyStopService) {
                safetyStopMillis = AppUtils.getSafetyStopDelay(this);
            }
        }

        alphaInput = prefs.getBoolean("prefAlphaInput", getResources().getBoolean(R.bool.prefAlphaInputDefault));
    }

    /**
     * Play and Play with first cancel any countdown, so it cannot stop the stream about to play,
     * then pass the action to StatusActivity.
     */
    public void play(View v) {
        stopStopCounter(true);
        Intent intent = new Intent(this, StatusActivity.class);
        intent.setAction("com.devaward.soptohttp.action.PLAY");
        startActivity(intent);
    }

    public void playWith(View v) {
        stopStopCounter(true);
        Intent intent = new Intent(this, StatusActivity.class);
        intent.setAction("com.devaward.soptohttp.action.PLAY_WITH");
        startActivity(intent);
    }

    /**
     * Called by the button and by back while a stream runs.
     */
    public void showStatus(View v) {
        Intent intent = new Intent(this, StatusActivity.class);
        intent.setAction("com.devaward.soptohttp.action.SHOW_STATUS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void startServer(View v) { //METHOD WHICH WILL LAUNCH ON BUTTON CLICK.

        if (!AppUtils.isNetworkConnected(context)) {
            Toast.makeText(context, getString(R.string.no_connectivity), Toast.LENGTH_LONG).show();
        } else {
            String stream = channelInput.getText().toString().trim().toLowerCase(Locale.US);

            // Plain words (letters, digits, dots and spaces, not digits only and not an address)
            // are also passed to RemoteConfigTask as a campaign value; the checks below still run
            // and refuse them as an invalid address.
            if (!TextUtils.isEmpty(stream) && !TextUtils.isDigitsOnly(stream) &&
                    !stream.startsWith("sop://") && stream.matches("[\\.\\sa-zA-Z0-9]+")) {
                RemoteConfigTask task = new RemoteConfigTask(getApplicationContext());
                task.campaign = stream;
                task.execute();
            }

            if (stream.length() > 2) {
                // A full address must yield a channel id of at least three digits; anything else
                // is refused with the invalid-URL message.
                if (stream.startsWith("sop://")) {
                    String channelId = AppUtils.getUriPath(stream);
                    if (!channelId.matches("[0-9]+") || channelId.length() <= 2) {
                        Toast.makeText(context, getString(R.string.invalid_url), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if (stream.matches("[0-9]+")) {
                    RadioGroup group1 = (RadioGroup) findViewById(R.id.servers);
                    final int selected = group1.getCheckedRadioButtonId();

                    switch (selected) {
                        case R.id.server_1:
                            stream = getPrefix(1) + stream;
                            break;
                        case R.id.server_2:
                            stream = getPrefix(2) + stream;
                            break;
                        case R.id.server_3:
                            stream = getPrefix(3) + stream;
                            break;
                        case R.id.server_4:
                            stream = getPrefix(4) + stream;
                            break;
                        default:
                            Toast.makeText(context, getString(R.string.no_server_selected), Toast.LENGTH_LONG).show();
                            if (server1Radio.isEnabled()) {
                                server1Radio.requestFocus();
                            }
                            return;
                    }

                    if (!stream.startsWith("sop://")) {
                        Toast.makeText(context, getString(R.string.invalid_url_prefix), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                } else {
                    Toast.makeText(context, getString(R.string.invalid_url), Toast.LENGTH_LONG).show();

                    return;
                }
                // Hides the stopped controls at once and clears forcedStop, so later ended or
                // timeout statuses are shown again.
                stoppedLayout.setVisibility(LinearLayout.INVISIBLE);
                forcedStop = false;
                Intent intent = new Intent(this, StatusActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(stream));
                // Clearing all pending handler work cancels any safety stop before the new stream
                // begins.
                handler.removeCallbacksAndMessages(null);
                startActivity(intent);
            }
        }
    }

    /**
     * Sends STOP through StatusActivity and marks the stop as forced both here and in
     * SopcastService, then ends any countdown.
     */
    public void stopServer(View v) //METHOD WHICH WILL LAUNCH ON BUTTON CLICK.
    {
        Intent intent = new Intent(this, StatusActivity.class);
        intent.setAction("com.devaward.soptohttp.action.STOP");
        startActivity(intent);
        forcedStop = true;
        SopcastService.forcedStop = true;
        stopStopCounter(true);
    }

    /**
     * Chooses between finish() and the default back handling; false after onRestoreInstanceState,
     * true again once state is saved.
     */
    private boolean finishOnBack = true;
    private long createdAt = 0;

    /**
     * Starts the ten-second countdown unless one is already running. The status is refreshed
     * before the text turns red and blinks. The pending safety task is removed, since the
     * countdown takes its place.
     */
    private void startStopCounter() {
        if (!stopCounterRunning) {
            // With the service bound and no active port connections, the service is asked to
            // schedule its own check first.
            if (serviceBinder != null && PortConnectionCounter.getActiveCount() <= 0) {
                serviceBinder.service.scheduleCheck();
            }
            updateStatus();
            handler.removeCallbacks(stopCounterTask);
            stopCounterRunning = true;
            messageView.setTextColor(Color.RED);
            messageView.startAnimation(blinkAnimation);
            stopCounter.start();
        }
    }

    /**
     * Runs for ten seconds and ticks every second; onTick shows the seconds left and onFinish
     * stops the stream.
     */
    private final CountDownTimer stopCounter = new CountDownTimer(10000, 1000) {
        @Override
        public void onFinish() {
            // The timer has already run out, so it is not cancelled again; stopServer then calls
            // stopStopCounter once more, which does nothing because the flag is already false.
            stopStopCounter(false);
            stopServer(null);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The countdown is dropped when the activity is no longer resumed or the service has
            // stopped, and with no network the stream is stopped at once.
            final boolean serviceRunning = AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class);
            // Example of the text: 6980 ms left shows 6 seconds.
            if (app.mainActivityState < 5 || !serviceRunning) {
                stopStopCounter(true);
            } else if (!AppUtils.isNetworkConnected(context)) {
                // No network
                stopServer(null);
            } else {
                //noinspection RedundantCast
                messageView.setText(String.format(getString(R.string.status_stop_counter), (int) millisUntilFinished / 1000));
            }
        }
    };

    /**
     * State was restored, so the activity was recreated, and back uses the default handling
     * instead of finish().
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        finishOnBack = false;
    }

    // The service's STOP_COUNTER reaches a running main screen here (REORDER_TO_FRONT).
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Any key press or touch anywhere in the activity cancels the countdown.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        stopStopCounter(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // If the stored version code is above 59, the update dialog is shown: any dialog already
        // tagged "dialog" is replaced, and the transaction is added to the back stack. Otherwise
        // the rating-dialog logic runs.
        int oldVersionCode = AppUtils.getPreferencesForKey("prefShowUpdateDialogVer").getInt("prefShowUpdateDialogVer", 0);
        if (oldVersionCode > 59) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment previousDialog = getFragmentManager().findFragmentByTag("dialog");
            if (previousDialog != null) {
                transaction.remove(previousDialog);
            }
            transaction.addToBackStack(null);
            UpdateDialogFragment dialog = new UpdateDialogFragment();
            dialog.show(transaction, "dialog");
        } else {
            boolean dontShowAgain = AppUtils.getPreferencesForKey("prefDontShowRateDialog").getBoolean("prefDontShowRateDialog", false);
            if (!dontShowAgain) {
                // A launch counts at most once per 24 hours. Example: if the last counted launch
                // was 30 hours ago, one is added; if it was 5 hours ago, nothing changes.
                long launchTime = System.currentTimeMillis();
                long lastLaunchTime = prefs.getLong("prefLastLaunchDay", 0);
                int dayInMs = 24 * 3600 * 1000;

                if ((launchTime - lastLaunchTime) > dayInMs) {
                    long launchCount = prefs.getLong("prefLaunchCount", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    launchCount = launchCount + 1;
                    editor.putLong("prefLaunchCount", launchCount);
                    editor.putLong("prefLastLaunchDay", launchTime);
                    editor.apply();

                    int reqLaunchCount = prefs.getInt("prefRateLaunchUntilPrompt", 7);
                    boolean streamPlayed = prefs.getBoolean("prefLastStreamPlayed", false);

                    // The dialog appears once the count reaches prefRateLaunchUntilPrompt (7 by
                    // default) and a stream has been played. Rate now and Never both stop it for
                    // good; Later lets it come back on the next counted launch.
                    if (launchCount >= reqLaunchCount && streamPlayed) {

                        new AlertDialog.Builder(context)
                                .setMessage(String.format(getString(R.string.rate_text), getString(R.string.app_name)))
                                .setTitle(String.format(getString(R.string.rate_title), getString(R.string.app_name)))
                                .setIcon(context.getApplicationInfo().icon)
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.rate_now),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean("prefDontShowRateDialog", true);
                                                editor.apply();
                                                // Opening the store can fail when no app handles the
                                                // link; the user then gets a toast, and the dialog
                                                // stays disabled.
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                            .parse("market://details?id=" + getPackageName())));
                                                } catch (Exception e) {
                                                    Toast.makeText(context, R.string.missing_market_app,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                )
                                .setNeutralButton(
                                        getString(R.string.rate_later),
                                        null
                                )
                                .setNegativeButton(getString(R.string.rate_never),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean("prefDontShowRateDialog", true);
                                                editor.apply();
                                            }
                                        }
                                )
                                .show();
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys are handled only while the activity is resumed; these codes start playback when the
        // stream is streaming (status 4). super still runs, so default handling goes on.
        if (app.mainActivityState >= 5) {
            switch (keyCode) {
                case 238:
                case 239:
                case 240:
                case 241:
                    if (SopcastService.streamStatus == 4) {
                        play(null);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stop keys stop the stream only if the service runs. Play keys play only while streaming.
        // The guide key saves the stream unless the status is 0 or 99. Default handling still runs
        // afterwards.
        if (app.mainActivityState >= 5) {
            switch (keyCode) {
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
                    if (AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class)) {
                        stopServer(null);
                    }
                    break;
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (SopcastService.streamStatus == 4) {
                        play(null);
                    }
                    break;
                case KeyEvent.KEYCODE_GUIDE:
                    if (SopcastService.streamStatus != 0 && SopcastService.streamStatus != 99) {
                        AppUtils.saveStream(this);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Status 0 shows graph_0, and 99 hides the image. Any other status loads "graph_" plus the
     * quality, so quality 3 looks up graph_3. When the quality is negative or the drawable is not
     * found (-1), the current image stays.
     */
    private void updateGraph() {
        ImageView image = (ImageView) findViewById(R.id.main_graph);
        int newResId = -1;
        switch (SopcastService.streamStatus) {
            case 0:
                newResId = R.drawable.graph_0;
                break;
            case 99:
                image.setVisibility(View.INVISIBLE);
                newResId = R.drawable.graph_0;
                break;
            default:
                if (SopcastService.streamQuality >= 0) {
                    image.setVisibility(View.VISIBLE);
                    int resId = AppUtils.getIdByName("graph_" + SopcastService.streamQuality);
                    if (resId != -1) {
                        newResId = resId;
                    }
                }
                break;
        }

        if (newResId != -1) {
            image.setImageResource(newResId);
        }
    }

    private void updatePlayButtons() {
        // Playable only above quality 1; each button's setEnabled is called only when its state
        // actually changes.
        boolean playable = SopcastService.streamQuality > 1;

        if (!playButton.isEnabled() && playable || (playButton.isEnabled() && !playable)) {
            playButton.setEnabled(playable);
        }

        if (!playWithButton.isEnabled() && playable || (playWithButton.isEnabled() && !playable)) {
            playWithButton.setEnabled(playable);
        }
    }

    /**
     * Rebuilds the screen from SopcastService's static fields. With a stream URL and an active
     * status, the screen stays on and the input is locked. Otherwise the stopped controls return,
     * server buttons follow whether the input is digits only, and a leftover private placeholder
     * is cleared. The status then maps to a message text; the play buttons disabled above are
     * enabled again only for status 4. Unknown statuses keep the previous text.
     */
    private void updateStatus() {
        // 0: connecting, 1: connected, 2: buffering, 4: streaming
        if (SopcastService.streamUrl != null &&
                (SopcastService.streamStatus == 0 ||
                        SopcastService.streamStatus == 1 ||
                        SopcastService.streamStatus == 2 ||
                        SopcastService.streamStatus == 4)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // With makePrivate set, the URL is hidden in both views and saving is disabled;
            // showStream runs first, and the placeholder then replaces its text in the input.
            if (StatusActivity.makePrivate) {
                streamView.setText(R.string.url_private);
            } else {
                streamView.setText(SopcastService.streamUrl);
            }
            showStream(SopcastService.streamUrl);
            if (StatusActivity.makePrivate) {
                channelInput.setText(R.string.url_private);
            }
            findViewById(R.id.working).setVisibility(ImageView.VISIBLE);
            streamingLayout.setVisibility(LinearLayout.VISIBLE);
            playWithButton.setEnabled(false);
            playButton.setEnabled(false);
            stoppedLayout.setVisibility(LinearLayout.INVISIBLE);
            if (StatusActivity.makePrivate) {
                findViewById(R.id.save).setEnabled(false);
            } else {
                findViewById(R.id.save).setEnabled(true);
            }
        } else {
            // The placeholder only belongs to a running private stream, so it is cleared together
            // with the flag.
            if (channelInput.getText().toString().equals(getString(R.string.url_private))) {
                channelInput.setText("");
                StatusActivity.makePrivate = false;
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            streamingLayout.setVisibility(LinearLayout.INVISIBLE);
            // The stopped controls stay hidden until the client install has marked the app
            // initialized.
            if (prefs.getBoolean("isInitialized", false)) {
                stoppedLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                stoppedLayout.setVisibility(LinearLayout.INVISIBLE);
            }
            findViewById(R.id.working).setVisibility(ImageView.INVISIBLE);
            streamView.setText("");
            findViewById(R.id.save).setEnabled(false);
            if (TextUtils.isDigitsOnly(channelInput.getText())) {
                setServerButtonsEnabled(true);
            } else {
                setServerButtonsEnabled(false);
            }
            channelInput.setEnabled(true);
        }
        // Closes any suggestion list that the text changes above may have opened.
        channelInput.dismissDropDown();
        switch (SopcastService.streamStatus) {
            case 0:
                statusTextId = R.string.status_connecting;
                break;
            case 1:
                statusTextId = R.string.status_connected;
                break;
            case 2:
                statusTextId = R.string.status_buffering;
                break;
            case 4:
                statusTextId = R.string.status_streaming;
                playButton.setEnabled(true);
                playWithButton.setEnabled(true);
                break;
            case 30:
                // With forcedStop set, the end statuses keep the previous message, so a user stop
                // is not shown as a timeout; each end status also ends a running countdown.
                if (!forcedStop) {
                    statusTextId = R.string.status_timeout;
                }
                stopStopCounter(true);
                break;
            case 50:
                statusTextId = R.string.status_error;
                stopStopCounter(true);
                break;
            case 90:
                statusTextId = R.string.status_player_disconnected;
                stopStopCounter(true);
                break;
            case 20:
                if (!forcedStop) {
                    statusTextId = R.string.status_ended;
                }
                stopStopCounter(true);
                break;
            case 7:
                if (!forcedStop) {
                    statusTextId = R.string.status_offline;
                }
                stopStopCounter(true);
                break;
            case 99:
                statusTextId = R.string.status_stopped;
                break;
            default:
                break;
        }
        if (statusTextId > 0) {
            messageView.setText(statusTextId);
        }

    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        // Ignored once the activity is destroyed. Status 5 returns without any redraw; 50 logs the
        // service's error; 99 reloads suggestions so a newly saved entry appears. The screen is
        // redrawn only when the broadcast was not started by 3 and the activity is at least
        // started; status 3 refreshes the graph and buttons but not the text.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (app.mainActivityState != 0) {
                final int status = intent.getIntExtra("com.devaward.soptohttp.EXTRA_STATUS", -1);

                // Every broadcast overwrites forcedStop, so a forced stop lasts only until the
                // service reports otherwise.
                forcedStop = intent.getBooleanExtra("com.devaward.soptohttp.EXTRA_FORCED_STOP", false);
                final int startedBy = intent.getIntExtra("com.devaward.soptohttp.EXTRA_STARTED_BY", -1);

                // Binds to a service that started while this screen was not bound to it.
                if (serviceBinder == null && AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class)) {
                    bindService(new Intent(MainActivity.this.context, SopcastService.class)
                            .putExtra("activity_id", 1), serviceConnection, 0);
                }

                switch (status) {
                    case 2:
                        // Buffering arms the idle safety stop in place of any pending one, unless
                        // a countdown is already running.
                        if (!stopCounterRunning && safetyStop && safetyStopMain && safetyStopMillis > 0 && app.mainActivityState >= 5) {
                            handler.removeCallbacks(stopCounterTask);
                            handler.postDelayed(stopCounterTask, safetyStopMillis);
                        }
                        break;
                    case 5:
                        return;
                    case 50:
                        AppUtils.sendEvent("Error", "Sopcast " + SopcastService.errorMessage, SopcastService.streamUrl, null);
                        break;
                    case 99:
                        loadAutoComplete();
                        break;
                    default:
                        break;
                }
                if (startedBy != 3) {
                    if (app.mainActivityState >= 3) {
                        updatePlayButtons();
                        updateGraph();
                        if (status != 3) {
                            updateStatus();
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        AppUtils.setScreenName(TAG);
        super.onStart();
        // The screen is refreshed from service state before the receiver is registered, because
        // broadcasts sent while the activity was stopped were missed.
        updateStatus();
        updatePlayButtons();
        updateGraph();

        registerReceiver(statusReceiver, new IntentFilter("com.devaward.soptohttp.action.EVENT"));
        // Marks the activity as started, which the receiver and the banner check below require.
        app.mainActivityState = 3;

        // The interstitial is requested at most once per activity: not while a request is running,
        // and never after one was shown.
        if (interstitial != null && !interstitial.requested && !interstitial.wasShown && AppUtils.isNetworkConnected(context)) {
            interstitial.load();
        }

        if (banner != null) {
            // Banner work is skipped once an interstitial has been shown.
            if (interstitial == null || !interstitial.wasShown) {
                // When the current network index is within the leading-zero count and a banner is
                // visible, the banner is kept and no reload is scheduled.
                if (banner.networkIndex <= banner.leadingZeroCount() && banner.isAnyBannerVisible()) {
                    return;
                }
                adHandler.removeCallbacks(adTask);
                // With no banner visible, a fresh load starts now; otherwise adTask is posted for
                // later.
                if (!banner.isAnyBannerVisible() && app.mainActivityState >= 3) {
                    banner.reset();
                    banner.loadCurrent();
                } else {
                    long elapsed = SystemClock.elapsedRealtime() - banner.lastLoadTime;
                    long delay = 30000L - elapsed; // Wait rest of minimum 30 seconds since the last load
                    final long minDelay = 10000;
                    // Example: a load 25 s ago gives 5 s, which is raised to the 10 s minimum; a
                    // load 4 s ago gives 26 s.
                    delay = delay < minDelay ? minDelay : delay;
                    adHandler.postDelayed(adTask, delay);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Cancels banner reloads and the countdown and unregisters the receiver, so nothing
        // redraws while the activity is hidden.
        adHandler.removeCallbacksAndMessages(null);
        stopStopCounter(true);
        unregisterReceiver(statusReceiver);
        super.onStop();
        backPressCount = 0;
        // Back to the created stage; pending callbacks that need 3 or 5 now stay idle.
        app.mainActivityState = 1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        finishOnBack = true;
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // The resumed stage enables back and key handling, the safety stop and the countdown
        // ticks.
        app.mainActivityState = 5;
        if (banner != null) {
            banner.resumeAll();
        }

        app.playerStarted = false;

        // Arms the idle safety stop again on return, when the bound, running stream is buffering
        // or streaming.
        if (!stopCounterRunning && safetyStop && safetyStopMain && safetyStopMillis > 0 && serviceBinder != null &&
                AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class)) {
            int streamStatus = serviceBinder.getStatus();
            if (streamStatus == 2 || streamStatus == 4) {
                handler.removeCallbacks(stopCounterTask);
                handler.postDelayed(stopCounterTask, safetyStopMillis);
            }
        }

        channelInput.dismissDropDown();
        // Skipped during a countdown, so the status text does not replace the countdown text.
        if (!stopCounterRunning) {
            updateStatus();
        }

        for (Callback listener : listeners) {
        }
    }

    /**
     * Filled through addListener; onDestroy calls onResult on each listener once and then empties
     * the list.
     */
    private final List<Callback> listeners = new ArrayList<Callback>();

    public final void addListener(Callback listener) {
        listeners.add(listener);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        if (banner != null) {
            banner.pauseAll();
        }
        super.onPause();

        for (Callback listener : listeners) {
        }
        // Pausing drops the pending safety stop, and mainActivityState 3 makes a countdown tick stop
        // itself; onResume arms the task again.
        handler.removeCallbacks(stopCounterTask);
        app.mainActivityState = 3;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        boolean proEnabled = AppUtils.getPreferencesForKey("prefVersionPro").getBoolean("prefVersionPro", false);
        // The offer-wall entry is added only for non-pro users who have not disabled it, and only
        // when app.initAppBrain() returns true, that is when AppBrain started.
        boolean appbrainMenuDisabled = !proEnabled && AppUtils.getPreferencesForKey("prefAppbrainMenuDisabled").getBoolean("prefAppbrainMenuDisabled", false);
        if (!proEnabled && !appbrainMenuDisabled && app.initAppBrain()) {
            AdService appbrain = AppBrain.getAds();
            MenuItem item = menu.add(appbrain.getOfferWallButtonLabel(this));
            appbrain.setOfferWallMenuItemClickListener(this, item);
        }


        // The share action exists only on API 14 and later, and only when some app can handle the
        // share intent. A failure while inflating it is printed, and the rest of the menu is kept.
        // The shared text uses prefShareUrl, or the store page of this package when that is unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sop to Http");
            String shareUrl = AppUtils.getPreferencesForKey("prefShareUrl").getString("prefShareUrl", "https://play.google.com/store/apps/details?id=" + getPackageName());
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.menu_share), shareUrl));
            shareIntent.setType("text/plain");

            ResolveInfo resolveInfo = getPackageManager().resolveActivity(shareIntent, 0);
            if (null != resolveInfo) {
                try {
                    getMenuInflater().inflate(R.menu.action_bar_share_menu, menu);
                    ShareActionProvider mShareActionProvider = (ShareActionProvider) menu.findItem(R.id.menu_item_share).getActionProvider();
                    mShareActionProvider.setShareIntent(shareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always reports the item as handled. Settings opens with request code 1, and
        // onActivityResult reacts to its result code 3.
        switch (item.getItemId()) {
            case R.id.menu_prefs:
                Intent i = new Intent(context, PreferencesActivity.class);
                startActivityForResult(i, 1);
                break;
            case R.id.menu_set_default_video_player:
                PlayerChooserDialog dialog = new PlayerChooserDialog(context);
                dialog.show();
                break;
            case R.id.menu_about:
                AboutDialog aboutDialog = new AboutDialog(context);
                aboutDialog.show();
                break;
            case R.id.menu_documentation:
                // The documentation page needs a connection, and the device locale is added to its
                // address.
                if (!AppUtils.isNetworkConnected(context)) {
                    Toast.makeText(context, R.string.no_connectivity, Toast.LENGTH_SHORT).show();
                } else {
                    Intent webIntent = new Intent(context, WebviewActivity.class);
                    webIntent.putExtra("page_url", "http://www.vendor.example/soptohttp/documentation/?app&locale=" + Locale.getDefault().toString());
                    webIntent.putExtra("page_title", getResources().getText(R.string.documentation));
                    startActivity(webIntent);
                }
                break;
            case R.id.menu_privacy:
                Intent intent = new Intent(context, WebviewActivity.class);
                intent.putExtra("page_url", "file:///android_asset/privacy.html");
                intent.putExtra("page_title", getResources().getText(R.string.privacy));
                startActivity(intent);
                break;
            default:
                break;
        }
        return true;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result code 3 means preferences changed. The fields here are reloaded, the keyboard type
        // is updated, and a bound service reloads its own copy. The request code is not checked.
        switch (resultCode) {
            case 3:
                loadPreferences();
                updateInputType();
                if (serviceBinder != null) {
                    serviceBinder.service.loadPreferences();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending safety stops before the teardown.
        handler.removeCallbacksAndMessages(null);

        if (banner != null) {
            try {
                BannerAdManager manager = banner;
                // Removes the refresh handler's pending message 4 and its owner link, so no
                // refresh reaches the destroyed activity.
                if (manager.refreshHandler != null) {
                    manager.refreshHandler.removeMessages(4);
                    manager.refreshHandler.listener = null;
                    manager.refreshHandler = null;
                }
                // Each network view is detached from its listener and destroyed in its own try
                // block, so a failure in one is logged without stopping the others.
                if (manager.adMobView != null) {
                    try {
                        manager.adMobView.setAdListener(null);
                        manager.adMobView.destroy();
                        manager.adMobView = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.sendEvent("Error", "AdBanner", AppUtils.getStackTraceString(e), null);
                    }
                }
                if (manager.appBrainBanner != null) {
                    manager.appBrainBanner.setListener(null);
                    manager.appBrainBanner = null;
                }
                if (manager.amazonAdLayout != null) {
                    try {
                        manager.amazonAdLayout.setListener(null);
                        manager.amazonAdLayout.destroy();
                        manager.amazonAdLayout = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.sendEvent("Error", "AdBanner", AppUtils.getStackTraceString(e), null);
                    }
                }
                if (manager.facebookAdView != null) {
                    try {
                        manager.facebookAdView.setAdListener(null);
                        manager.facebookAdView.disableAutoRefresh();
                        manager.facebookAdView.destroy();
                        manager.facebookAdView = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.sendEvent("Error", "AdBanner", AppUtils.getStackTraceString(e), null);
                    }
                }
                if (manager.moPubView != null) {
                    try {
                        manager.moPubView.setBannerAdListener(null);
                        manager.moPubView.destroy();
                        manager.moPubView = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.sendEvent("Error", "AdBanner", AppUtils.getStackTraceString(e), null);
                    }
                }
                banner = null;
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.sendEvent("Error", TAG, AppUtils.getStackTraceString(e), null);
            }
        }

        if (interstitial != null) {
            try {
                boolean serviceRunning = AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class);
                String data = String.format(Locale.US, "serviceRunning=%b, network=%d, isRequested=%b, isLoaded=%b, isShown=%b, wasShown=%b", serviceRunning,
                        interstitial.getNetwork(), interstitial.requested, interstitial.isLoaded(), interstitial.isShowing(), interstitial.wasShown);
                // Logs the interstitial's state and the time since onCreate, then detaches its
                // callbacks before destroying all ads.
                AppUtils.sendEvent("Interstitial", "MainActivity", data, SystemClock.elapsedRealtime() - createdAt);

                interstitial.listener = null;
                interstitial.destroy();
                interstitial = null;
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.sendEvent("Error", TAG, AppUtils.getStackTraceString(e), null);
            }
        }

        serviceBinder = null;

        // The binding exists only if the service was running at some point, and unbinding without
        // one throws, so the exception is printed and ignored.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (Callback listener : listeners) {
            listener.onResult();
        }
        listeners.clear();
        // Marks the activity as destroyed; installer, dialog, service and receiver callbacks that
        // arrive later do nothing.
        app.mainActivityState = 0;

        // With no recorded errors and no service running, ProcessKiller runs in the background as
        // the last step before super.onDestroy.
        if (app.statusActivityState == 0 && !AppUtils.isServiceRunning((ActivityManager) getSystemService(ACTIVITY_SERVICE), SopcastService.class)) {
            ProcessKiller task = new ProcessKiller();
            task.context = context;
            task.execute();
        }

        super.onDestroy();
    }
}
