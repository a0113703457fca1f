/*
 * Drives the app from outside, as another app would, and checks what comes back. Inputs are VIEW
 * intents to the status window, service intents with START, TEST, STOP or no action, and stop
 * broadcasts. A receiver registered in setUp copies every event broadcast, under both the new and
 * the legacy action, into one list in arrival order, and the helpers statuses and last read that
 * list. Each test makes a local stream source, delivers its link, answers and feeds it, then polls
 * the host's loop until the status, the front window or the service's end is reached. tearDown
 * kills any leftover client, closes the source and resets the two statics that tests change.
 */
package com.talritra.soptohttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Job: the intents and broadcasts with which other apps drive the app. */
@RunWith(RobolectricTestRunner.class)
public class IntentApiJobTest {
    /**
     * Prefix joined to every action name and to the new extra names; the legacy extras, such as
     * sop_status, are read under bare names.
     */
    private static final String X = "com.devaward.soptohttp.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> events = new ArrayList<>(); // what a receiver of another app gets, both actions in order
    /**
     * Null until a test makes one, so tearDown closes it only when set; the broadcast test
     * replaces it once per round.
     */
    private StreamJobTest.Source source;
    private Host host;
    /**
     * Running total that feed passes to source.send, raised by 4096 on each call; tests seed it
     * before their first feed.
     */
    private long fed;

    @Before
    public void setUp() {
        host = new Host();
        // Both actions share one receiver, so each new event and its legacy twin land next to each
        // other in events; the broadcast test relies on that pairing.
        IntentFilter filter = new IntentFilter(X + "action.EVENT");
        filter.addAction(X + "sopcast_event");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The copy keeps the extras as they were when received.
                events.add(new Intent(intent));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Host.killLeftoverClient();
        if (source != null) source.close();
        StatusActivity.makePrivate = false; // statics outlive the test
        // Like makePrivate, startedBy is a static that a test can change, so each test begins with
        // it at 2.
        SopcastService.startedBy = 2;
    }

    /** A VIEW from another app with every extra set against its default, up to streaming, Play and the window's Stop. */
    @Test
    public void viewWithExtrasStreamsAndPlaysInTheGivenPlayer() throws Exception {
        // The package installed here is what the last assertion ties to an interstitial count of
        // zero.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo tvStreams = new PackageInfo();
        tvStreams.packageName = "com.devaward.tvstreams";
        pm.installPackage(tvStreams);
        // A second player gives the user a choice of their own, which video_player_forced must
        // override.
        installPlayer("org.example.other");
        prefs().edit().putString("prefVideoPlayerPackage", "org.example.other").commit(); // the user's player
        ShadowTrafficStats.setTotalRxBytes(50000); // the device's traffic counters
        ShadowTrafficStats.setTotalTxBytes(2000);
        MainActivity main = host.launch();
        // Waits for the first-run setup, marked by isInitialized, before the VIEW arrives.
        assertTrue(host.runUntil(() -> prefs().getBoolean("isInitialized", false), 10000));

        source = new StreamJobTest.Source();
        Bundle playerExtras = new Bundle();
        playerExtras.putString("position", "live");
        // make_private should hide the address and Save and keep the stream out of history,
        // show_counter false should hide the stop countdown, and the player extras must reach the
        // Play intent that assertPlayed checks.
        Intent view = source.link().putExtra("stream_name", "Channel One").putExtra("make_private", true)
                .putExtra("video_player_package", "org.example.player").putExtra("video_player_extras", playerExtras)
                .putExtra("video_player_forced", true).putExtra("show_local_address", true).putExtra("show_memory", true)
                .putExtra("show_counter", false).putExtra("version_pro", true);
        // A copy is delivered so that view stays unchanged for the second delivery.
        host.deliver(new Intent(view));
        Activity status = host.front();
        assertTrue(status instanceof StatusActivity);
        source.answer();
        source.fill(100);
        // Waits for status 4, the streaming message and the memory row all at once, allowing up to
        // 20 s.
        assertTrue(host.runUntil(() -> SopcastService.streamStatus == 4 && text(status, R.id.status_activity_message).equals(app.getString(R.string.status_streaming))
                && status.findViewById(R.id.status_activity_memory).getVisibility() == View.VISIBLE, 20000));
        assertEquals("/1234", source.path);
        assertEquals("Channel One", text(status, R.id.status_activity_name));
        assertEquals(View.GONE, status.findViewById(R.id.status_activity_stream).getVisibility()); // private: no address,
        assertEquals(View.GONE, status.findViewById(R.id.status_save).getVisibility()); // no Save,
        assertNull(prefs().getString("prefLastPlayedStream", null)); // not remembered
        assertNull(prefs().getStringSet("prefAutoCompleteTextView", null));
        // The local address still shows and ends with the service's port, though the stream
        // address is hidden.
        assertTrue(text(status, R.id.status_activity_local_url).endsWith(":" + SopcastService.localPort));
        // Runs 1.2 s of the loop so that a countdown would have had time to appear.
        host.run(1200);
        assertEquals(View.GONE, status.findViewById(R.id.status_activity_count_to_stop).getVisibility());

        // Play opens the given player, before the user's own (forced), with the given extras
        host.outside.clear();
        // outside was just emptied, so assertPlayed sees only the intent this click sends.
        status.findViewById(R.id.status_play).performClick();
        host.pump();
        assertPlayed();
        // the same address again: the running stream plays at once
        int pid = SopcastService.processId;
        host.outside.clear();
        host.deliver(new Intent(view));
        assertPlayed();
        assertEquals(pid, SopcastService.processId);
        assertEquals(4, SopcastService.streamStatus);

        // the window's Stop tells other apps (80, with the bitrate extras) and stops; TV Streams Pro: no interstitial
        events.clear();
        status.findViewById(R.id.status_stop).performClick();
        // Done when the service is gone and the main window is in front again.
        assertTrue(host.runUntil(() -> host.service == null && host.front() == main, 15000));
        // events was cleared before the click, so index 0 is the first broadcast after Stop:
        // status 80 under the new action.
        Intent stop = events.get(0);
        assertEquals(80, stop.getIntExtra(X + "EXTRA_STATUS", -1));
        assertEquals(source.link().getDataString(), stop.getStringExtra(X + "EXTRA_STREAM_URL"));
        assertTrue(stop.hasExtra(X + "EXTRA_BITRATE_AVERAGE") && stop.hasExtra(X + "EXTRA_BITRATE_MAX"));
        assertTrue(stop.getLongExtra(X + "EXTRA_BITRATE_PERIOD", -1) > 0);
        // The last new-action event is the final 99 that follows the 80.
        assertEquals(99, last(X + "action.EVENT").getIntExtra(X + "EXTRA_STATUS", -1));
        assertEquals(0, prefs().getLong("prefInterstitialViews", 0));
    }

