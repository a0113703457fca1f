/*
 * Runs the app under Robolectric against a local HTTPS config server and checks how the
 * remote-config fetch writes the default and temporary preference files, and when it fires at all.
 * serve() builds a TLS context from a newly generated key, starts the server and a loopback
 * CONNECT proxy, and points HttpsURLConnection's default socket factory and the JVM https proxy
 * properties at them; stop() puts those back. The server records each request URI and the proxy
 * each CONNECT line in shared static lists, and every request gets the static status and body that
 * the running test set. Tests call start() to rerun the application's onCreate, and settle() to
 * wait for the AsyncTask queue and drain the main looper before asserting.
 */
package com.talritra.soptohttp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Remote configuration: the config server is served over TLS on loopback, with a certificate made
 * for its name, and reached through a tunnel set as the JVM's https.proxyHost/https.proxyPort, so
 * the address in RemoteConfigTask stays as it is.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS, as Robolectric's Conscrypt breaks its start
public class RemoteConfigJobTest {
    /**
     * One day in milliseconds (86,400,000), used to age stored update timestamps by whole days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Written by server threads and read by the test thread, hence the copy-on-write list; setUp
     * clears it after the app's own start fetch.
     */
    private static final List<URI> requests = new CopyOnWriteArrayList<>();
    private static final List<String> tunnels = new CopyOnWriteArrayList<>();
    /**
     * Served to every request; volatile because server threads read what the test thread writes;
     * tearDown resets both to 200 and an empty prefs document.
     */
    private static volatile int status = 200;
    private static volatile String body = "<prefs/>";
    private static HttpsServer server;
    private static ServerSocket proxy;
    /**
     * The values from before serve() changed them, so stop() can reinstall them; a null property
     * is cleared by restore() rather than set.
     */
    private static SSLSocketFactory tlsBefore;
    private static String proxyHost, proxyPort;
    /**
     * The default uncaught exception handler from before the test, put back in tearDown.
     */
    private Thread.UncaughtExceptionHandler handler;
    /**
     * Gives the application under test (host.app) and, in the tests, network state and activity
     * launches.
     */
    private Host host;
    private SopToHttpApplication app;
    /**
     * prefs is the default preferences file; temp is "tempPreferences", where served entries
     * marked prefEditor="temp" are written.
     */
    private SharedPreferences prefs, temp;

    /** Before any app of this class starts: the app fetches at its start too. */
    @BeforeClass
    public static void serve() throws Exception {
        // CN and DNS SAN both name the host the app requests, so hostname verification passes
        // although the connection ends on loopback.
        SSLContext tls = tls("www.config-server.example");
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // One context on "/" answers every path.
        server.createContext("/", ex -> {
            // getRequestURI holds only path and query, so the absolute URI is rebuilt from the
            // Host header; tests read host, path and query from it.
            requests.add(URI.create("https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI()));
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Connection", "close"); // each fetch opens its own tunnel
            // The exact byte length is given, so the response is sent with a Content-Length rather
            // than chunked.
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Loopback only; its port is what https.proxyPort is set to below.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each accepted client gets its own tunnel thread; the loop ends when proxy.close() makes
        // accept() throw.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client)).start();
                }
            } catch (IOException e) {
                // closed after the tests
            }
        });
        // A daemon thread cannot keep the JVM alive after the tests.
        accept.setDaemon(true);
        accept.start();
        // Kept so stop() can reinstall it.
        tlsBefore = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory()); // the device trusts the server's certificate
        // Either may be null when unset; restore() handles that.
        proxyHost = System.getProperty("https.proxyHost");
        proxyPort = System.getProperty("https.proxyPort");
        // With these set, HttpsURLConnection reaches any https host by a CONNECT through the local
        // proxy, which forwards every tunnel to the local server whatever host it names.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    @AfterClass
    public static void stop() throws IOException {
        // Stops at once, with no wait for open exchanges.
        server.stop(0);
        // Closing the socket makes accept() throw, which ends the accept thread.
        proxy.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(tlsBefore);
        restore("https.proxyHost", proxyHost);
        restore("https.proxyPort", proxyPort);
    }

