/*
 * Collects static helpers that the rest of the app calls for unit conversion, preference lookup,
 * device and network probing, analytics events and handing the current stream to a companion app.
 * Several helpers read the default shared preferences, where numeric settings are stored as
 * strings and parsed on each call, with resource defaults as fallbacks. The TV checks (HDMI state,
 * the television feature, a resource flag) feed applyOverscan, and isPortInUse feeds findFreePort.
 * saveStream reads the stream URL and name that SopcastService holds in static fields, so it sends
 * whatever those fields hold at call time. Many helpers catch exceptions and return a sentinel
 * such as -1, null, false or an empty string.
 */
package com.talritra.soptohttp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class AppUtils {
    /**
     * Uses the system display density, not a per-activity one, and rounds to the nearest pixel: 3
     * dp at density 1.5 is 4.5, which rounds to 5.
     */
    static int dpToPx(final int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * All digits anywhere in the process description are joined into one number, so the result is
     * only the id if that text holds no other digits; no digits at all, or a value too large for
     * an int, makes parseInt throw and leaves -1.
     */
    static int getProcessId(final Process p) {
        int pid = -1;
        try {
            //Keep only the digits of the process description
            pid = Integer.parseInt(p.toString().replaceAll("[^\\d]", ""));
        } catch (Exception e) {
        }
        return pid;
    }

    /**
     * A key present in the private tempPreferences file overrides the default preferences for that
     * key alone; callers must read the same key from the returned object, since other keys may be
     * absent there.
     */
    static SharedPreferences getPreferencesForKey(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SopToHttpApplication.getInstance());
        SharedPreferences tempPrefs = SopToHttpApplication.getInstance().getSharedPreferences("tempPreferences", Context.MODE_PRIVATE);
        if (!tempPrefs.contains(key))
            return prefs;
        return tempPrefs;
    }

    /**
     * Captures the whole printStackTrace output, causes included, as one string.
     */
    static String getStackTraceString(Throwable tr) {
        StringWriter result = new StringWriter();
        tr.printStackTrace(new PrintWriter(result));
        return result.toString();
    }

    static void applyOverscan(final Activity activity) {
        //HDMI Connected or Android TV - prob. just TV
        if (isHdmiConnected() || isAndroidTv(activity) || activity.getResources().getBoolean(R.bool.is_television)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

            if (prefs.getBoolean("prefOverscan", activity.getResources().getBoolean(R.bool.prefOverscanDefault))) {
                // Each side is a string preference parsed as an int; if any one is not numeric the
                // exception is logged and no padding is applied at all, not even for the valid
                // sides.
                try {
                    int overscanLeft = Integer.parseInt(prefs.getString("prefOverscanLeft", activity.getResources().getString(R.string.prefOverscanLeftDefault)));
                    int overscanRight = Integer.parseInt(prefs.getString("prefOverscanRight", activity.getResources().getString(R.string.prefOverscanRightDefault)));
                    int overscanTop = Integer.parseInt(prefs.getString("prefOverscanTop", activity.getResources().getString(R.string.prefOverscanTopDefault)));
                    int overscanBottom = Integer.parseInt(prefs.getString("prefOverscanBottom", activity.getResources().getString(R.string.prefOverscanBottomDefault)));

                    // setPadding takes left, top, right, bottom, an order different from the parse
                    // order above.
                    activity.getWindow().getDecorView().setPadding(overscanLeft, overscanTop, overscanRight, overscanBottom);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    static void setComponentEnabled(Context context, Class<?> cls, boolean newState) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        // Enabling restores the manifest's default state rather than forcing enabled, so a
        // component disabled in the manifest stays disabled.
        int flag = newState ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        final ComponentName componentName = new ComponentName(context.getApplicationContext(), cls);
        final int componentEnabledSetting = pm.getComponentEnabledSetting(componentName);
        // Writes only when the state differs, and DONT_KILL_APP keeps the running app alive when
        // it does.
        if (componentEnabledSetting != flag)
            pm.setComponentEnabledSetting(componentName, flag, PackageManager.DONT_KILL_APP);
    }

    /**
     * Deletes files only, recursively: directories themselves are never removed, a directory named
     * lib is skipped with everything inside it, and a file named sopclient is kept at any depth.
     * list() returns null for an unreadable directory, which is then left untouched.
     */
    static void deleteFilesExceptLibs(final File f) {
        if (f.isDirectory()) {
            if (!f.getName().equals("lib")) {
                String[] children = f.list();
                if (children != null)
                    for (String child : children)
                        deleteFilesExceptLibs(new File(f, child));
            }
        } else if (!f.getName().equals("sopclient"))
            f.delete();
    }

    /**
     * Does nothing when the application has no tracker; an empty label and a null value are left
     * out of the event rather than sent.
     */
    static void sendEvent(String category, String action, String label, Long value) {
        Tracker tracker = SopToHttpApplication.getInstance().tracker;
        if (tracker != null) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(category);
            eventBuilder.setAction(action);

            if (!TextUtils.isEmpty(label))
                eventBuilder.setLabel(label);
            if (value != null)
                eventBuilder.setValue(value);

            tracker.send(eventBuilder.build());
        }
    }

    /**
     * Reads the first integer of a switch state file, trying a second sysfs path when the first is
     * absent; a missing, unreadable or non-numeric file counts as not connected.
     */
    static boolean isHdmiConnected() {
        File featureFile = new File("/sys/devices/virtual/switch/hdmi/state");

        if (!featureFile.exists())
            featureFile = new File("/sys/class/switch/hdmi/state");

        try {
            Scanner scanner = new Scanner(featureFile);
            int status = scanner.nextInt();
            scanner.close();

            return status > 0;
        } catch (Exception ex) {
            //No readable HDMI state
        }
        return false;
    }

    /**
     * A negative minimum skips that dimension. The decor view padding, such as the one set by
     * applyOverscan, is subtracted first: 1920 px wide minus 48 + 48 padding leaves 1824, which
     * fails a 960 dp minimum at density 2 (1920 px).
     */
    static boolean isSizeFitting(final Activity activity, final int minWidthDp, final int minHeightDp) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        boolean isWidthFit = true;
        int widthPadding = 0;
        int heightPadding = 0;
        if (minWidthDp >= 0) {
            widthPadding = activity.getWindow().getDecorView().getPaddingLeft() + activity.getWindow().getDecorView().getPaddingRight();
            isWidthFit = metrics.widthPixels - widthPadding >= dpToPx(minWidthDp);
        }

        boolean isHeightFit = true;
        int topPadding = 0;
        int bottomPadding = 0;
        if (minHeightDp >= 0) {
            topPadding = activity.getWindow().getDecorView().getPaddingTop();
            bottomPadding = activity.getWindow().getDecorView().getPaddingBottom();

            isHeightFit = metrics.heightPixels - topPadding - bottomPadding >= dpToPx(minHeightDp);
        }

        return isWidthFit && isHeightFit;
    }

    /**
     * Matches the fully qualified class name against each service the manager reports; a null
     * manager or a failing query gives false, and a failing entry is logged and skipped.
     */
    static boolean isServiceRunning(ActivityManager manager, Class<?> cls) {
        if (manager != null)
            try {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
                    try {
                        if (cls.getName().equals(service.service.getClassName()))
                            return true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        return false;
    }

    /**
     * The SDK check runs first, so the feature query is skipped on older releases.
     */
    static boolean isAndroidTv(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
    }

    /**
     * Only NameNotFoundException is caught; it is the signal that the package is not installed.
     */
    static boolean isPackageInstalled(final Context context, final String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Rounds to the nearest dp using the system density: 3 px at density 2 is 1.5, which rounds to
     * 2.
     */
    static int pxToDp(final int px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round((float) px / density);
    }

    /**
     * The preference holds seconds as a string and is converted to milliseconds: "30" gives 30000.
     * A non-numeric preference falls back to the resource default, and if that also fails to
     * parse, to 60000 ms.
     */
    static int getSafetyStopDelay(final Context context) {
        int delayMs;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            delayMs = Integer.parseInt(prefs.getString("prefSafetyStopDelay", context.getResources().getString(R.string.prefSafetyStopDelayDefault))) * 1000;
        } catch (Exception ex) {
            //Fall back to the default delay
            try {
                delayMs = Integer.parseInt(context.getResources().getString(R.string.prefSafetyStopDelayDefault)) * 1000;
            } catch (Exception ex2) {
                delayMs = 60000;
            }
        }

        return delayMs;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, skipping IPv6;
     * null when none exists or enumeration fails, which includes a null interface list making
     * Collections.list throw.
     */
    static String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addresses = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addresses) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.US);

                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (isIPv4)
                            return sAddr;
                    }
                }
            }
        } catch (Exception ex) {
            //No address available
        }

        return null;
    }

    static void setScreenName(final String name) {
        Tracker tracker = SopToHttpApplication.getInstance().tracker;
        if (tracker != null) {
            // Set screen name.
            tracker.setScreenName(name);
        }
    }

    /**
     * Adds the standard zone offset, in whole hours, to the local hour, and the sum is not wrapped
     * into 0..23. On weekends the result is true for adjusted hours 13 to 20; on weekdays only on
     * the listed days of months 1 to 4 (Calendar counts months from zero) and then for adjusted
     * hours 19 to 22. With an offset of one hour, local 18 becomes 19 and counts on a listed
     * weekday.
     */
    static boolean isPrimeTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        int tzHours = cal.get(Calendar.ZONE_OFFSET) / (3600 * 1000);
        hourOfDay += tzHours;

        if (!(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY)) //weekday: evenings of the listed dates only
            if ((dayOfMonth == 17 || dayOfMonth == 18 || dayOfMonth == 24 || dayOfMonth == 25) && month == 1
                    || (dayOfMonth == 10 || dayOfMonth == 11 || dayOfMonth == 17 || dayOfMonth == 18) && month == 2
                    || (dayOfMonth == 14 || dayOfMonth == 15 || dayOfMonth == 21 || dayOfMonth == 22) && month == 3
                    || (dayOfMonth == 5 || dayOfMonth == 6 || dayOfMonth == 12 || dayOfMonth == 13) && month == 4)
                if (hourOfDay >= 19 && hourOfDay <= 22)
                    return true;
                else
                    return false;
            else
                return false;
        else if (hourOfDay > 12 && hourOfDay < 21)
            return true;

        return false;
    }

    /**
     * Probes by binding a server socket to the port; any IOException, such as an address already
     * in use or a port needing privileges, is reported as in use. The finally block closes the
     * socket so a successful probe frees the port again. Port 0 binds an ephemeral port and so
     * reports free.
     */
    static boolean isPortInUse(final int port) {
        ServerSocket ss = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
        } catch (IOException ex) {
            return true;
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException ex) {
                }
            }
        }

        return false;
    }

    /**
     * A missing service or any other failure is logged and reported as not connected.
     */
    static boolean isNetworkConnected(final Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected())
                return true;

            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Each line is lowercased but the hostname is not, so only a lowercase hostname can match; it
     * is a substring test, so the name inside a longer name or a comment also matches. A missing
     * or unreadable file gives false.
     */
    static boolean isHostInHostsFile(final String hostname) {
        boolean found = false;
        try {
            FileInputStream fstream = new FileInputStream("/etc/hosts");
            InputStreamReader in = new InputStreamReader(fstream);
            BufferedReader br = new BufferedReader(in);
            String strLine;

            while ((strLine = br.readLine()) != null)
                if (strLine.toLowerCase().contains(hostname)) {
                    found = true;
                    break;
                }

            br.close();
            in.close();
            fstream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return found;
    }

    /**
     * Scans upward from defPort, or from 9000 when it is 0, through 9499 and returns the first
     * port that binds; -1 when all are taken or defPort is 9500 or more.
     */
    static int findFreePort(final int defPort) {
        int port = defPort == 0 ? 9000 : defPort;
        for (; port < 9500; ++port)
            if (!isPortInUse(port))
                return port;

        return -1;
    }

    /**
     * Returns null when there is no connected network. The active network type picks an interface
     * name prefix; other types leave it null, which then selects interfaces named neither wlan nor
     * eth.
     */
    static String getActiveInterfaceName(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        String intName = null;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            //Check which network type is active one
            int networkType = activeNetwork.getType();

            try {
                Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();

                String interfacePrefix = null;

                switch (networkType) {
                    case ConnectivityManager.TYPE_ETHERNET:
                        interfacePrefix = "eth";
                        break;
                    case ConnectivityManager.TYPE_BLUETOOTH:
                    case ConnectivityManager.TYPE_DUMMY:
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        interfacePrefix = "wlan";
                }

                // Among matching interfaces that are up, not loopback, not virtual and not p2p,
                // the last one enumerated wins, except that a name starting with v4- is returned
                // at once.
                while (eni.hasMoreElements()) {
                    NetworkInterface intf = eni.nextElement();

                    //Match the prefix of the active network type, else any interface that is neither wlan nor eth
                    if (interfacePrefix != null ? intf.getDisplayName().startsWith(interfacePrefix) : !(intf.getDisplayName().startsWith("wlan") || intf.getDisplayName().startsWith("eth")))
                        if (intf.isUp() && !intf.isLoopback() && !intf.isVirtual() && !intf.getDisplayName().startsWith("p2p")) {
                            intName = intf.getDisplayName();
                            if (intName.startsWith("v4-"))
                                return intName;
                        }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        return intName;
    }

    static String getUriPath(final String stringToParse) {
        String result = "";

        try {
            result = Uri.parse(stringToParse.trim()).getPath().replace("/", "").trim();
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Looks up a drawable resource id by field name through reflection on R.drawable; an unknown
     * name gives -1.
     */
    static int getIdByName(final String name) {
        try {
            Field field = R.drawable.class.getField(name);
            return field.getInt(null);
        } catch (Exception ex) {
            //No such id
        }

        return -1;
    }

    static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //noinspection deprecation
        return pm.isScreenOn();
    }

    /**
     * Parses the companion package's versionName as a float, so "3.25" gives 3.25 but a name with
     * two dots fails; an absent package or unparsable name is logged and gives -1.
     */
    private static float getTvStreamsVersion(final Context context) {
        try {
            PackageInfo pckgInfo = context.getPackageManager().getPackageInfo("com.devaward.tvstreams", PackageManager.GET_META_DATA);

            return Float.parseFloat(pckgInfo.versionName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Appends the numeric character code of each non-dot character, not its digit value: "1.2"
     * gives "49" followed by "50", so "4950". A null version throws inside and gives the empty
     * string.
     */
    static String versionToDigits(final String version) {
        String converted = "";

        try {
            StringBuilder digits = new StringBuilder();
            for (char c : version.toCharArray())
                if (c != '.') {
                    int code = c;
                    digits.append(code);
                }

            converted = digits.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return converted;
    }

    static boolean isValidIpv4(final String ip) {
        if (!TextUtils.isEmpty(ip)) {
            String ipAddress = ip.trim();

            if (!(ipAddress.length() < 6 | ipAddress.length() > 15)) {
                try {
                    Pattern pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
                    Matcher matcher = pattern.matcher(ipAddress);
                    return matcher.matches();
                } catch (PatternSyntaxException ignored) {
                }
            }
        }
        return false;
    }

    static void saveStream(final Context context) {
        //Open in TV Streams
        float tvsVersion = getTvStreamsVersion(context);

        Intent intent;
        // The companion version picks the intent: above 0 and below 3.23 the app is just launched;
        // from 3.23 up to 3.28 the older save action is used; 3.28 and above, and -1 when the
        // package is absent, get the newer action.
        if (tvsVersion > 0 && tvsVersion < 3.23)
            //Open as usual activity
            intent = context.getPackageManager().getLaunchIntentForPackage("com.devaward.tvstreams");
        else {
            //Save action, in the older form for versions 3.23 up to 3.28
            intent = new Intent(tvsVersion >= 3.23 && tvsVersion < 3.28f ? "com.devaward.soptohttp.save" : "com.devaward.soptohttp.action.SAVE");
            intent.setType("text/plain");
        }

        // A null launch intent or an intent no activity can handle leads to the dialog below
        // instead; streamName is only added when it has been set.
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            //Both the old and the new extra keys
            intent.putExtra("streamUrl", SopcastService.streamUrl);
            intent.putExtra("com.devaward.soptohttp.EXTRA_STREAM_URL", SopcastService.streamUrl);
            intent.putExtra("isOnline", true);
            intent.putExtra("com.devaward.soptohttp.EXTRA_STATUS", true);

            if (SopcastService.streamName != null) {
                intent.putExtra("streamName", SopcastService.streamName);
                intent.putExtra("com.devaward.soptohttp.EXTRA_STREAM_NAME", SopcastService.streamName);
            }

            context.startActivity(intent);
        } else {
            Dialog dialog = new Dialog(context);

            // Cancelable, with a download button as its only button.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.tvstreams_text))
                    .setTitle(context.getString(R.string.tvstreams_title))
                    .setIcon(R.drawable.tvstreams)

                    .setCancelable(true)

                    //Download TV Streams
                    .setPositiveButton(context.getString(R.string.tvstreams_download),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialog, final int which) {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

                                    try {
                                        // prefTVStreamsUrl can override the default market link;
                                        // if no app handles the URL, startActivity throws and a
                                        // toast is shown, and the dialog is dismissed either way.
                                        String url = prefs.getString("prefTVStreamsUrl", "market://details?id=com.devaward.tvstreams");
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    } catch (Exception ex) {
                                        Toast.makeText(context, "Can't find market app on the device!", Toast.LENGTH_LONG).show();
                                    }
                                    dialog.dismiss();
                                }
                            }
                    );

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