    /** An address that the pattern refuses, or another scheme, closes the window and starts nothing. */
    @Test
    public void refusedAddressesCloseTheWindow() {
        // Each address differs from an accepted link in one part: the path, the port or the
        // scheme.
        for (String address : new String[] {"sop://127.0.0.1:8902/channel", "sop://127.0.0.1/1234", "http://127.0.0.1:8902/1234"}) {
            host.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(address)).setClassName(app, StatusActivity.class.getName()));
            assertTrue(address, host.runUntil(() -> host.front() == null, 5000));
            assertNull(host.service);
        }
        // No event at all, since no stream ever started.
        assertTrue(events.isEmpty());
    }

    /** A VIEW that gives the link in its extra alone, without data, starts the stream as well. */
    @Test
    public void viewWithTheLinkInItsExtraAloneStreams() throws Exception {
        source = new StreamJobTest.Source();
        // The intent has no data, so the link can only come from EXTRA_STREAM_URL.
        host.deliver(new Intent(Intent.ACTION_VIEW).setClassName(app, StatusActivity.class.getName())
                .putExtra(X + "EXTRA_STREAM_URL", source.link().getDataString()));
        // Waiting on source.path shows the link reached the source, and /1234 is the path the link
        // carries.
        assertTrue(host.runUntil(() -> source.path != null, 20000));
        assertEquals("/1234", source.path);
        assertTrue(host.front() instanceof StatusActivity);
        host.binder().stop(); // its end reaches no later test
        assertTrue(host.runUntil(() -> host.service == null, 15000));
    }

    /** TEST: no status window, no start buffer, and the stream stops when its player leaves. */
    @Test
    public void testStartEndsWhenItsPlayerLeaves() throws Exception {
        source = new StreamJobTest.Source();
        // Sent straight to the service component; no activity is opened, as the last assertion
        // checks.
        app.startService(service(X + "action.TEST").putExtra(X + "EXTRA_STREAM_URL", source.link().getDataString())
                .putExtra(X + "EXTRA_STREAM_NAME", "Check"));
        host.pump();
        source.answer();
        source.send(fed = 1000); // far below the start buffer
        assertTrue(host.runUntil(() -> SopcastService.streamStatus == 4, 20000));
        Intent streaming = last(X + "action.EVENT");
        assertEquals(4, streaming.getIntExtra(X + "EXTRA_STATUS", -1));
        // Buffer 0 at status 4 shows no start buffer was awaited, unlike the START case, where it
        // is at least 4.
        assertEquals(0, streaming.getIntExtra(X + "EXTRA_BUFFER", -1));
        // The legacy test shows that 3 also selects test mode for a start without an action.
        assertEquals(3, streaming.getIntExtra(X + "EXTRA_STARTED_BY", -1));
        assertEquals("Check", SopcastService.streamName);

        // A handle on the client process, so the test can check that the process itself ended and
        // not only the service.
        ProcessHandle client = ProcessHandle.of(SopcastService.processId).get();
        play(1000);
        // feed runs first on every poll and returns true, so the source keeps streaming 4096 bytes
        // at a time while the service and process are checked.
        assertTrue(host.runUntil(() -> feed() && host.service == null && !client.isAlive(), 20000));
        // Both 5 and 6 must appear among the new-action statuses, in any order.
        assertTrue(statuses().containsAll(List.of(5, 6)));
        assertEquals(99, last(X + "action.EVENT").getIntExtra(X + "EXTRA_STATUS", -1));
        assertTrue(last(X + "action.EVENT").getBooleanExtra(X + "EXTRA_FORCED_STOP", false));
        // No window was opened at any time.
        assertTrue(host.activities.isEmpty());
    }

    /**
     * START from another app: the broadcasts that another app gets for the stream, each with its legacy twin; then the
     * stop broadcasts, each of which stops the stream.
     */
    @Test
    public void broadcastsOfOneStreamAndStopsByBroadcast() throws Exception {
        // Two rounds: the bare stop_sopcast first, then the prefixed STOP; only the first round
        // checks the whole event list.
        for (String stop : new String[] {"stop_sopcast", X + "action.STOP"}) {
            events.clear();
            // Closes the previous round's source before making a new one.
            if (source != null) source.close();
            source = new StreamJobTest.Source();
            String url = source.link().getDataString();
            app.startService(service(X + "action.START").putExtra(X + "EXTRA_STREAM_URL", url)
                    .putExtra(X + "EXTRA_STREAM_NAME", "Channel One").putExtra(X + "EXTRA_STARTED_BY", 2));
            host.pump();
            source.answer();
            source.fill(100);
            // Seeds the total at 1 << 20 = 1048576, so the first feed sends 1052672.
            fed = 1 << 20;
            assertTrue(host.runUntil(() -> SopcastService.streamStatus == 4, 20000));
            assertTrue(host.front() instanceof StatusActivity); // started by 2: the status window shows
            assertEquals("Channel One", text(host.front(), R.id.status_activity_name));
            ProcessHandle client = ProcessHandle.of(SopcastService.processId).get();
            // Only the first round attaches a player, so only it should see status 6.
            if (stop.equals("stop_sopcast")) { // a player comes and goes
                play(1000);
                assertTrue(host.runUntil(() -> feed() && statuses().contains(6), 20000));
            }

            // The stop arrives as a broadcast, not as a service intent.
            app.sendBroadcast(new Intent(stop));
            assertTrue(stop, host.runUntil(() -> host.service == null && !client.isAlive(), 15000));
            Intent stopped = last(X + "action.EVENT");
            assertEquals(99, stopped.getIntExtra(X + "EXTRA_STATUS", -1));
            assertTrue(stopped.getBooleanExtra(X + "EXTRA_FORCED_STOP", false));
            // The STOP round ends after the stop checks.
            if (!stop.equals("stop_sopcast")) continue;

            // With the 3s removed and repeats collapsed, the statuses must come in exactly this
            // order.
            assertEquals(List.of(0, 1, 2, 4, 5, 6, 99), statuses().stream().filter(s -> s != 3).distinct().collect(Collectors.toList()));
            assertEquals(10, events.stream().filter(e -> e.getIntExtra(X + "EXTRA_STATUS", -1) == 6).findFirst().get()
                    .getIntExtra(X + "EXTRA_BUFFER", -1)); // full as the player left
            // Steps by 2 because each new event is directly followed by its legacy twin; this
            // needs events to hold an even count.
            for (int i = 0; i < events.size(); i += 2) {
                Intent event = events.get(i), legacy = events.get(i + 1);
                assertEquals(X + "action.EVENT", event.getAction());
                assertEquals(X + "sopcast_event", legacy.getAction());
                int status = event.getIntExtra(X + "EXTRA_STATUS", -1);
                assertEquals(url, event.getStringExtra(X + "EXTRA_STREAM_URL"));
                assertEquals(SopcastService.localPort, event.getIntExtra(X + "EXTRA_PORT", -1));
                // Every status but 0 must carry the client's pid.
                if (status != 0) assertEquals(client.pid(), event.getIntExtra(X + "EXTRA_PID", -1));
                assertEquals(2, event.getIntExtra(X + "EXTRA_STARTED_BY", -1));
                // A missing extra reads as true, so every status other than 99 must carry false
                // explicitly.
                assertEquals(status == 99, event.getBooleanExtra(X + "EXTRA_FORCED_STOP", true));
                assertFalse(event.hasExtra(X + "EXTRA_ERROR"));
                if (status == 4) assertTrue(event.getIntExtra(X + "EXTRA_BUFFER", -1) >= 4); // the start buffer
                assertEquals(status, legacy.getIntExtra("sop_status", -1));
                assertEquals(url, legacy.getStringExtra("stream_url"));
                // Legacy reads default to -2 against -1 on the new side, so a value missing from
                // both intents can't match by accident.
                assertEquals(event.getIntExtra(X + "EXTRA_PORT", -1), legacy.getIntExtra("port_out", -2));
                assertEquals(event.getIntExtra(X + "EXTRA_PID", -1), legacy.getIntExtra("process_id", -2));
                assertEquals(event.getIntExtra(X + "EXTRA_BUFFER", -1), legacy.getIntExtra("stream_quality", -2));
                assertEquals(2, legacy.getIntExtra("service_started_by", -1));
                assertEquals(status == 99, legacy.getBooleanExtra("forced_stop", true));
            }
        }
    }

    /** The legacy start without an action runs in test mode only when started by 3; STOP ends the stream. */
    @Test
    public void legacyStartAndStopIntent() throws Exception {
        source = new StreamJobTest.Source();
        // No action and no service_started_by: the service must do nothing with this.
        Intent legacy = new Intent().setComponent(host.serviceName).putExtra("stream_url", source.link().getDataString()).putExtra("stream_name", "Legacy");
        app.startService(new Intent(legacy));
        host.pump();
        // Waits up to 5 s for the service to be gone again.
        assertTrue(host.runUntil(() -> host.service == null, 5000)); // without service_started_by=3 it does nothing
        assertTrue(events.isEmpty());
        assertNull(source.path);

        // putExtra changes legacy itself, so this is the same intent plus service_started_by 3.
        app.startService(legacy.putExtra("service_started_by", 3));
        host.pump();
        source.answer();
        source.send(1000);
        assertTrue(host.runUntil(() -> SopcastService.streamStatus == 4, 20000));
        assertEquals("Legacy", SopcastService.streamName);
        assertEquals(3, last(X + "action.EVENT").getIntExtra(X + "EXTRA_STARTED_BY", -1));
        assertTrue(host.activities.isEmpty());

        ProcessHandle client = ProcessHandle.of(SopcastService.processId).get();
        // STOP as a service intent, the third way to stop.
        app.startService(service(X + "action.STOP"));
        assertTrue(host.runUntil(() -> host.service == null && !client.isAlive(), 15000));
        assertEquals(99, last(X + "action.EVENT").getIntExtra(X + "EXTRA_STATUS", -1));
    }

    /**
     * Service intents name the component, so delivery does not rest on an intent filter.
     */
    private Intent service(String action) {
        return new Intent(action).setComponent(host.serviceName);
    }

    /**
     * Checks the newest outside intent: a VIEW of the local http address with the port, addressed
     * to the given package, with the given extra and the stream name as title.
     */
    private void assertPlayed() {
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 5000));
        Intent play = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:" + SopcastService.localPort), play.getData());
        assertEquals("org.example.player", play.getPackage());
        assertEquals("live", play.getStringExtra("position"));
        assertEquals("Channel One", play.getStringExtra("title"));
    }

    /** A player that reads the first bytes of the stream and leaves. */
    private static void play(int length) throws Exception {
        // Reading exactly length bytes and then closing the stream is how the player leaves.
        try (InputStream in = new URL("http://127.0.0.1:" + SopcastService.localPort).openStream()) {
            assertEquals(length, in.readNBytes(length).length);
        }
    }

    /** Streams on a little, so that the client finds a player that left. */
    private boolean feed() {
        // Returns true so it can lead an && chain in a runUntil condition and run on every poll.
        source.send(fed += 4096);
        return true;
    }

    private List<Integer> statuses() {
        // Keeps only new-action events, by suffix, so each broadcast pair counts once.
        return events.stream().filter(e -> e.getAction().endsWith("EVENT")).map(e -> e.getIntExtra(X + "EXTRA_STATUS", -1)).collect(Collectors.toList());
    }

    private Intent last(String action) {
        // Walks backwards so the newest match wins, and fails the test if none matches.
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i).getAction().equals(action)) return events.get(i);
        throw new AssertionError("no " + action);
    }

    private void installPlayer(String pkg) throws Exception {
        ComponentName player = new ComponentName(pkg, pkg + ".PlayerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String text(Activity a, int id) {
        // The view with this id must be a TextView, or the cast fails.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
