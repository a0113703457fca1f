package com.talritra.soptohttp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The part that Android plays on a device, for the Launcher and the tests that need a running
 * service: a connected Wi-Fi network; the app's activities started, brought to the front and
 * finished as the system does; SopcastService created, started, bound, listed as running and
 * destroyed; the main looper and its clock moving with real time. Intents for other apps are kept
 * in {@link #outside}. With {@link #out} set, the visible texts of the screen in front, toasts and
 * outside intents are printed as they change.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ComponentName serviceName = new ComponentName(app, SopcastService.class);
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final List<Intent> outside = new ArrayList<>();
    ServiceController<SopcastService> service;
    boolean serviceStarted;
    PrintStream out;

    private final Set<ServiceConnection> connected = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private int startId;
    private String lastScreen = "";
    private String lastToast;

    Host() {
        setNetwork(true);
        shadowOf(app).declareComponentUnbindable(serviceName);
        installPlayer();
    }

    /** A video player app, as a device has one, that takes the VIEW of an http stream; and the system's chooser. */
    private void installPlayer() {
        ComponentName player = new ComponentName("org.example.player", "org.example.player.PlayerActivity");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(player);
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("http");
            filter.addDataType("video/*");
            pm.addIntentFilterForActivity(player, filter);
            ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity"); // the system's chooser
            pm.addActivityIfNotPresent(chooser);
            IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
            choose.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(chooser, choose);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A connected Wi-Fi network, or none. */
    void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts the launcher activity that the manifest names. */
    MainActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        open(main.setClassName(app, info.activityInfo.name));
        return (MainActivity) front();
    }

    /** Delivers an intent to the app's activity that takes it, as the system does. */
    void deliver(Intent intent) {
        open(intent);
        pump();
    }

    Activity front() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    SopcastService.LocalBinder binder() {
        return service == null ? null : (SopcastService.LocalBinder) service.get().onBind(new Intent());
    }

    /** Runs for the given real time, or until the condition holds; true if it held. */
    boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            pump();
            if (done != null && done.getAsBoolean()) return true;
            long now = System.currentTimeMillis();
            if (now >= end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    void run(long millis) {
        runUntil(null, millis);
    }

    /** Hands on what the app asked of the system since the last call. */
    void pump() {
        if (out != null) // one task at a time, so that each screen that the app shows is printed
            for (int i = 0; i < 1000 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                print();
            }
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (serviceName.equals(intent.getComponent()) && !intent.hasExtra("activity_id")) startService(intent);
        while ((intent = shadowOf(app).getNextStoppedService()) != null)
            if (serviceName.equals(intent.getComponent())) stopService();
        if (service != null && serviceStarted && shadowOf(service.get()).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idle(); // what it posted before stopSelf runs first, as on a device
            stopService();
        }
        if (service != null) connect();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) open(intent);
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isFinishing()) {
                boolean wasFront = i == activities.size() - 1;
                activities.remove(i);
                c.pause().stop().destroy();
                if (wasFront && !activities.isEmpty()) {
                    Activity below = activities.get(activities.size() - 1).restart().get();
                    if (requestCode(c.getIntent()) >= 0) // started for a result: it goes to the screen below
                        shadowOf(below).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    activities.get(activities.size() - 1).resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (out != null) print();
    }

    private void open(Intent intent) {
        ComponentName target = intent.getComponent();
        if (target == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo r : found)
                if (app.getPackageName().equals(r.activityInfo.packageName))
                    target = new ComponentName(app, r.activityInfo.name);
        }
        if (target == null || !app.getPackageName().equals(target.getPackageName())) {
            outside.add(intent);
            if (out != null) out.println("[intent for another app] " + intent + " " + (intent.getExtras() == null ? "" : intent.getExtras()));
            return;
        }
        Activity front = front();
        for (ActivityController<? extends Activity> c : activities)
            if (c.get().getComponentName().equals(target) && !c.get().isFinishing()) {
                if (c.get() != front) {
                    activities.get(activities.size() - 1).pause().stop();
                    activities.remove(c);
                    activities.add(c);
                    c.newIntent(intent).restart().resume();
                } else {
                    c.pause().newIntent(intent).resume();
                }
                return;
            }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target.getClassName());
            if (front != null) activities.get(activities.size() - 1).pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent.setComponent(target));
            activities.add(c);
            c.setup();
            if (front != null && !front.isFinishing()) activities.get(activities.indexOf(c) - 1).stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startService(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(SopcastService.class, intent).create();
            unbindable().remove(serviceName);
            shadowOf(app).setComponentNameAndServiceForBindService(serviceName, service.get().onBind(intent));
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = serviceName;
            info.started = true;
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(am).setServices(Collections.singletonList(info));
        }
        serviceStarted = true;
        service.get().onStartCommand(intent, 0, ++startId);
    }

    private void stopService() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(new ArrayList<>());
        unbindable().add(serviceName);
        List<ServiceConnection> unbound = shadowOf(app).getUnboundServiceConnections();
        for (ServiceConnection c : connected)
            if (!unbound.contains(c)) c.onServiceDisconnected(serviceName);
        connected.clear();
        serviceStarted = false;
        service.destroy();
        service = null;
    }

    /** Connects the bindings made while the service did not run, as the system does once it runs. */
    private void connect() {
        List<ServiceConnection> unbound = shadowOf(app).getUnboundServiceConnections();
        IBinder binder = service.get().onBind(new Intent());
        for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
            if (!connected.contains(c) && !unbound.contains(c)) {
                connected.add(c);
                c.onServiceConnected(serviceName, binder);
            }
    }

    /** The request code that the intent was started with; -1 without one. */
    private static int requestCode(Intent intent) {
        try {
            Object instrumentation = shadowOf(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
            java.lang.reflect.Method m = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            m.setAccessible(true);
            Object target = m.invoke(instrumentation, intent);
            Field f = target.getClass().getDeclaredField("requestCode");
            f.setAccessible(true);
            return f.getInt(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1; // not started by the app (the launcher's intents)
        }
    }

    @SuppressWarnings("unchecked")
    private List<ComponentName> unbindable() {
        try {
            Object instrumentation = shadowOf(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
            Field f = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("unbindableComponents");
            f.setAccessible(true);
            return (List<ComponentName>) f.get(instrumentation);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends a P2P client that a failed test left running. */
    static void killLeftoverClient() {
        if (SopcastService.processId > 0)
            ProcessHandle.of(SopcastService.processId).filter(p -> p.info().commandLine().orElse("").contains("sopclient"))
                    .ifPresent(ProcessHandle::destroyForcibly);
    }

    /** The resource of the quality graph that the screen shows; 0 while none shows. */
    static int graph(Activity a) {
        android.widget.ImageView graph = a.findViewById(a instanceof MainActivity ? R.id.main_graph : R.id.status_activity_graph);
        return graph.getVisibility() != View.VISIBLE || graph.getDrawable() == null ? 0 : shadowOf(graph.getDrawable()).getCreatedFromResId();
    }

    /** The visible texts of the screen in front and of its dialog. */
    String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = front();
        if (a != null) {
            sb.append(a.getClass().getSimpleName()).append(':');
            texts(a.getWindow().getDecorView(), sb);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append(" [dialog]");
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(" | ").append(t);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    private void print() {
        String s = screen();
        if (!s.equals(lastScreen)) out.println("[screen] " + (lastScreen = s));
        String t = ShadowToast.getTextOfLatestToast();
        if (t != null && ShadowToast.getLatestToast() != null && !t.equals(lastToast)) out.println("[toast] " + (lastToast = t));
    }
}
