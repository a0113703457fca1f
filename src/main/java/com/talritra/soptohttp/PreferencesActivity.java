/*
 * Settings screen backed by the default SharedPreferences. PREF_KEYS is the set of keys the screen
 * owns: clearUnlistedPreferences deletes every other key, and the reset menu item deletes exactly
 * these keys. onCreate sets the orientation from prefDisplayMode, applies overscan, hosts
 * SettingsFragment in the content area and sets result code 3 for the caller. The fragment loads
 * the preference XML and adds minimum checks to two numeric fields. It also replaces four prefix
 * defaults with stored values and, on TV-like displays, adds overscan settings built in code.
 */
package com.talritra.soptohttp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PreferencesActivity extends Activity {
    /**
     * Every key the settings screen writes must appear here. A key missing from this list is
     * erased by clearUnlistedPreferences and is not touched by the reset item.
     */
    private static final List<String> PREF_KEYS = Arrays.asList(
            "prefAlphaInput", "prefTimeout", "prefDisplayMode", "prefAlertUncommonConnectivity",
            "prefAlertSlowConnectivity", "prefStatusTraffic", "prefStatusSystem", "prefStatusLocalUrl",
            "prefStatusCountToStop", "prefRememberLastChannel", "prefStopOnBack", "prefFixedLocalPort",
            "prefAppCloseMode", "prefSopcastPrefix1", "prefAutoResolveDomain1", "prefManualResolveDomain1",
            "prefServerIp1", "prefSopcastPrefix2", "prefAutoResolveDomain2", "prefManualResolveDomain2",
            "prefServerIp2", "prefSopcastPrefix3", "prefSopcastPrefix4", "prefAutoStartPlayer", "prefStartBuffer", "prefRestartPlayer",
            "prefRestartPlayerDelay", "prefBackgroundAutoStartPlayer", "prefScreenStop", "prefSafetyStop",
            "prefSafetyStopService", "prefSafetyStopStatus", "prefSafetyStopMain",
            "prefSafetyStopDelay", "prefOverscan", "prefOverscanLeft", "prefOverscanRight", "prefOverscanTop",
            "prefOverscanBottom", "prefUseNetworkIp", "prefStatusMenu");
    private static final String TAG = PreferencesActivity.class.getSimpleName();

    /**
     * Clears unlisted preferences
     *
     * @param preferences SharedPreferences instance
     */
    static void clearUnlistedPreferences(final SharedPreferences preferences) {
        // The loop reads the snapshot from getAll and queues removals on a single editor, applied
        // once after the loop. Every key outside PREF_KEYS is removed from the default
        // preferences. That includes the prefMoPubFailed_ and prefMoPubAttempt_ backoff entries,
        // prefAdTestMode and the prefSopcastPrefixNDefault values, since none of them is listed.
        if (preferences != null) {
            final Map<String, ?> entries = preferences.getAll();
            if (entries != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                for (final Map.Entry<String, ?> entry : entries.entrySet()) {
                    if (!PREF_KEYS.contains(entry.getKey())) {
                        editor.remove(entry.getKey());
                    }
                }
                editor.apply();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        AppUtils.setScreenName(TAG);
        int mode;
        try {
            // prefDisplayMode is stored as a string and parsed here; a non-numeric value falls
            // back to 1. Mode 0 follows the sensor freely, 2 uses sensor portrait, and 1 or any
            // other number uses sensor landscape. For example, "2" gives portrait and "7" gives
            // landscape.
            mode = Integer.parseInt(preferences.getString("prefDisplayMode",
                    getResources().getString(R.string.prefDisplayModeDefault)));
        } catch (Exception e) {
            mode = 1;
        }
        switch (mode) {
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
        // requestWindowFeature must be called before content is added, and the fragment
        // transaction below adds it.
        requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
        AppUtils.applyOverscan(PreferencesActivity.this);
        // The fragment replaces android.R.id.content, so the activity sets no layout of its own.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        // Result code 3 is set on creation, so the caller receives it however the screen finishes,
        // including after a reset.
        setResult(3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preferences_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset removes only the PREF_KEYS entries, so every reader falls back to its default
        // value, then closes the screen. Keys outside the list are kept. The method returns true
        // for every item, so even unmatched ids count as handled.
        switch (item.getItemId()) {
            case R.id.reset_preferences: {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (preferences != null) {
                    final SharedPreferences.Editor editor = preferences.edit();
                    for (final String key : PREF_KEYS) {
                        editor.remove(key);
                    }
                    editor.apply();
                }
                finish();
            }
            break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // The screen name is reported on every start, not only when the activity is created.
        AppUtils.setScreenName(TAG);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Preferences fragment class for API 11+
     */
    public static final class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // What the user has stored, before the XML defaults of the preferences below are stored
            final Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(SopToHttpApplication.getInstance().getApplicationContext()).getAll();
            addPreferencesFromResource(R.xml.preferences);
            // Returning false vetoes the change, so the old value stays stored. A timeout below 5
            // or a non-numeric entry is rejected: "4" and "abc" fail, while "5" is accepted. A
            // newValue that is not a String also lands in the catch and is rejected.
            findPreference("prefTimeout").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    try {
                        return Integer.parseInt((String) newValue) >= 5; //Minimum TIMEOUT time accepted
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            // Same veto pattern with a floor of 30: "29" is rejected and "30" is accepted.
            findPreference("prefSafetyStopDelay").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    try {
                        return Integer.parseInt((String) newValue) >= 30; //Minimum safety stop delay time accepted
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            // Reads the default preferences through the application context. Each
            // prefSopcastPrefixNDefault value that is present and non-empty becomes the default
            // value of the matching prefix preference, and is shown and stored in place of the XML
            // default when the user has no prefix stored. An absent or empty value keeps the
            // default from the XML.
            final SharedPreferences defPreferences = PreferenceManager.getDefaultSharedPreferences(SopToHttpApplication.getInstance().getApplicationContext());
            final String prefix1Default = defPreferences.getString("prefSopcastPrefix1Default", null); //Default for the app
            if (!TextUtils.isEmpty(prefix1Default)) {
                findPreference("prefSopcastPrefix1").setDefaultValue(prefix1Default);
                if (!stored.containsKey("prefSopcastPrefix1")) ((EditTextPreference) findPreference("prefSopcastPrefix1")).setText(prefix1Default);
            }
            final String prefix2Default = defPreferences.getString("prefSopcastPrefix2Default", null); //Default for the app
            if (!TextUtils.isEmpty(prefix2Default)) {
                findPreference("prefSopcastPrefix2").setDefaultValue(prefix2Default);
                if (!stored.containsKey("prefSopcastPrefix2")) ((EditTextPreference) findPreference("prefSopcastPrefix2")).setText(prefix2Default);
            }
            final String prefix3Default = defPreferences.getString("prefSopcastPrefix3Default", null); //Default for the app
            if (!TextUtils.isEmpty(prefix3Default)) {
                findPreference("prefSopcastPrefix3").setDefaultValue(prefix3Default);
                if (!stored.containsKey("prefSopcastPrefix3")) ((EditTextPreference) findPreference("prefSopcastPrefix3")).setText(prefix3Default);
            }
            final String prefix4Default = defPreferences.getString("prefSopcastPrefix4Default", null); //Default for the app
            if (!TextUtils.isEmpty(prefix4Default)) {
                findPreference("prefSopcastPrefix4").setDefaultValue(prefix4Default);
                if (!stored.containsKey("prefSopcastPrefix4")) ((EditTextPreference) findPreference("prefSopcastPrefix4")).setText(prefix4Default);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = super.onCreateView(inflater, container, savedInstanceState);
            // Overscan settings are added only on HDMI output, on Android TV, or when the
            // television resource flag is true. Elsewhere the overscan keys stay in PREF_KEYS but
            // have no controls on this screen.
            if (AppUtils.isHdmiConnected() || AppUtils.isAndroidTv(getActivity())
                    || getResources().getBoolean(R.bool.is_television)) { //Overscan compensation
                final Activity activity = getActivity();
                if (activity != null) {
                    final Resources resources = activity.getResources();
                    // The category is added to the preference screen before any children are
                    // placed in it.
                    final PreferenceCategory prefOverscanCategory = new PreferenceCategory(activity);
                    prefOverscanCategory.setTitle(resources.getString(R.string.overscan));
                    getPreferenceScreen().addPreference(prefOverscanCategory);

                    // The keys set on these preferences match entries in PREF_KEYS, so their
                    // values survive clearUnlistedPreferences and are removed by the reset item.
                    final CheckBoxPreference prefOverscanOn = new CheckBoxPreference(activity);
                    prefOverscanOn.setTitle(resources.getString(R.string.overscan_compensation));
                    prefOverscanOn.setSummary(resources.getString(R.string.overscan_compensation_info));
                    prefOverscanOn.setDefaultValue(resources.getBoolean(R.bool.prefOverscanDefault));
                    prefOverscanOn.setKey("prefOverscan");
                    prefOverscanCategory.addPreference(prefOverscanOn);

                    // Offsets are edited as free text; unlike prefTimeout, no change listener
                    // checks the number entered.
                    final EditTextPreference prefOverscanLeft = new EditTextPreference(activity);
                    prefOverscanLeft.setTitle(resources.getString(R.string.overscan_left));
                    prefOverscanLeft.setSummary(resources.getString(R.string.overscan_left_info));
                    prefOverscanLeft.setDefaultValue(resources.getString(R.string.prefOverscanLeftDefault));
                    prefOverscanLeft.setKey("prefOverscanLeft");
                    prefOverscanCategory.addPreference(prefOverscanLeft);
                    // setDependency is called only after addPreference because the dependency key
                    // is looked up in the attached hierarchy. While the prefOverscan checkbox is
                    // unchecked, this field is disabled.
                    prefOverscanLeft.setDependency("prefOverscan");

                    final EditTextPreference prefOverscanRight = new EditTextPreference(activity);
                    prefOverscanRight.setTitle(resources.getString(R.string.overscan_right));
                    prefOverscanRight.setSummary(resources.getString(R.string.overscan_right_info));
                    prefOverscanRight.setDefaultValue(resources.getString(R.string.prefOverscanRightDefault));
                    prefOverscanRight.setKey("prefOverscanRight");
                    prefOverscanCategory.addPreference(prefOverscanRight);
                    prefOverscanRight.setDependency("prefOverscan");

                    final EditTextPreference prefOverscanTop = new EditTextPreference(activity);
                    prefOverscanTop.setTitle(resources.getString(R.string.overscan_top));
                    prefOverscanTop.setSummary(resources.getString(R.string.overscan_top_info));
                    prefOverscanTop.setDefaultValue(resources.getString(R.string.prefOverscanTopDefault));
                    prefOverscanTop.setKey("prefOverscanTop");
                    prefOverscanCategory.addPreference(prefOverscanTop);
                    prefOverscanTop.setDependency("prefOverscan");

                    final EditTextPreference prefOverscanBottom = new EditTextPreference(activity);
                    prefOverscanBottom.setTitle(resources.getString(R.string.overscan_bottom));
                    prefOverscanBottom.setSummary(resources.getString(R.string.overscan_bottom_info));
                    prefOverscanBottom.setDefaultValue(resources.getString(R.string.prefOverscanBottomDefault));
                    prefOverscanBottom.setKey("prefOverscanBottom");
                    prefOverscanCategory.addPreference(prefOverscanBottom);
                    prefOverscanBottom.setDependency("prefOverscan");
                }
            }

            // The view returned is the one from the superclass, whose list shows the preferences
            // added above.
            return rootView;
        }
    }


}