    /** A key and a self-signed certificate for the host, made by the JDK's keytool; trusted by the context. */
    private static SSLContext tls(String host) throws Exception {
        // createTempFile only reserves a unique name; deleting it gives keytool a path with no
        // file, so it creates a new keystore instead of trying to load an empty one.
        File store = File.createTempFile("config-server", ".p12");
        store.delete();
        // keytool of the running JDK (java.home) makes a 2048-bit RSA key valid for two days;
        // inheritIO puts its output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
        // A nonzero exit fails class setup before any test runs.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        // The keys are in memory now, so the file is no longer needed.
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as trust store, so a client using this context trusts the
        // self-signed certificate it holds.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom means the default source of randomness.
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    /** The proxy's part: takes the CONNECT request, then passes the bytes both ways to the server. */
    private static void tunnel(Socket client) {
        // One server connection per tunnel; try-with-resources closes both sockets once both
        // directions have ended.
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time up to the blank line ending the request head, so no byte of
            // the TLS handshake after it is consumed; stops early at end of stream.
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head.append((char) b);
            // A client that closes before a full line leaves no CRLF, substring throws and the
            // tunnel ends in the catch below.
            tunnels.add(head.substring(0, head.indexOf("\r\n")));
            // ISO-8859-1 maps each character to one byte.
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // Client-to-server copy on its own thread; when the client's stream ends,
            // shutdownOutput passes end of stream to the server while the reply can still come
            // back.
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(s.getOutputStream());
                    s.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            up.start();
            // Server-to-client copy on this thread; it ends when the server closes after its
            // Connection: close response.
            s.getInputStream().transferTo(c.getOutputStream());
            // The sockets must stay open until the other direction has finished too.
            up.join();
        } catch (Exception ignored) {
        }
    }

    /** The fetch of the app's own start ends first; each test starts it again when it needs it. */
    @Before
    public void setUp() throws InterruptedException {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Host creation brings up the app, whose start may fetch from the server set up in
        // serve().
        host = new Host();
        app = (SopToHttpApplication) host.app;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        temp = app.getSharedPreferences("tempPreferences", Context.MODE_PRIVATE);
        // Must come before the clears, or the start fetch's request and tunnel would land in the
        // lists after them.
        settle();
        requests.clear();
        tunnels.clear();
        // With no stored update time the next start() fetches, as
        // fetchAtStartAppliesEachTypeToItsFile relies on.
        prefs.edit().remove("prefUpdateTimestamp").commit();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Lets any fetch the test started finish before status and body are reset, so it cannot
        // read the next test's values.
        settle();
        status = 200;
        body = "<prefs/>";
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private static void restore(String key, String value) {
        // System.setProperty rejects a null value, so an unset property is cleared instead.
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    /** The app starts again (its process comes up) and its fetch, if any, ends. */
    private void start() throws InterruptedException {
        // Calls onCreate again on the same application object, so its start logic runs with the
        // preferences as they are now.
        app.onCreate();
        settle();
    }

    /** Waits for the AsyncTasks queued so far, then delivers their results on the main thread. */
    private void settle() throws InterruptedException {
        // AsyncTask.execute uses the serial executor, which runs tasks one at a time in order, so
        // the latch counts down only after every task queued before it; 20 seconds bounds the wait
        // instead of hanging.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Runs what the tasks posted back, such as onPostExecute, on Robolectric's paused main
        // looper.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Splits the raw query on "&" and the first "=", URL-decoding only values; a part without "="
     * maps to null, and the LinkedHashMap keeps parameter order for checking.
     */
    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String p : uri.getRawQuery().split("&")) {
            String[] kv = p.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : null);
        }
        return q;
    }

    /**
     * pref("a", "INTEGER", "3", false) gives <pref prefName="a" prefType="INTEGER"
     * prefValue="3"/>; inTemp adds prefEditor="temp", sending the value to the temporary file.
     */
    private static String pref(String name, String type, String value, boolean inTemp) {
        return "<pref prefName=\"" + name + "\" prefType=\"" + type + "\" prefValue=\"" + value + "\""
                + (inTemp ? " prefEditor=\"temp\"" : "") + "/>";
    }

