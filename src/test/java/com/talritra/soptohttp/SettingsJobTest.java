/*
 * Drives the app's main screen, settings screen, dialogs and menu under Robolectric, checking what
 * they store in the default preferences and which intents they send out, collected in
 * host.outside. A test builds its Host either through launch(), which waits for the stopped
 * layout, or through streamingMain(), which opens a sop link to a local StreamJobTest.Source and
 * waits for the stream before showing the main screen. Other apps are simulated by adding
 * activities and intent filters to Robolectric's package manager, through install() and
 * tvStreams(). tearDown stops a running service with the STOP action, kills a leftover sopclient
 * process and closes the source.
 */
package com.talritra.soptohttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.os.UserHandle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Job: settings, dialogs and menu items of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * Package of the external app that Save hands streams to; tvStreams() installs it at the
     * version a step needs.
     */
    private static final String TVS = "com.devaward.tvstreams";
    /**
     * The application; package manager changes made through its shadow are what the app sees.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by streamingMain(), and closed in tearDown.
     */
    private StreamJobTest.Source source;
    private Host host;

    @Test
    public void settingsShowAndKeepEveryPreferenceAndTheScreenAndServiceReloadThem() throws Exception {
        // A streaming main screen, so a bound service exists to take the new safety stop delay.
        MainActivity main = streamingMain();
        PreferencesActivity settings = openSettings(main);
        ListView list = settings.findViewById(android.R.id.list);
        // Keys in XML order, categories left out.
        assertEquals(xmlKeys(), keys(list)); // not a TV: no overscan settings

        // every preference changed as a user does it, from the bottom up so that the ones others enable come in turn
        Map<String, Object> entered = new LinkedHashMap<>();
        // A second pass reaches preferences that the first pass enabled; entered keeps any key
        // from being changed twice.
        for (int pass = 0; pass < 2; pass++)
            for (int i = list.getCount() - 1; i >= 0; i--) {
                Preference p = (Preference) list.getItemAtPosition(i);
                if (p instanceof PreferenceCategory || entered.containsKey(p.getKey()) || !p.isEnabled()) continue;
                Object before = value(p);
                // Opens the preference's dialog, or flips a two-state preference at once.
                list.performItemClick(null, i, 0);
                host.pump();
                if (p instanceof TwoStatePreference) {
                    entered.put(p.getKey(), !(Boolean) before);
                } else if (p instanceof ListPreference) {
                    ListPreference l = (ListPreference) p;
                    // Next entry value, wrapping: with 3 values and the current one at index 2, (2
                    // + 1) % 3 = 0; a value not in the list gives −1, so index 0.
                    int next = (l.findIndexOfValue(l.getValue()) + 1) % l.getEntryValues().length;
                    shadowOf((AlertDialog) l.getDialog()).clickOnItem(next);
                    host.pump();
                    entered.put(p.getKey(), l.getEntryValues()[next].toString());
                } else {
                    // Text preferences get 30 plus their position, e.g. position 5 gets "35"; any
                    // such value passes the minimums of 5 for the timeout and 30 for the safety
                    // stop delay.
                    entered.put(p.getKey(), String.valueOf(30 + i));
                    enter((EditTextPreference) p, String.valueOf(30 + i));
                }
            }
        // Every key in the XML was reached and changed.
        assertEquals(new HashSet<>(xmlKeys()), entered.keySet());
        // Stored values must match what was entered: Booleans for two-state preferences, strings
        // otherwise.
        for (Map.Entry<String, Object> e : entered.entrySet()) assertEquals(e.getKey(), e.getValue(), prefs().getAll().get(e.getKey()));

        // back on the main screen: the text keyboard it now takes, and the bound service's new safety stop delay
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((TextView) main.findViewById(R.id.channel_id)).getInputType());
        settings.onBackPressed();
        host.pump();
        assertSame(main, host.front());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, ((TextView) main.findViewById(R.id.channel_id)).getInputType());
        // The delay is stored in seconds and the service keeps milliseconds, e.g. "40" gives
        // 40,000.
        assertEquals(Integer.parseInt((String) entered.get("prefSafetyStopDelay")) * 1000, host.service.get().retryDelay);

        // shown again with the kept values
        list = openSettings(main).findViewById(android.R.id.list);
        // The reopened screen shows each kept value.
        for (int i = 0; i < list.getCount(); i++) {
            Preference p = (Preference) list.getItemAtPosition(i);
            if (!(p instanceof PreferenceCategory)) assertEquals(p.getKey(), entered.get(p.getKey()), value(p));
        }
    }

    /** A server prefix default that the remote config stored shows and is kept where the user has no prefix of their own. */
    @Test
    public void storedPrefixDefaultShowsWhereTheUserHasNoPrefix() {
        MainActivity main = launch();
        prefs().edit().putString("prefSopcastPrefix1Default", "sop://one.example:3912/").putString("prefSopcastPrefix1", "sop://mine.example:3912/")
                .putString("prefSopcastPrefix2Default", "sop://two.example:3912/").commit();
        ListView list = openSettings(main).findViewById(android.R.id.list);
        // The user's own prefix wins over the stored default.
        assertEquals("sop://mine.example:3912/", ((EditTextPreference) find(list, "prefSopcastPrefix1")).getText());
        assertEquals("sop://two.example:3912/", ((EditTextPreference) find(list, "prefSopcastPrefix2")).getText());
        // Where the user had no prefix, the default ends up stored under the user's key.
        assertEquals("sop://two.example:3912/", prefs().getString("prefSopcastPrefix2", null));
    }

    @Test
    public void timeoutAndSafetyStopDelayRefuseSmallValuesAndNonNumbers() {
        PreferencesActivity settings = openSettings(launch());
        // Each row: key, typed text, and the value that must be stored, or null when the entry
        // must be refused.
        String[][] entries = {{"prefTimeout", "4", null}, {"prefTimeout", "abc", null}, {"prefTimeout", "5", "5"},
                {"prefSafetyStopDelay", "29", null}, {"prefSafetyStopDelay", "x30", null}, {"prefSafetyStopDelay", "30", "30"}};
        ListView list = settings.findViewById(android.R.id.list);
        for (String[] entry : entries) {
            EditTextPreference p = (EditTextPreference) find(list, entry[0]);
            // Read before typing, as a refused entry must leave this text unchanged.
            String before = p.getText();
            enter((EditTextPreference) click(list, entry[0]), entry[1]);
            assertEquals(entry[0] + " " + entry[1], entry[2] == null ? before : entry[2], p.getText());
            // The getString default covers a key that was never stored.
            assertEquals(entry[2] == null ? before : entry[2], prefs().getString(entry[0], before));
        }
    }

    @Test
    public void onATvTheOverscanSettingsShowAndPadTheWindowsAndResetRemovesExactlyTheSettings() throws Exception {
        // Set before launch, so the settings screen adds the overscan preferences.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
        MainActivity main = launch();
        PreferencesActivity settings = openSettings(main);
        ListView list = settings.findViewById(android.R.id.list);
        List<String> expected = xmlKeys();
        // Appended after the XML keys, as they come at the end of the list.
        expected.addAll(List.of("prefOverscan", "prefOverscanLeft", "prefOverscanRight", "prefOverscanTop", "prefOverscanBottom"));
        assertEquals(expected, keys(list));
        assertFalse(find(list, "prefOverscanLeft").isEnabled()); // until compensation is on
        // Turning compensation on enables the four margin fields.
        click(list, "prefOverscan");
        String[][] margins = {{"prefOverscanLeft", "10"}, {"prefOverscanRight", "20"}, {"prefOverscanTop", "5"}, {"prefOverscanBottom", "7"}};
        for (String[] margin : margins) enter((EditTextPreference) click(list, margin[0]), margin[1]);
        settings.onBackPressed();
        host.pump();

        // a window opened now is padded; with every setting (PREF_KEYS) holding a value, Reset removes them all and only them
        SharedPreferences.Editor editor = prefs().edit().putString("prefVideoPlayerPackage", "org.example.player");
        for (int i = 0; i < list.getCount(); i++) {
            Preference p = (Preference) list.getItemAtPosition(i);
            if (p instanceof TwoStatePreference) editor.putBoolean(p.getKey(), ((TwoStatePreference) p).isChecked());
            else if (!(p instanceof PreferenceCategory)) editor.putString(p.getKey(), String.valueOf(value(p)));
        }
        editor.commit();
        settings = openSettings(main);
        View window = settings.getWindow().getDecorView();
        // Order left, top, right, bottom from margins left 10, right 20, top 5, bottom 7.
        assertEquals(List.of(10, 5, 20, 7), List.of(window.getPaddingLeft(), window.getPaddingTop(), window.getPaddingRight(), window.getPaddingBottom()));
        // Every stored key that is not a setting; after Reset exactly these may remain.
        Set<String> kept = new HashSet<>(prefs().getAll().keySet());
        assertTrue(kept.containsAll(expected));
        kept.removeAll(expected);
        shadowOf(settings).clickMenuItem(R.id.reset_preferences);
        // Reset closes the settings screen, leaving the main screen in front.
        assertTrue(settings.isFinishing());
        host.pump();
        assertEquals(kept, prefs().getAll().keySet());
        assertSame(main, host.front());
    }

    @Test
    public void defaultPlayerIsPickedFromTheInstalledPlayersAndPlayOpensIt() throws Exception {
        // Two installed players that take http video.
        for (String pkg : new String[] {"org.example.tvplayer", "org.example.movies"})
            install(pkg, filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "http", "video/*"));
        // A streaming main screen, so Play has a local port to open.
        MainActivity main = streamingMain();
        Dialog chooser = openChooser(main);
        assertEquals(app.getString(R.string.set_default_video_player), shadowOf(chooser).getTitle());
        // Nothing is assigned yet, so there is nothing to remove.
        assertFalse(chooser.findViewById(R.id.remove_assignment).isEnabled());
        GridView grid = chooser.findViewById(R.id.players_view);
        Set<String> listed = new HashSet<>();
        int pick = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String name = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.player_package)).getText().toString();
            // listed.add is false for a name already seen, so pick is the first position of
            // org.example.tvplayer.
            if (listed.add(name) && name.equals("org.example.tvplayer")) pick = i;
        }
        // Three distinct packages, org.example.player among them although this test does not
        // install it.
        assertEquals(Set.of("org.example.player", "org.example.tvplayer", "org.example.movies"), listed);
        // Picking a player stores it and closes the dialog.
        grid.performItemClick(null, pick, 0);
        assertFalse(chooser.isShowing());
        assertEquals("org.example.tvplayer", prefs().getString("prefVideoPlayerPackage", null));

        chooser = openChooser(main);
        // The title now shows the assigned package in brackets.
        assertEquals(app.getString(R.string.set_default_video_player) + " [org.example.tvplayer]", shadowOf(chooser).getTitle());
        chooser.findViewById(R.id.cancel).performClick();
        assertEquals("org.example.tvplayer", play(main).getPackage());

        chooser = openChooser(main);
        chooser.findViewById(R.id.remove_assignment).performClick();
        assertFalse(chooser.isShowing());
        assertFalse(prefs().contains("prefVideoPlayerPackage"));
        assertNull(play(main).getPackage()); // the system's choice
    }

    @Test
    public void aboutShowsTheVersionBuildDateAndFeedbackAddress() throws Exception {
        MainActivity main = launch();
        // Once without an app that takes mailto links, then with one installed.
        for (boolean mailApp : new boolean[] {false, true}) {
            if (mailApp) install("org.example.mail", filter(Intent.ACTION_SENDTO, Intent.CATEGORY_DEFAULT, "mailto", null));
            shadowOf(main).clickMenuItem(R.id.menu_about);
            Dialog about = ShadowDialog.getLatestDialog();
            assertTrue(about.isShowing());
            assertEquals("4.39 Type I", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
            assertEquals("26 March 2017", ((TextView) about.findViewById(R.id.about_build_date)).getText().toString());
            TextView feedback = about.findViewById(R.id.about_feedback);
            assertEquals("support@vendor.example", feedback.getText().toString());
            assertEquals(mailApp ? 1 : 0, feedback.getUrls().length); // a mail link only when a mail app can take it
            // Dismissed so the next pass reads a new dialog.
            about.dismiss();
        }
    }

    @Test
    public void documentationNeedsAConnectionAndPrivacyShowsTheAppPage() throws Exception {
        MainActivity main = launch();
        // Offline, documentation shows a toast and the main screen stays in front.
        host.setNetwork(false);
        shadowOf(main).clickMenuItem(R.id.menu_documentation);
        host.pump();
        assertSame(main, host.front());
        assertEquals(app.getString(R.string.no_connectivity), ShadowToast.getTextOfLatestToast());

        host.setNetwork(true);
        shadowOf(main).clickMenuItem(R.id.menu_documentation);
        host.pump();
        WebviewActivity page = (WebviewActivity) host.front();
        assertEquals(app.getString(R.string.documentation), page.getTitle().toString());
        // The page address ends with the default locale.
        assertEquals("http://www.vendor.example/soptohttp/documentation/?app&locale=" + Locale.getDefault(),
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.onBackPressed();
        host.pump();
        assertSame(main, host.front());

        shadowOf(main).clickMenuItem(R.id.menu_privacy);
        host.pump();
        page = (WebviewActivity) host.front();
        assertEquals(app.getString(R.string.privacy), page.getTitle().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/privacy.html", url);
        // The asset the page loads exists and holds HTML.
        try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).toLowerCase(Locale.US).contains("<html"));
        }
    }

    /** The share action lists the apps through a package monitor, which Robolectric's package manager cannot register. */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class PackageMonitorShadow {
        /**
         * A no-op in place of register; the monitor's other methods keep their own code.
         */
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }
    }

    @Test
    @Config(shadows = PackageMonitorShadow.class)
    public void shareOffersTheAppPageToTheAppsThatShareText() throws Exception {
        // Created here so the shadow of this test's Config is in effect.
        host = new Host();
        MainActivity main = host.launch();
        host.pump();
        assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.menu_item_share)); // no app shares text
        // Finished so the next launch builds a new options menu that sees the installed messenger.
        main.finish();
        host.pump();
        ComponentName messenger = install("org.example.messenger", filter(Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, null, "text/plain"));
        // null keeps the default share text with the store page; the second pass stores a
        // prefShareUrl first.
        String[] urls = {null, "https://example.org/soptohttp"};
        for (String url : urls) {
            if (url != null) prefs().edit().putString("prefShareUrl", url).commit();
            main = host.launch();
            host.pump();
            Intent shared = share(main);
            assertEquals(messenger, shared.getComponent());
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            // R.string.menu_share takes the page address as its argument.
            assertEquals(app.getString(R.string.menu_share, url != null ? url
                    : "https://play.google.com/store/apps/details?id=" + app.getPackageName()), shared.getStringExtra(Intent.EXTRA_TEXT));
            main.finish();
            host.pump();
        }
    }

    @Test
    public void rateDialogComesAfterTheCountedLaunchesOnceAStreamHasPlayed() {
        // Two counted launches before a prompt.
        prefs().edit().putInt("prefRateLaunchUntilPrompt", 2).commit();
        host = new Host();
        assertNull(relaunch()); // launch 1
        // A second launch on the same day leaves the count at 1.
        assertNull(relaunch()); // the same day: not counted
        assertEquals(1, prefs().getLong("prefLaunchCount", 0));
        // dayLater() moves the stored launch day back, so the next launch counts as a new day.
        dayLater();
        // The count reaches 2, but no stream has played yet.
        assertNull(relaunch()); // launch 2, but no stream has played
        prefs().edit().putBoolean("prefLastStreamPlayed", true).commit();
        String[] answers = {"later", "never", "rate"};
        for (String answer : answers) {
            dayLater();
            AlertDialog rate = relaunch();
            assertEquals(app.getString(R.string.rate_title, app.getString(R.string.app_name)), shadowOf(rate).getTitle());
            // Cleared so only the intent of the button tapped next is checked.
            host.outside.clear();
            rate.getButton(answer.equals("later") ? DialogInterface.BUTTON_NEUTRAL : answer.equals("never")
                    ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            // Later leaves the flag unset so the dialog can come again; never and rate set it.
            assertEquals(!answer.equals("later"), prefs().getBoolean("prefDontShowRateDialog", false));
            assertEquals(answer.equals("rate") ? List.of(Uri.parse("market://details?id=" + app.getPackageName())) : List.of(), data(host.outside));
            // Removed so the next pass can prompt again.
            prefs().edit().remove("prefDontShowRateDialog").commit();
        }
        // With the flag set, no dialog appears even on a new day.
        prefs().edit().putBoolean("prefDontShowRateDialog", true).commit();
        dayLater();
        assertNull(relaunch());
    }

    @Test
    public void updateDialogOnTheMainScreenAndTheStatusWindow() {
        // 60 is above the app's version code, 59 as the remote config request sends it, so the
        // main screen shows the update dialog.
        prefs().edit().putInt("prefShowUpdateDialogVer", 60).putString("prefUpdateUri", "https://example.org/soptohttp.apk").commit();
        launch();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertEquals(app.getString(R.string.update_title, app.getString(R.string.app_name)), shadowOf(update).getTitle());
        // Not cancelable, so only its buttons close it.
        assertFalse(shadowOf(update).isCancelable());
        assertEquals(View.VISIBLE, update.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(List.of(Uri.parse("https://example.org/soptohttp.apk")), data(host.outside));

        // the status window reads its own version; the remote settings can take Later away; the store page by default
        host.outside.clear();
        // 59 is not above the app's version, so the main screen asks no more; the status window
        // reads its own version from the temporary file.
        prefs().edit().putInt("prefShowUpdateDialogVer", 59).remove("prefUpdateUri").commit();
        app.getSharedPreferences("tempPreferences", 0).edit().putInt("prefShowStatusUpdateDialogVer", 60)
                .putBoolean("prefUpdateCancelEnabled", false).commit();
        host.front().finish();
        host.pump();
        host.launch();
        host.pump();
        // The same dialog object means the relaunch opened no new one.
        assertSame(update, ShadowAlertDialog.getLatestAlertDialog());
        host.deliver(new Intent(app, StatusActivity.class).setAction("com.devaward.soptohttp.action.SHOW_STATUS"));
        assertTrue(host.front() instanceof StatusActivity);
        update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // With prefUpdateUri removed, the store page opens.
        assertEquals(List.of(Uri.parse("market://details?id=" + app.getPackageName())), data(host.outside));
    }

    @Test
    public void saveHandsTheStreamToTvStreamsByItsVersionOrOffersItsDownload() throws Exception {
        MainActivity main = streamingMain();
        // Read after streaming has started, so it holds the stream's address.
        String url = SopcastService.streamUrl;

        // not installed: the download offer
        host.outside.clear();
        main.findViewById(R.id.save).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tvstreams_title), shadowOf(offer).getTitle());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(List.of(Uri.parse("market://details?id=" + TVS)), data(host.outside));

        // each way in, with the action of the installed version
        tvStreams("3.30", "com.devaward.soptohttp.action.SAVE");
        main.findViewById(R.id.save).performClick();
        assertSaved("com.devaward.soptohttp.action.SAVE", url);
        tvStreams("3.25", "com.devaward.soptohttp.save");
        // The Guide key saves as the Save button does.
        main.onKeyDown(KeyEvent.KEYCODE_GUIDE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        assertSaved("com.devaward.soptohttp.save", url);
        tvStreams("3.10", Intent.ACTION_MAIN);
        main.findViewById(R.id.show_status).performClick();
        host.pump();
        Activity status = host.front();
        assertTrue(status instanceof StatusActivity);
        status.findViewById(R.id.status_save).performClick();
        assertSaved(Intent.ACTION_MAIN, url);
        tvStreams("3.28", "com.devaward.soptohttp.action.SAVE");
        status.onKeyDown(KeyEvent.KEYCODE_GUIDE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        assertSaved("com.devaward.soptohttp.action.SAVE", url);
        // The foreground notification's save action is the last way in.
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        for (Notification.Action action : notification.actions)
            if (action.title.toString().equals(app.getString(R.string.save_line))) action.actionIntent.send();
        host.pump();
        assertSaved("com.devaward.soptohttp.action.SAVE", url);
    }

    @After
    public void tearDown() {
        // Only when a service is bound; waits up to 10 seconds for it to go away.
        if (host != null && host.service != null) {
            host.deliver(new Intent(app, StatusActivity.class).setAction("com.devaward.soptohttp.action.STOP"));
            host.runUntil(() -> host.service == null, 10000);
        }
        // Kills the recorded process only if its command line names sopclient, leaving an
        // unrelated process that reuses the id alone.
        if (SopcastService.processId > 0)
            ProcessHandle.of(SopcastService.processId).filter(p -> p.info().commandLine().orElse("").contains("sopclient"))
                    .ifPresent(ProcessHandle::destroyForcibly);
        if (source != null) source.close();
    }

    private MainActivity launch() {
        host = new Host();
        MainActivity main = host.launch();
        // Up to 10 seconds for the main screen to show its stopped layout.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.layoutStopped).getVisibility() == View.VISIBLE, 10000));
        return main;
    }

    /** A stream of a channel source, opened by its link, and the main screen opened while it streams. */
    private MainActivity streamingMain() throws Exception {
        host = new Host();
        source = new StreamJobTest.Source();
        // BROWSABLE and NEW_TASK, as a sop link opened from outside the app arrives.
        host.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("sop://127.0.0.1:" + source.port() + "/1234"))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Waits up to 20 seconds for the client to reach the source.
        assertTrue(host.runUntil(() -> source.path != null, 20000));
        source.answer();
        source.fill(100);
        // Up to 10 seconds for the service's status to reach 4.
        assertTrue(host.runUntil(() -> SopcastService.streamStatus == 4, 10000));
        MainActivity main = host.launch();
        host.pump();
        return main;
    }

    /** Finishes the main screen and starts the app again; the rate dialog it shows, if any. */
    private AlertDialog relaunch() {
        Activity front = host.front();
        if (front != null) front.finish();
        host.pump();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        host.launch();
        host.pump();
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog counts only if it is new and showing, so the dialog of an earlier launch is
        // never returned again.
        return after != before && after.isShowing() ? after : null;
    }

    private void dayLater() {
        long last = prefs().getLong("prefLastLaunchDay", 0);
        // 25 hours back, so the stored day is more than a full day old.
        prefs().edit().putLong("prefLastLaunchDay", last - 25 * 3600 * 1000L).commit();
    }

    private PreferencesActivity openSettings(Activity main) {
        shadowOf(main).clickMenuItem(R.id.menu_prefs);
        host.pump();
        // The settings screen opened by the menu item is now in front.
        return (PreferencesActivity) host.front();
    }

    private Dialog openChooser(Activity main) {
        shadowOf(main).clickMenuItem(R.id.menu_set_default_video_player);
        // The dialog the menu item just opened.
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        return chooser;
    }

    /** Play on the main screen: the player intent that the status window sends. */
    private Intent play(MainActivity main) {
        host.outside.clear();
        main.findViewById(R.id.buttonPlay).performClick();
        // Up to 5 seconds for the player intent to go out.
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 5000));
        Intent player = host.outside.get(0);
        assertEquals(Uri.parse("http://127.0.0.1:" + SopcastService.localPort), player.getData());
        // Brings the main screen back to the front for the next step.
        host.deliver(new Intent(app, MainActivity.class));
        return player;
    }

    /** Opens the share action of the menu and picks the first app it lists. */
    private Intent share(MainActivity main) {
        Menu menu = shadowOf(main).getOptionsMenu();
        MenuItem item = menu.findItem(R.id.menu_item_share);
        host.outside.clear();
        menu.performIdentifierAction(R.id.menu_item_share, 0);
        // Picks the first app listed in the share submenu.
        item.getSubMenu().performIdentifierAction(item.getSubMenu().getItem(0).getItemId(), 0);
        host.pump();
        assertEquals(1, host.outside.size());
        return host.outside.get(0);
    }

    /** TV Streams at the given version, taking the given action (MAIN: only its launcher). */
    private void tvStreams(String version, String action) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Removed first, so only the filter of the version installed now applies.
        pm.removePackage(TVS);
        PackageInfo info = new PackageInfo();
        info.packageName = TVS;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TVS;
        pm.installPackage(info);
        // A launcher-only version gets no data type; the others take text/plain.
        install(TVS, action.equals(Intent.ACTION_MAIN) ? filter(action, Intent.CATEGORY_LAUNCHER, null, null)
                : filter(action, Intent.CATEGORY_DEFAULT, null, "text/plain"));
        // Cleared so assertSaved() sees only the save intent.
        host.outside.clear();
    }

    /** An app whose activity takes the intents of the filter. */
    private ComponentName install(String pkg, IntentFilter filter) throws Exception {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        // Exported so the app is allowed to start it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity).exported = true;
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        return activity;
    }

    /**
     * throws Exception because addDataType throws a checked exception for a malformed type.
     */
    private static IntentFilter filter(String action, String category, String scheme, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        // The category is always added; scheme and type only when given.
        filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        return filter;
    }

    private void assertSaved(String action, String url) {
        // Delivers the intent first; exactly one must have gone out.
        host.pump();
        assertEquals(1, host.outside.size());
        Intent saved = host.outside.get(0);
        assertEquals(action, saved.getAction());
        assertEquals(url, saved.getStringExtra("com.devaward.soptohttp.EXTRA_STREAM_URL"));
        // The URL must be sent under both extra names.
        assertEquals(url, saved.getStringExtra("streamUrl"));
        host.outside.clear();
    }

    /** Taps the preference in the settings list. */
    private Preference click(ListView list, String key) {
        list.performItemClick(null, position(list, key), 0);
        host.pump();
        // Looked up again after the tap.
        return find(list, key);
    }

    /** Types the text in the preference's open dialog and taps OK. */
    private void enter(EditTextPreference p, String text) {
        // Expects the preference's dialog to be open already.
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private static Object value(Preference p) {
        if (p instanceof TwoStatePreference) return ((TwoStatePreference) p).isChecked();
        if (p instanceof ListPreference) return ((ListPreference) p).getValue();
        // Any other preference is taken as a text preference; another type fails the cast.
        return ((EditTextPreference) p).getText();
    }

    private static List<String> keys(ListView list) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            if (!(list.getItemAtPosition(i) instanceof PreferenceCategory)) keys.add(((Preference) list.getItemAtPosition(i)).getKey());
        return keys;
    }

    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++)
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) return i;
        // Fails with the key as message when it is not in the list.
        throw new AssertionError(key);
    }

    private static Preference find(ListView list, String key) {
        return (Preference) list.getItemAtPosition(position(list, key));
    }

    private List<String> xmlKeys() throws Exception {
        List<String> keys = new ArrayList<>();
        XmlResourceParser xml = app.getResources().getXml(R.xml.preferences);
        for (int e; (e = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
            // android:key of each start tag, in document order.
            String key = e == XmlPullParser.START_TAG ? xml.getAttributeValue("http://schemas.android.com/apk/res/android", "key") : null;
            if (key != null) keys.add(key);
        }
        return keys;
    }

    private static List<Uri> data(List<Intent> intents) {
        List<Uri> data = new ArrayList<>();
        // Intents without data add null, keeping one entry per intent.
        for (Intent intent : intents) data.add(intent.getData());
        return data;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
