package com.talritra.soptohttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * App start: the crash handler as the JVM calls it on a crashing thread, the first-start install
 * of the P2P client, and the clean-up of leftover client processes. The default handler that the
 * app saves is a recording one, set before the app is created.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = AppStartJobTest.DeviceProcess.class)
public class AppStartJobTest {
    private final List<Throwable> passedOn = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler before;
    private String proxyHost, proxyPort;
    private Process client;

    /** On a device killProcess ends the process; Robolectric's ShadowProcess only records it. */
    @Implements(android.os.Process.class)
    public static class DeviceProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            ShadowProcess.killProcess(pid);
            ProcessHandle.current().descendants().filter(p -> p.pid() == pid).forEach(ProcessHandle::destroyForcibly);
        }
    }

    /** The remote-config fetch that each start schedules goes to a closed loopback port. */
    @Before
    public void setUp() throws IOException {
        proxyHost = System.getProperty("https.proxyHost");
        proxyPort = System.getProperty("https.proxyPort");
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        restore("https.proxyHost", proxyHost);
        restore("https.proxyPort", proxyPort);
        if (client != null) client.destroyForcibly();
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    private static void crash(String threadName, RuntimeException e) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw e;
        }, threadName);
        t.start();
        t.join(5000);
    }

    /** The analytics hit whose action is the given one, as the stand-in logs it; null if none. */
    private static String hit(String action) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
            if (item.msg.contains("&ea=" + action + ", &ec=uncaughtException, &el=")) return item.msg;
        return null;
    }

    /** A real process standing for a leftover client, listed in pid.txt as the service writes it. */
    private File leftoverClient(Context context) throws IOException {
        client = new ProcessBuilder("sleep", "60").start();
        try (OutputStreamWriter w = new OutputStreamWriter(context.openFileOutput("pid.txt", Context.MODE_APPEND))) {
            w.write(client.pid() + ",8902,sop://127.0.0.1:3912/1234\r\n");
        }
        return new File(context.getFilesDir(), "pid.txt");
    }

    @Test
    public void adSdkCrashIsReportedAndSwallowed() throws InterruptedException {
        Host host = new Host();
        IllegalStateException e = new IllegalStateException("banner gone");
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.google.android.gms.ads.AdView", "loadAd", "AdView.java", 42)});
        crash("AdWorker", e);

        String hit = hit("Admob-AdWorker");
        assertTrue(String.valueOf(ShadowLog.getLogsForTag("GAv4")), hit != null && hit.contains("banner gone"));
        assertFalse(host.runUntil(() -> !passedOn.isEmpty(), 1000));
    }

    @Test
    public void appCrashIsReportedClientKilledAndPassedOn() throws Exception {
        Host host = new Host();
        File pidFile = leftoverClient(host.app);
        NullPointerException e = new NullPointerException("no stream");
        crash("worker", e);

        assertTrue(host.runUntil(() -> !passedOn.isEmpty(), 10000));
        assertSame(e, passedOn.get(0));
        assertTrue(hit("worker").contains("no stream"));
        assertTrue(client.waitFor(5, TimeUnit.SECONDS));
        assertFalse(pidFile.exists());
    }

    /** A crash of the main thread has ended its looper: the ad SDK's and the app's go on to the default handler at once. */
    @Test
    public void mainThreadCrashIsPassedOnAtOnce() throws Exception {
        Host host = new Host();
        File pidFile = leftoverClient(host.app);
        IllegalStateException ad = new IllegalStateException("banner gone");
        ad.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.google.android.gms.ads.AdView", "loadAd", "AdView.java", 42)});
        NullPointerException own = new NullPointerException("no stream");
        for (Throwable e : new Throwable[] {ad, own})
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);

        assertEquals(List.of(ad, own), passedOn); // with no turn of the looper
        assertTrue(client.waitFor(5, TimeUnit.SECONDS));
        assertFalse(pidFile.exists());
    }

    /** A slow install: a task ahead of it on AsyncTask's serial executor holds it back a while. */
    @Test
    public void firstStartInstallsClientBeforeStartShows() throws Exception {
        Host host = new Host();
        File binary = new File(host.app.getFilesDir(), "sopclient");
        CountDownLatch slow = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        MainActivity main = host.launch();
        View start = main.findViewById(R.id.buttonStart);
        host.run(300);
        assertFalse(start.isShown() || binary.exists());

        slow.countDown();
        assertTrue(host.runUntil(start::isShown, 10000));
        assertTrue(binary.canExecute() && binary.length() > 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("isInitialized", false));
    }

    @Test
    public void leavingMainScreenWithNoStreamKillsLeftoverClient() throws Exception {
        Host host = new Host();
        MainActivity main = host.launch();
        host.pump();
        File pidFile = leftoverClient(host.app);

        main.finish();
        host.pump();
        assertTrue(host.runUntil(() -> !client.isAlive(), 10000));
        assertFalse(pidFile.exists());
    }

    /** The cleared update time also makes this start fetch the remote config, which stores now. */
    @Test
    public void preferencesAreClearedOnFirstStartOnly() {
        SopToHttpApplication app = (SopToHttpApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String[] keys = {"prefBannerRatio", "prefBannerAdNetworkA", "prefSopcastPrefix"};
        long updated = System.currentTimeMillis() - 60000;
        for (int run = 0; run < 2; run++) {
            SharedPreferences.Editor editor = prefs.edit().putLong("prefUpdateTimestamp", updated).putInt(keys[0], 50)
                    .putString(keys[1], "7,4").putString(keys[2], "sop://127.0.0.1:3912/");
            if (run == 0) editor.remove("prefClearPreferences");
            editor.commit();
            app.onCreate();
            assertEquals(run == 1, prefs.getLong("prefUpdateTimestamp", 0) == updated);
            for (String key : keys) assertEquals(key, run == 1, prefs.contains(key));
            assertFalse(prefs.getBoolean("prefClearPreferences", true));
        }
    }
}