    /**
     * One minute either way covers the time between the test reading the clock and the app storing
     * its own.
     */
    private static void assertNear(long expected, long actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 60_000);
    }

    @Test
    public void fetchAtStartAppliesEachTypeToItsFile() throws Exception {
        // A stored value that the served empty string must remove.
        prefs.edit().putString("prefShareUrl", "https://old.example/").commit();
        // A temporary value absent from the served document, so it must be gone afterwards.
        temp.edit().putBoolean("prefAdTestMode", true).commit();
        // One entry per type; prefServerIp1 gives its value as padded element text, expected back
        // trimmed, and the STRINGSET value is split at the comma into two trimmed entries.
        body = "<prefs>" + pref("prefShareUrl", "STRING", "", false)
                + "<pref prefName=\"prefServerIp1\" prefType=\"STRING\"> 10.1.2.3 </pref>"
                + pref("prefInterstitialStatusRate", "INTEGER", "3", false)
                + pref("prefBannerEnabled", "BOOLEAN", "false", true)
                + pref("prefAutoCompleteTextView", "STRINGSET", "123456, sop://broker.example:3912/789", false)
                + pref("prefInterstitialStatusMinInterval", "LONG", "9000", true)
                + pref("prefUpdateCancelEnabled", "BOOLEAN", "true", false) + "</prefs>";
        start();

        assertEquals(1, requests.size());
        assertEquals("CONNECT www.config-server.example:443 HTTP/1.1", tunnels.get(0)); // over TLS, to the default port
        assertEquals("www.config-server.example", requests.get(0).getHost());
        assertEquals("/soptohttp/app/p.php", requests.get(0).getPath());
        // An empty STRING value removes the key rather than storing an empty string.
        assertFalse(prefs.contains("prefShareUrl"));
        assertEquals("10.1.2.3", prefs.getString("prefServerIp1", null));
        assertEquals(3, prefs.getInt("prefInterstitialStatusRate", 0));
        assertEquals(new HashSet<>(Arrays.asList("123456", "sop://broker.example:3912/789")), prefs.getStringSet("prefAutoCompleteTextView", null));
        assertTrue(prefs.getBoolean("prefUpdateCancelEnabled", false));
        assertFalse(temp.getBoolean("prefBannerEnabled", true));
        assertEquals(9000L, temp.getLong("prefInterstitialStatusMinInterval", 0));
        // Entries marked temp stay out of the default file, and unmarked ones out of the temporary
        // file.
        assertFalse(prefs.contains("prefBannerEnabled") || prefs.contains("prefInterstitialStatusMinInterval"));
        assertFalse(temp.contains("prefServerIp1"));
        // the temporary file holds only what the last fetch served, and the app reads it first
        assertFalse(temp.contains("prefAdTestMode"));
        // A key held by the temporary file resolves to it; other keys resolve to the default file.
        assertSame(temp, AppUtils.getPreferencesForKey("prefBannerEnabled"));
        assertSame(prefs, AppUtils.getPreferencesForKey("prefServerIp1"));
    }

    @Test
    public void startFetchesOnlyOnANetworkAfterTheUpdateDelayAndSoonerAfterManyClicks() throws Exception {
        // Read before the starts, so the stored times compared with it are slightly later.
        long now = System.currentTimeMillis();
        // Without a network the start makes no request at all.
        host.setNetwork(false);
        start();
        assertEquals(0, requests.size());

        host.setNetwork(true);
        // Two days old against the default seven-day delay: not due, and the stored time is left
        // as it was.
        prefs.edit().putLong("prefUpdateTimestamp", now - 2 * DAY).commit();
        start();
        assertEquals(0, requests.size());
        assertEquals(now - 2 * DAY, prefs.getLong("prefUpdateTimestamp", 0));

        // the delay in days may come from the temporary file
        temp.edit().putLong("prefUpdateDelay", 1).commit();
        start();
        assertEquals(1, requests.size());
        assertNear(now, prefs.getLong("prefUpdateTimestamp", 0));

        // a high click rate stores a time that falls due one day from now (default delay 7 days)
        prefs.edit().putLong("prefUpdateTimestamp", 0).putLong("prefBannerClicks", 10).putLong("prefBannerViews", 50).commit();
        start();
        assertEquals(2, requests.size());
        assertNear(now - 6 * DAY, prefs.getLong("prefUpdateTimestamp", 0));
    }

    @Test
    public void plainWordsInTheChannelInputAskForTheirCampaign() throws Exception {
        // The stored public address the app reads when it builds the campaign request.
        prefs.edit().putString("prefPublicIp", "10.0.0.1").commit();
        body = "<prefs>" + pref("prefShareUrl", "STRING", "https://share.example/c", false) + "</prefs>";
        // launch, pump and settle let the start fetch end before the list is cleared, so only the
        // campaign request is counted.
        MainActivity main = host.launch();
        host.pump();
        settle();
        requests.clear();

        ((TextView) main.findViewById(R.id.channel_id)).setText("Summer Promo 2");
        main.findViewById(R.id.buttonStart).performClick();
        settle();
        host.pump();

        assertEquals(1, requests.size());
        Map<String, String> q = query(requests.get(0));
        // Names and order of the parameters are checked exactly.
        assertEquals(Arrays.asList("v", "vc", "t", "i", "f", "c", "locale"), Arrays.asList(q.keySet().toArray()));
        assertEquals("4.39", q.get("v"));
        assertEquals("59", q.get("vc"));
        assertTrue(q.get("t"), q.get("t").matches("[0-9]+"));
        assertEquals("4948484849", q.get("i"));
        assertTrue(q.get("f"), q.get("f").matches("[0-9]+"));
        // The campaign words are sent lower-cased.
        assertEquals("summer promo 2", q.get("c"));
        assertEquals(Locale.getDefault().toString(), q.get("locale"));
        assertEquals("https://share.example/c", prefs.getString("prefShareUrl", null));
        // the words are still refused as a channel
        assertEquals(main.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());

        // an address is no campaign
        ((TextView) main.findViewById(R.id.channel_id)).setText("sop://summer");
        main.findViewById(R.id.buttonStart).performClick();
        settle();
        assertEquals(1, requests.size());
    }

    @Test
    public void raisedClearVersionsDeleteAppFilesAndUnlistedPrefs() throws Exception {
        // The app's data directory, the parent of its cache directory, where lib/ lies.
        File data = app.getCacheDir().getParentFile();
        File note = new File(app.getFilesDir(), "note.txt");
        File nested = new File(app.getFilesDir(), "logs/today.log");
        // sopclient and lib/libsop.so must survive the clearing, while other files, nested ones
        // too, are deleted.
        File client = new File(app.getFilesDir(), "sopclient");
        File lib = new File(data, "lib/libsop.so");
        for (File f : new File[] {note, nested, client, lib}) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[] {1});
        }
        // Stored versions of 2; prefTimeout must survive the preference clearing and
        // prefLastPlayedStream must not.
        prefs.edit().putInt("prefClearApplicationData", 2).putInt("prefClearAllPreferences", 2)
                .putString("prefTimeout", "30").putString("prefLastPlayedStream", "sop://broker.example:3912/123").commit();

        // versions served as they were stored: nothing is cleaned
        body = "<prefs>" + pref("prefClearApplicationData", "INTEGER", "2", false)
                + pref("prefClearAllPreferences", "INTEGER", "2", false) + "</prefs>";
        start();
        assertEquals(1, requests.size());
        assertTrue(note.exists() && nested.exists());
        assertTrue(prefs.contains("prefLastPlayedStream"));

        // Reset so the next start() fetches again.
        prefs.edit().putLong("prefUpdateTimestamp", 0).commit();
        // Raises both served versions from 2 to 3, above the stored ones.
        body = body.replace("\"2\"", "\"3\"");
        start();
        assertEquals(2, requests.size());
        assertFalse(note.exists());
        assertFalse(nested.exists());
        assertTrue(client.exists());
        assertTrue(lib.exists());
        assertEquals("30", prefs.getString("prefTimeout", null));
        assertFalse(prefs.contains("prefLastPlayedStream"));
    }

    @Test
    public void failedFetchChangesNothing() throws Exception {
        File note = new File(app.getFilesDir(), "note.txt");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), new byte[] {1});
        prefs.edit().putString("prefShareUrl", "https://kept.example/").putString("prefLastPlayedStream", "sop://broker.example:3912/123").commit();
        temp.edit().putBoolean("prefBannerEnabled", false).commit();
        String served = "<prefs>" + pref("prefShareUrl", "STRING", "https://new.example/", false)
                + pref("prefClearApplicationData", "INTEGER", "5", false)
                + pref("prefClearAllPreferences", "INTEGER", "5", false) + "</prefs>";

        // an error status, then a document cut short
        for (int i = 0; i < 2; i++) {
            status = i == 0 ? 500 : 200;
            body = i == 0 ? served : served.substring(0, served.length() - 10);
            prefs.edit().putLong("prefUpdateTimestamp", 0).commit();
            // Copies of both files from before the attempt, compared afterwards.
            Map<String, Object> before = new HashMap<>(prefs.getAll());
            Map<String, ?> tempBefore = new HashMap<>(temp.getAll());
            start();
            assertEquals(i + 1, requests.size());
            // the time of the attempt is kept, so the next one waits for the delay
            assertNear(System.currentTimeMillis(), (Long) prefs.getAll().get("prefUpdateTimestamp"));
            // Only the timestamp may change, so the new one goes into the expected map before the
            // comparison.
            before.put("prefUpdateTimestamp", prefs.getLong("prefUpdateTimestamp", 0));
            assertEquals(before, prefs.getAll());
            assertEquals(tempBefore, temp.getAll());
            assertTrue(note.exists());
        }
    }
}
