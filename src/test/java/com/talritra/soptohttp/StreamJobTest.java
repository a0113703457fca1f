/*
 * These Robolectric tests drive the app's main screen, its status screen and the streaming service
 * from start to end, with a local HTTP server (Source) acting as the channel that the P2P client
 * connects to. Each stream test calls launch first, which sets fresh preferences, creates the Host
 * and registers a receiver that records every status broadcast in statuses. The test then feeds
 * the source step by step and polls the screens, preferences and SopcastService's static fields
 * until the expected state shows. Other tests check PortConnectionCounter on real loopback sockets
 * and, through reflection, SopcastService's private line classifier. tearDown stops any running
 * service and closes the source.
 */
package com.talritra.soptohttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/** Job: stream a channel, from the main screen through the P2P client (R.raw.sopclient) to a player. */
@RunWith(RobolectricTestRunner.class)
public class StreamJobTest {
    /**
     * fill and bufferLevels turn a percent of this into a byte total: 1 << 20 is 1,048,576 bytes.
     */
    private static final int FULL = 1 << 20; // the bytes that the client counts as a full buffer
    private final Context app = org.robolectric.RuntimeEnvironment.getApplication();
    /**
     * Status codes in arrival order, as the receiver registered in launch records them; a
     * broadcast without the extra records -1.
     */
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * Set only by the tests that need a source; tearDown closes it when it is set.
     */
    private Source source;
    private Host host;

