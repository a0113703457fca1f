package com.talritra.soptohttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job: the status window while a stream runs, and the guards that end a stream nobody watches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatusWindowJobTest.SystemPendingIntent.class)
public class StatusWindowJobTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;
    private StreamJobTest.Source source;
    private MainActivity main;

    /** A link with a name and make_private from another app; the window shows all it can. */
    @Test
    public void showsAPrivateStreamThatAnotherAppStarts() throws Exception {
        prefs().edit().putString("prefSafetyStopDelay", "20").commit();
        ShadowTrafficStats.setTotalRxBytes(1000000); // this device counts its traffic
        ShadowTrafficStats.setTotalTxBytes(1000);
        launch();
        host.deliver(source.link().putExtra("stream_name", "Match").putExtra("make_private", true)
                .putExtra("show_local_address", true).putExtra("show_memory", true));
        StatusActivity window = (StatusActivity) host.front();
        assertTrue(host.runUntil(() -> source.path != null && shows(window, R.string.status_connecting), 20000));
        source.answer();
        source.fill(50);
        assertTrue(host.runUntil(() -> shows(window, R.string.status_buffering) && Host.graph(window) == R.drawable.graph_3, 10000));
        ShadowTrafficStats.setTotalRxBytes(3500000);
        ShadowTrafficStats.setTotalTxBytes(9000);
        source.fill(100);
        assertTrue(host.runUntil(() -> shows(window, R.string.status_streaming) && Host.graph(window) == R.drawable.graph_10
                && text(window, R.id.status_activity_speed) != null, 10000));

        assertEquals("Match", text(window, R.id.status_activity_name));
        assertNull(text(window, R.id.status_activity_stream)); // the address stays private
        assertEquals("Local Url: http://" + AppUtils.getLocalIpAddress() + ":" + SopcastService.localPort, text(window, R.id.status_activity_local_url));
        assertTrue(text(window, R.id.status_activity_memory).startsWith("App memory(MBytes): Pss="));
        assertEquals("Network traffic(MBytes) D: 2 U: 0", text(window, R.id.status_activity_traffic));
        assertTrue(text(window, R.id.status_activity_speed).startsWith("Network speed(kbps) D: "));
        assertTrue(text(window, R.id.status_activity_bitrate).startsWith("Network average bitrate: "));
        // the seconds to the service's check, which it posted when the stream began buffering
        int left = host.binder().getCheckTime();
        assertTrue(String.valueOf(left), left > 10 && left < 20);
        assertTrue(host.runUntil(() -> Math.abs(countToStop(window) - host.binder().getCheckTime()) <= 1, 3000));

        // the notification: Stop, Play and Play with (no Save for a private stream); each reaches the window
        assertEquals(View.GONE, window.findViewById(R.id.status_save).getVisibility());
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : notification().actions) titles.add(a.title.toString());
        assertEquals(List.of("Stop", "Play", "Play with"), titles);
        host.outside.clear();
        notification().actions[2].actionIntent.send();
        host.pump();
        Intent chooser = host.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("http://127.0.0.1:" + SopcastService.localPort), view.getData());
        assertEquals("Match", view.getStringExtra("title"));
        host.outside.clear();
        notification().actions[1].actionIntent.send();
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 2000));
        assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
        assertEquals(view.getData(), host.outside.get(0).getData());
        notification().actions[0].actionIntent.send();
        assertTrue(host.runUntil(() -> host.service == null && shows(window, R.string.status_stopped), 10000));
    }

    /**
     * Started on the main screen: the address shows; a device without traffic figures says so once and
     * the setting is cleared; the window's own timer counts to the stop when the service keeps none.
     */
    @Test
    public void showsAPublicStreamFromTheMainScreen() throws Exception {
        prefs().edit().putBoolean("prefStatusTraffic", true).putBoolean("prefSafetyStopStatus", true)
                .putBoolean("prefSafetyStopService", false).putString("prefSafetyStopDelay", "20").commit();
        StatusActivity window = startFromMain();
        source.fill(100);
        assertTrue(state(), host.runUntil(() -> shows(window, R.string.status_streaming), 10000));
        assertEquals("sop://127.0.0.1:" + source.port() + "/1234", text(window, R.id.status_activity_stream));
        assertNull(text(window, R.id.status_activity_name));
        assertNull(text(window, R.id.status_activity_local_url));
        assertNull(text(window, R.id.status_activity_memory));

        String unsupported = app.getString(R.string.traffic_mon_not_supported);
        assertTrue(host.runUntil(() -> ShadowToast.showedToast(unsupported), 5000));
        assertFalse(prefs().contains("prefStatusTraffic"));
        ShadowToast.reset();
        host.run(3000);
        assertFalse("said once", ShadowToast.showedToast(unsupported));
        assertNull(text(window, R.id.status_activity_traffic));

        assertTrue(host.binder().getCheckTime() < 0); // no check in the service
        assertTrue(text(window, R.id.status_activity_count_to_stop), countToStop(window) >= 15 && countToStop(window) < 20);

        // the notification's Save (a public stream) and Stop reach the window
        assertEquals("Save", notification().actions[2].title.toString());
        notification().actions[2].actionIntent.send();
        host.pump();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog(); // no stream list app here: it offers one
        assertEquals(app.getString(R.string.tvstreams_title), shadowOf(save).getTitle().toString());
        save.dismiss();
        notification().actions[0].actionIntent.send();
        assertTrue(host.runUntil(() -> host.service == null && shows(window, R.string.status_stopped), 10000));
    }

    /** The button row slides with swipes, the D-pad and the menu key; keys, a tap and back. */
    @Test
    public void buttonsKeysTapAndBack() throws Exception {
        StatusActivity window = startFromMain();
        source.fill(100);
        View buttons = window.findViewById(R.id.status_buttons);
        assertTrue(host.runUntil(() -> shows(window, R.string.status_streaming) && buttons.getVisibility() == View.VISIBLE, 10000));
        View panel = window.findViewById(R.id.status_main);
        swipe(panel, 100, 200); // down
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        swipe(panel, 200, 100); // up
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertTrue(window.findViewById(R.id.status_stop).isFocused());
        key(window, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        key(window, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        key(window, KeyEvent.KEYCODE_MENU);
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        key(window, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, buttons.getVisibility());

        key(window, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(Uri.parse("http://127.0.0.1:" + SopcastService.localPort), host.outside.get(host.outside.size() - 1).getData());
        key(window, KeyEvent.KEYCODE_GUIDE);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tvstreams_title), shadowOf(save).getTitle().toString());
        save.dismiss();

        skip(1000);
        View all = window.findViewById(R.id.status_window);
        long t = SystemClock.uptimeMillis();
        all.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0)); // on its edge
        all.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        host.pump();
        assertSame(main, host.front()); // a tap opens the main screen
        main.findViewById(R.id.show_status).performClick();
        host.pump();
        assertSame(window, host.front());

        // back: the stream keeps running in the background, or with prefStopOnBack it stops
        window.onBackPressed();
        host.pump();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.moved_to_back)));
        assertEquals(4, SopcastService.streamStatus);
        assertNotNull(host.service);
        prefs().edit().putBoolean("prefStopOnBack", true).commit();
        window.onBackPressed();
        assertTrue(host.runUntil(() -> host.service == null && window.isFinishing(), 10000));
    }

    /** No player for the delay: the service's check asks the main screen for its countdown, which stops the stream. */
    @Test
    public void theCountdownStopsAStreamNobodyWatches() throws Exception {
        StatusActivity window = streamUnwatched();
        ProcessHandle client = ProcessHandle.of(SopcastService.processId).get();
        skip(9500);
        assertNotNull(host.service);
        skip(1000); // ten seconds
        assertTrue(host.runUntil(() -> host.service == null && !client.isAlive() && shows(window, R.string.status_stopped), 10000));
    }

    /** A touch on the main screen cancels the countdown; the stream runs on until the next check. */
    @Test
    public void aTouchCancelsTheCountdown() throws Exception {
        StatusActivity window = streamUnwatched();
        skip(3000);
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        host.pump();
        assertEquals(app.getString(R.string.status_streaming), ((TextView) main.findViewById(R.id.message)).getText().toString());
        skip(10000);
        assertEquals(4, SopcastService.streamStatus);
        assertNotNull(host.service);
        assertEquals(app.getString(R.string.status_streaming), ((TextView) main.findViewById(R.id.message)).getText().toString());

        main.findViewById(R.id.show_status).performClick(); // the stop key on the window ends it
        host.pump();
        assertSame(window, host.front());
        key(window, KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(host.runUntil(() -> host.service == null && shows(window, R.string.status_stopped), 10000));
    }

    /** With prefAutoStop, the stream stops when its player leaves; while one watches, no check is pending. */
    @Test
    public void autoStopWhenThePlayerLeaves() throws Exception {
        prefs().edit().putBoolean("prefAutoStop", true).putString("prefSafetyStopDelay", "20").commit();
        StatusActivity window = startFromMain();
        source.fill(100);
        assertTrue(state(), host.runUntil(() -> shows(window, R.string.status_streaming), 10000));
        window.findViewById(R.id.status_play).performClick();
        host.pump();
        try (InputStream player = new URL(host.outside.get(host.outside.size() - 1).getDataString()).openStream()) {
            assertEquals(1000, player.readNBytes(1000).length);
            assertTrue(host.runUntil(() -> PortConnectionCounter.getActiveCount() == 1, 5000));
            host.run(1500);
            assertTrue(host.binder().getCheckTime() < 0);
            assertEquals(View.INVISIBLE, window.findViewById(R.id.status_activity_count_to_stop).getVisibility());
        }
        ProcessHandle client = ProcessHandle.of(SopcastService.processId).get();
        source.send(1200000); // the stream goes on; the client finds its player gone
        assertTrue(host.runUntil(() -> host.service == null && !client.isAlive(), 10000));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.status_player_disconnected)));
    }

    /** The screen goes off: with prefScreenStop the stream stops at once; without, the check stops it, with no countdown. */
    @Test
    public void screenOff() throws Exception {
        prefs().edit().putBoolean("prefScreenStop", true).putString("prefSafetyStopDelay", "20").commit();
        StatusActivity window = startFromMain();
        source.fill(100);
        assertTrue(state(), host.runUntil(() -> shows(window, R.string.status_streaming), 10000));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(host.runUntil(() -> host.service == null && shows(window, R.string.status_stopped), 10000));

        prefs().edit().putBoolean("prefScreenStop", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        source.close();
        source = new StreamJobTest.Source();
        host.deliver(source.link());
        StatusActivity again = (StatusActivity) host.front();
        assertTrue(host.runUntil(() -> source.path != null, 20000));
        source.answer();
        source.fill(100);
        assertTrue(state(), host.runUntil(() -> shows(again, R.string.status_streaming), 10000));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run(1000);
        assertEquals(4, SopcastService.streamStatus);
        skip(host.binder().getCheckTime() * 1000L + 1000);
        assertTrue(host.runUntil(() -> host.service == null, 10000));
        assertSame(again, host.front()); // no countdown on the main screen
    }

    /** A stream that doesn't connect within prefTimeout seconds ends with the timeout. */
    @Test
    public void aStreamThatDoesNotConnectTimesOut() throws Exception {
        prefs().edit().putString("prefTimeout", "3").commit();
        List<long[]> events = new ArrayList<>(); // status, time
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(new long[] {intent.getIntExtra("com.devaward.soptohttp.EXTRA_STATUS", -1), SystemClock.elapsedRealtime()});
            }
        }, new IntentFilter("com.devaward.soptohttp.action.EVENT"));
        StatusActivity window = startFromMain(false); // the source never answers
        assertTrue(host.runUntil(() -> host.service == null && shows(window, R.string.status_stopped), 20000));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.status_timeout)));
        assertEquals(0, events.get(0)[0]);
        assertEquals(30, events.get(1)[0]);
        long waited = events.get(1)[1] - events.get(0)[1];
        assertTrue(String.valueOf(waited), waited > 2900 && waited < 4000);
    }

    @After
    public void tearDown() {
        Host.killLeftoverClient();
        if (source != null) source.close();
        StatusActivity.makePrivate = false;
    }

    /** As on a device: the system keeps its own copy of the Intent of a pending intent. */
    @Implements(PendingIntent.class)
    public static class SystemPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            return ShadowPendingIntent.getActivity(context, requestCode, new Intent(intent), flags);
        }
    }

    /** The app as the user has opened it before: the main screen, stopped; and the test's channel source. */
    private void launch() throws Exception {
        if (!prefs().contains("prefTimeout")) // a client that is slow to start on a busy machine is no timeout here
            prefs().edit().putString("prefTimeout", "60").commit();
        host = new Host();
        source = new StreamJobTest.Source();
        prefs().edit().putString("prefSopcastPrefix1", "sop://127.0.0.1:" + source.port() + "/").commit();
        main = host.launch();
        assertTrue(host.runUntil(() -> main.findViewById(R.id.layoutStopped).getVisibility() == View.VISIBLE, 10000));
    }

    private StatusActivity startFromMain() throws Exception {
        return startFromMain(true);
    }

    /** Channel 1234 on server 1 (the test's source), Start on the main screen; the source answers if told. */
    private StatusActivity startFromMain(boolean answer) throws Exception {
        launch();
        ((TextView) main.findViewById(R.id.channel_id)).setText("1234");
        main.findViewById(R.id.server_1).performClick();
        main.findViewById(R.id.buttonStart).performClick();
        host.pump();
        StatusActivity window = (StatusActivity) host.front();
        assertTrue(host.runUntil(() -> source.path != null, 20000));
        if (answer) source.answer();
        return window;
    }

    /** A stream from the main screen that no player takes, until the check 20 s on brings the main screen's countdown. */
    private StatusActivity streamUnwatched() throws Exception {
        prefs().edit().putString("prefSafetyStopDelay", "20").commit();
        StatusActivity window = startFromMain();
        source.fill(100);
        assertTrue(state(), host.runUntil(() -> shows(window, R.string.status_streaming), 10000));
        assertTrue(host.runUntil(() -> Math.abs(countToStop(window) - host.binder().getCheckTime()) <= 1, 3000));
        skip(host.binder().getCheckTime() * 1000L + 1000);
        assertSame(main, host.front());
        assertTrue(((TextView) main.findViewById(R.id.message)).getText().toString().matches("No player is connected. Stopping in (9|10) s"));
        return window;
    }

    /** Moves the clock on at once; the client and the source run on in real time. */
    private void skip(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private void swipe(View v, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, toY, 0));
        skip(500); // the slide
    }

    private void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        skip(500);
    }

    private String state() {
        return host.screen() + " status " + SopcastService.streamStatus + " quality " + SopcastService.streamQuality;
    }

    private Notification notification() {
        return shadowOf(host.service.get()).getLastForegroundNotification();
    }

    /** The VIEW of a sop:// link to channel 1234 of the test's source, as another app sends it. */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /** The seconds that the window counts to the stop. */
    private static int countToStop(Activity a) {
        Matcher m = Pattern.compile("Stop check in (\\d+) s").matcher(String.valueOf(text(a, R.id.status_activity_count_to_stop)));
        return m.matches() ? Integer.parseInt(m.group(1)) : -9;
    }

    private static boolean shows(Activity a, int text) {
        return a.getString(text).equals(text(a, R.id.status_activity_message));
    }
}