    @Test
    public void streamsAChannelFromTheMainScreenToAPlayer() throws Exception {
        source = new Source();
        prefs().edit().putString("prefSopcastPrefix1", "sop://127.0.0.1:" + source.port() + "/").commit();
        MainActivity main = launch();
        ((TextView) main.findViewById(R.id.channel_id)).setText("1234");
        main.findViewById(R.id.server_1).performClick();
        main.findViewById(R.id.buttonStart).performClick();
        host.pump();
        Activity status = host.front();
        assertTrue(status instanceof StatusActivity);

        // the source holds its answer: connecting
        assertTrue(host.runUntil(() -> source.path != null && shows(status, R.string.status_connecting), 60000));
        assertEquals("/1234", source.path);
        // answer() releases the handler, which sends a 200 with an open-ended body and writes
        // nothing yet.
        source.answer(); // connected; no data yet
        assertTrue(host.screen() + statuses, host.runUntil(() -> shows(status, R.string.status_connected), 10000));
        // fill(20) sends 209,716 bytes in all. In the bufferLevels table, 20% still gives quality
        // 1, hence graph_1; fill(100) gives quality 10, hence graph_10.
        source.fill(20); // buffering
        assertTrue(host.runUntil(() -> shows(status, R.string.status_buffering) && Host.graph(status) == R.drawable.graph_1, 10000));
        source.fill(100);
        assertTrue(host.runUntil(() -> shows(status, R.string.status_streaming) && Host.graph(status) == R.drawable.graph_10, 10000));
        // indexOf gives the first appearance of each code, so this checks that the codes 0, 1, 2
        // and 4 first appeared in that order.
        assertTrue(statuses.toString(), statuses.indexOf(0) < statuses.indexOf(1) && statuses.indexOf(1) < statuses.indexOf(2)
                && statuses.indexOf(2) < statuses.indexOf(4));

        // remembered: suggestions and the last played stream
        String url = "sop://127.0.0.1:" + source.port() + "/1234";
        assertEquals(url, prefs().getString("prefLastPlayedStream", null));
        assertTrue(prefs().getStringSet("prefAutoCompleteTextView", null).contains("1234"));

        // Play hands the stream to a player, which gets the very bytes of the source; the service counts it
        host.outside.clear();
        // outside was cleared just before, so its first intent is the one that Play sends.
        status.findViewById(R.id.status_play).performClick();
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 5000));
        Intent view = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:" + SopcastService.localPort), view.getData());
        byte[] sent = source.sent();
        // sent() waits until the server thread has written every byte that was fed, and this read
        // through the service's local port must return exactly those bytes.
        assertArrayEquals(sent, read(view.getDataString(), sent.length));
        assertTrue(host.runUntil(() -> PortConnectionCounter.getActiveCount() == 1, 5000));

        // the main screen shows the stream too; its Stop ends the client's process, and the screens show stopped
        status.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        host.pump();
        assertSame(main, host.front());
        assertTrue(shows(main, R.string.status_streaming));
        assertEquals(R.drawable.graph_10, Host.graph(main));
        // The handle is taken while the client runs, so that isAlive can be checked after Stop has
        // ended it; get throws if no such process exists.
        ProcessHandle client = ProcessHandle.of(SopcastService.processId).get();
        ((ViewGroup) main.findViewById(R.id.layoutStreaming)).getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> host.service == null && !client.isAlive() && shows(status, R.string.status_stopped), 10000));
        assertTrue(host.runUntil(() -> host.front() == main, 10000));
        assertTrue(shows(main, R.string.status_stopped));
    }

    @Test
    public void entriesThatStartNothing() {
        // Port 9 is never reached, because every entry below is rejected before any connection.
        prefs().edit().putString("prefSopcastPrefix1", "sop://127.0.0.1:9/").commit();
        MainActivity main = launch();
        TextView entry = main.findViewById(R.id.channel_id);
        for (String text : new String[] {"", "12"}) { // empty, too short: no message either
            entry.setText(text);
            main.findViewById(R.id.buttonStart).performClick();
            assertStartedNothing(main, null);
        }
        // Each later entry removes the previous reason for refusal, so that only the reason under
        // test remains: a valid channel, then a checked server, then the network.
        entry.setText("http://1234");
        main.findViewById(R.id.buttonStart).performClick();
        assertStartedNothing(main, R.string.invalid_url);
        entry.setText("1234");
        ((RadioGroup) main.findViewById(R.id.servers)).clearCheck();
        main.findViewById(R.id.buttonStart).performClick();
        assertStartedNothing(main, R.string.no_server_selected);
        main.findViewById(R.id.server_1).performClick();
        host.setNetwork(false);
        main.findViewById(R.id.buttonStart).performClick();
        assertStartedNothing(main, R.string.no_connectivity);
    }

    @Test
    public void clientErrorsEndTheStream() throws Exception {
        MainActivity main = launch();
        ((TextView) main.findViewById(R.id.channel_id)).setText("sop://nohost.invalid:8902/1234");
        main.findViewById(R.id.buttonStart).performClick();
        assertTrue(host.runUntil(() -> ShadowToast.showedToast(app.getString(R.string.error_dns)) && host.service == null, 60000));

        // The same main screen and Host are reused; deliver sends the link as another app would.
        source = new Source(); // a source that ends once the stream runs
        host.deliver(source.link());
        assertTrue(host.runUntil(() -> source.path != null, 60000));
        source.answer();
        source.fill(100);
        assertTrue(host.runUntil(() -> SopcastService.streamStatus == 4, 10000));
        // end() queues an empty chunk, which ends the handler's loop and closes the response body,
        // so the client sees the stream end.
        source.end();
        assertTrue(host.runUntil(() -> ShadowToast.showedToast(app.getString(R.string.status_ended)) && host.service == null, 10000));
    }

    /** A client that prints a line of its own while it connects and then says nothing: the timeout still ends it. */
    @Test
    public void silentClientTimesOut() throws Exception {
        launch();
        // Set after launch, because launch writes a timeout of 60 that would overwrite it.
        prefs().edit().putString("prefTimeout", "2").commit();
        // Files.write replaces the file's contents. The script prints one line and then sleeps for
        // 30 seconds, longer than both the 2-second timeout and the 15-second wait.
        File client = new File(app.getFilesDir(), "sopclient");
        Files.write(client.toPath(), "#!/bin/sh\necho \"$0 starting\"\nexec sleep 30\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(client.setExecutable(true));
        host.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("sop://127.0.0.1:9/1234")).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // 30 must be among the broadcast statuses, and the service must be gone.
        assertTrue(statuses.toString(), host.runUntil(() -> statuses.contains(30) && host.service == null, 15000));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.status_timeout)));
    }

    /** Connections are counted on the given port alone, not on a longer port that starts with its digits. */
    @Test
    public void connectionCountTakesItsOwnPortAlone() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket shorter = null, longer = null;
        // Start ports lie between 1000 and 5999, so the longer port port*10+1 stays at or below
        // 59991; 1234, for example, pairs with 12341, whose digits start with 1234. If either bind
        // fails, both sockets are dropped and the next port is tried.
        for (int port = 1000 + new Random().nextInt(5000); longer == null; port++) {
            try {
                shorter = new ServerSocket(port, 5, loopback);
                longer = new ServerSocket(port * 10 + 1, 5, loopback);
            } catch (IOException e) {
                if (shorter != null) shorter.close();
                shorter = null;
            }
        }
        try (ServerSocket s = shorter; ServerSocket l = longer; Socket toLonger = new Socket(loopback, l.getLocalPort()); Socket in = l.accept()) {
            // The only open connection is on the longer port, so counting the shorter port must
            // give 0.
            assertEquals(0, PortConnectionCounter.countConnections(s.getLocalPort(), true));
            try (Socket toShorter = new Socket(loopback, s.getLocalPort()); Socket in2 = s.accept()) {
                assertEquals(1, PortConnectionCounter.countConnections(s.getLocalPort(), true));
            }
        }
    }

    /** The fill that the client reports, against the quality 0-10 that the service gives it. */
    @Test
    public void bufferLevels() throws Exception {
        source = new Source();
        launch();
        host.deliver(source.link());
        assertTrue(host.runUntil(() -> source.path != null, 60000));
        source.answer();
        // One byte is below the first level, so the expected quality is 0.
        source.send(1);
        assertTrue(host.runUntil(() -> SopcastService.streamQuality == 0, 10000));
        // Pairs of {fill percent, quality the service gives at that fill}.
        int[][] levels = {{1, 1}, {30, 2}, {50, 3}, {60, 4}, {65, 5}, {70, 6}, {75, 7}, {80, 8}, {85, 9}, {95, 10}};
        for (int[] level : levels) {
            // send takes a running total. For 30%: (30*1048576+99)/100 is 314573, the ceiling of
            // 314572.8, so this sends up to 314572 and quality must stay at 1; fill(30) then adds
            // the last byte.
            source.send((level[0] * (long) FULL + 99) / 100 - 1); // one byte short of the level
            // Gives the client time to report the short total, so the check below sees its result
            // rather than an old value.
            host.run(200);
            assertEquals("fill " + (level[0] - 1), level[1] - 1, SopcastService.streamQuality);
            source.fill(level[0]);
            assertTrue("fill " + level[0], host.runUntil(() -> SopcastService.streamQuality == level[1], 5000));
        }
    }

    @Test
    public void classifiesTheClientLines() throws Exception {
        // The method is private and static; invoke with a null target relies on it being static.
        Method classify = SopcastService.class.getDeclaredMethod("classifyLine", String.class);
        classify.setAccessible(true);
        // The -1 cases show that matching is exact: a trailing space, an extra digit, a leading
        // space, an empty line and null are all unrecognized. The first case shows that REQUEST[
        // is matched at the start of the line.
        Object[][] lines = {
                {"REQUEST[127.0.0.1:40000] GET / HTTP/1.1", 1}, {"Start cache thread.", 2}, {"Start cache thread. ", -1},
                {"speer_msg_exchange_block_info blockStart=2048 fill=1", 3}, {"sply->hook:-17", 4}, {"sply->hook:-170", -1},
                {"Error broker hostname can't be resolved", 5}, {"error: only position independent executables (PIE) are supported.", 6},
                {"retv = -108", 7}, {" REQUEST[", -1}, {"", -1}, {null, -1}};
        // String.valueOf keeps the message readable for the null line; the boxed int result equals
        // the Integer code.
        for (Object[] line : lines) assertEquals(String.valueOf(line[0]), line[1], classify.invoke(null, line[0]));
    }

    @After
    public void tearDown() {
        if (host != null && host.service != null) { // a stream still running: its worker would outlive the test
            host.binder().stop();
            host.runUntil(() -> host.service == null, 10000);
        }
        Host.killLeftoverClient();
        // shutdownNow interrupts handler threads still blocked in feed.take, and handle's catch
        // absorbs the interruption.
        if (source != null) source.close();
    }

    private MainActivity launch() {
        // the client stand-in is a Java program compiled as it starts: slow on a busy machine, where other
        // runs also take ports from 9000 up (the app moves its start port on by 2 each time)
        prefs().edit().putString("prefTimeout", "60").putInt("prefStartPort", 9000 + 2 * new Random().nextInt(45)).commit();
        // A new Host for each launch; the port range above gives even ports from 9000 to 9088.
        host = new Host();
        // Registered before the main screen starts, so that the first status broadcast is not
        // missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("com.devaward.soptohttp.EXTRA_STATUS", -1));
            }
        }, new IntentFilter("com.devaward.soptohttp.action.EVENT"));
        // Waits until the stopped layout is visible, so that every test starts from the stopped
        // state.
        MainActivity main = host.launch();
        assertTrue(host.runUntil(() -> main.findViewById(R.id.layoutStopped).getVisibility() == View.VISIBLE, 10000));
        assertTrue(shows(main, R.string.status_stopped));
        return main;
    }

    /** The VIEW of a sop:// link, as tapping it in another app delivers it. */
    private void assertStartedNothing(MainActivity main, Integer message) {
        // Checks that a Start click began nothing: after a short run the main screen is still in
        // front, no service is bound, and the latest toast is the given message, or no toast at
        // all for null. Resetting the toasts keeps each check to its own toast.
        host.run(100);
        assertSame(main, host.front());
        assertNull(host.service);
        assertEquals(message == null ? null : app.getString(message), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static boolean shows(Activity a, int text) {
        // The two screens show their status text in different views.
        TextView message = a.findViewById(a instanceof MainActivity ? R.id.message : R.id.status_activity_message);
        return message.getText().toString().equals(a.getString(text));
    }

    /** The player: reads the first bytes of the stream. */
    private static byte[] read(String url, int length) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // readNBytes reads until the given length or the end of the stream; the connection
            // closes when the block ends.
            return in.readNBytes(length);
        }
    }

    /** A channel source on 127.0.0.1: answers GET /CHANNEL when told, then streams what it is fed. */
    static final class Source {
        /**
         * Each exchange holds a thread for the whole stream, so a cached pool lets requests run at
         * once.
         */
        private final ExecutorService threads = Executors.newCachedThreadPool();
        private final HttpServer server;
        /**
         * The first item only releases the answer. After that, each non-empty array is written
         * out, and an empty one ends the stream.
         */
        private final LinkedBlockingQueue<byte[]> feed = new LinkedBlockingQueue<>();
        /**
         * The server thread writes and the test thread reads, so both access it under its lock.
         */
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        /**
         * A fixed seed gives the same bytes on every run.
         */
        private final Random random = new Random(7);
        /**
         * The running total already queued; only the test thread touches it.
         */
        private long fed;
        /**
         * Written by the server thread and polled by the test thread.
         */
        volatile String path;

        Source() throws Exception {
            // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::handle);
            server.setExecutor(threads);
            server.start();
        }

        private void handle(HttpExchange exchange) {
            path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                feed.take();
                // A length of 0 gives a chunked body with no fixed end.
                exchange.sendResponseHeaders(200, 0);
                // Flushing after each chunk passes it on at once, so the client's fill follows
                // each send.
                for (byte[] chunk; (chunk = feed.take()).length > 0; out.flush()) {
                    out.write(chunk);
                    synchronized (sent) {
                        sent.write(chunk);
                    }
                }
            } catch (Exception e) {
                // closed by the test
            }
        }

        int port() {
            return server.getAddress().getPort();
        }

        /** The sop:// link of channel 1234 of this source, as another app or a web page opens it. */
        Intent link() {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("sop://127.0.0.1:" + port() + "/1234"))
                    .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        void answer() {
            feed.add(new byte[0]);
        }

        /** Streams on until the client's buffer is filled to the given percent. */
        void fill(int percent) {
            // Rounds up: fill(20) gives (20971520+99)/100 = 209716.
            send((percent * (long) FULL + 99) / 100);
        }

        void send(long total) {
            // The chunk tops the total up from fed.
            byte[] chunk = new byte[(int) (total - fed)];
            random.nextBytes(chunk);
            fed = total;
            // An empty chunk is never queued, since it would end the stream.
            if (chunk.length > 0) feed.add(chunk);
        }

        void end() {
            feed.add(new byte[0]);
        }

        byte[] sent() throws InterruptedException {
            // Waits up to 500 × 10 ms for the server thread to write all fed bytes.
            for (int i = 0; i < 500 && sent.size() < fed; i++) Thread.sleep(10);
            synchronized (sent) {
                return sent.toByteArray();
            }
        }

        void close() {
            // Stops at once, without waiting for open exchanges to finish.
            server.stop(0);
            threads.shutdownNow();
        }
    }
}
