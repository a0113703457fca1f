/*
 * Downloads an XML document of preference assignments and writes them either into the app's
 * default shared preferences or into a separate private file named tempPreferences. doInBackground
 * builds a request URL carrying the app version, a time fragment, the last public IP, device
 * feature flags, the campaign and the locale. It then streams the response through a SAX parser
 * into the inner handler. The handler collects each element's name, type, value and target store
 * and applies them when the element ends, and it commits both editors only when the document ends.
 * The callback runs on the main thread only when the whole fetch and parse succeeded.
 */
package com.talritra.soptohttp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * AsyncTask that reads remote preference settings.
 */
final class RemoteConfigTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Set by the caller before execute; when it is null, the c query parameter is left out of the
     * URL.
     */
    String campaign;
    /**
     * Optional; called only after a successful update and never on failure.
     */
    UpdateCallback callback;
    private final SharedPreferences defaultPrefs;
    /**
     * A separate private preferences file whose whole content is replaced by each successfully
     * parsed document.
     */
    private final SharedPreferences tempPrefs;
    private final Context context;

    RemoteConfigTask(Context context) {
        this.context = context;
        campaign = null;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        tempPrefs = this.context.getSharedPreferences("tempPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Helper class for parsing XML responses from server and updating SharedPreferences.
     */
    @SuppressLint("CommitPrefEdits")
    private final class PrefsXmlHandler extends DefaultHandler {
        /**
         * Both editors belong to one handler instance, and a new instance is created for each
         * fetch, so uncommitted edits from a failed parse are dropped along with it.
         */
        private final SharedPreferences.Editor defaultEditor = defaultPrefs.edit();
        private final SharedPreferences.Editor tempEditor = tempPrefs.edit();
        private String prefName;
        private String prefType;
        private String prefValue;
        /**
         * Chosen per element from the prefEditor attribute; only the value temp, in any letter
         * case, selects the temporary store.
         */
        private boolean isTempEditor = false;

        /**
         * An editor's clear is applied before its puts at commit time, so the temporary store ends
         * up holding exactly the temp entries of this document.
         */
        @Override
        public final void startDocument() {
            // Clear any old temporary preferences
            tempEditor.clear();
        }

        @Override
        public final void endDocument() {
            // Write all preferences changes in the editor to the actual persistent data
            defaultEditor.commit();
            // Reached only when parsing finishes without an exception. A non-numeric INTEGER or
            // LONG value aborts the parse before this point, so neither store changes.
            tempEditor.commit();
        }

        @Override
        public final void characters(char [] array, int start, int length) {
            // Text may arrive in several chunks and is appended to any value from the prefValue
            // attribute; for example, attribute a plus text b yields ab. Whitespace between
            // elements is appended as well.
            prefValue += new String(array, start, length);
        }

        @Override
        public final void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Reset all the members to process the next preference
            prefName = null;
            prefType = null;
            // Starting from an empty string lets characters() append safely; prefName and prefType
            // stay null when the element lacks those attributes.
            prefValue = "";
            // When attributes is null, isTempEditor keeps the previous element's choice.
            if (attributes != null) {
                prefName = attributes.getValue("prefName");
                prefType = attributes.getValue("prefType");
                if (attributes.getValue("prefValue") != null) {
                    prefValue = attributes.getValue("prefValue");
                }

                if ((attributes.getValue("prefEditor") != null) &&
                        attributes.getValue("prefEditor").equalsIgnoreCase("temp")) {
                    isTempEditor = true;
                } else {
                    isTempEditor = false;
                }
            }
        }

        @Override
        public final void endElement(String uri, String localName, String qName) {
            // Apply the parsed preference to the default or temporary editor
            if (!TextUtils.isEmpty(prefName)) {
                // An empty value removes the key from the default store only; for a temp element
                // it does nothing, since that store was cleared at document start.
                if (TextUtils.isEmpty(prefValue)) {
                    if (!isTempEditor) {
                        defaultEditor.remove(prefName);
                    }
                } else if (!TextUtils.isEmpty(prefType)) {
                    // Unknown or missing types are ignored. Values are trimmed before use, so a
                    // whitespace-only value of type STRING is stored as an empty string.
                    switch (prefType) {
                        case "STRING":
                            if (isTempEditor) {
                                tempEditor.putString(prefName, prefValue.trim());
                            } else {
                                defaultEditor.putString(prefName, prefValue.trim());
                            }
                            break;
                        case "INTEGER":
                            if (isTempEditor) {
                                // parseInt throws NumberFormatException on a non-numeric value,
                                // which ends the whole parse and is caught in fetchRemoteSettings.
                                tempEditor.putInt(prefName, Integer.parseInt(prefValue.trim()));
                            } else {
                                defaultEditor.putInt(prefName, Integer.parseInt(prefValue.trim()));
                            }
                            break;
                        case "BOOLEAN":
                            if (isTempEditor) {
                                // Only the exact text true after trimming yields true; TRUE or 1
                                // stores false.
                                tempEditor.putBoolean(prefName, prefValue.trim().equals("true"));
                            } else {
                                defaultEditor.putBoolean(prefName, prefValue.trim().equals("true"));
                            }
                            break;
                        case "STRINGSET":
                            // Items must be separated by a comma and one space, so "a, b,c" gives
                            // the two-member set {a, b,c}; duplicates collapse.
                            HashSet<String> strSet = new HashSet<>(Arrays.asList(prefValue.trim().split(", ")));
                            if (isTempEditor) {
                                tempEditor.putStringSet(prefName, strSet);
                            } else {
                                defaultEditor.putStringSet(prefName, strSet);
                            }
                            break;
                        case "LONG":
                            if (isTempEditor) {
                                tempEditor.putLong(prefName, Long.parseLong(prefValue.trim()));
                            } else {
                                defaultEditor.putLong(prefName, Long.parseLong(prefValue.trim()));
                            }
                            break;
                    }
                }
            } // End if prefName not null
        }
    }

    /**
     * Remote preference update callback interface.
     */
    interface UpdateCallback {
        void onUpdated();
    }

    /**
     * Contacts the remote server and updates app preferences dynamically.
     *
     * @return      true if an error occurs, false otherwise
     */
    private Boolean fetchRemoteSettings() {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Do not resolve external entities in the downloaded XML
            try {
                // If either feature cannot be set, the failure is ignored and parsing goes ahead
                // with the parser's defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }

            String strUrl;
            // Sent as the version when the package lookup fails.
            String appVersion = "0.0";

            try {
                String packageName = context.getPackageName();
                appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            String lastPublicIp = defaultPrefs.getString("prefPublicIp", "");

            // Launch new server request with the following additional info:
            //   v (current app version)
            //   vc (current app version number)
            //   t (trailing digits of seconds since UNIX epoch)
            //   i (last known public ip address, encoded)
            //   f (bit field flags: AndroidTV=0x2, HDMI=0x4, admob=0x8, facebook=0x10,
            //                       amazon=0x20, tv=0x40)
            //   c (install campaign, if set)
            //   locale (default locale)

            // Set the app feature flags
            int featureFlags = 0;
            // Each condition sets its own bit; for example, an Android TV device with
            // is_television true and no matching hosts entries gives 0x02 | 0x40 = 66.
            featureFlags |= AppUtils.isAndroidTv(context) ? 0x02 : 0x00;
            featureFlags |= AppUtils.isHdmiConnected() ? 0x04 : 0x00;
            featureFlags |= AppUtils.isHostInHostsFile("admob") ? 0x08 : 0;
            featureFlags |= AppUtils.isHostInHostsFile("facebook") ? 0x10 : 0;
            featureFlags |= AppUtils.isHostInHostsFile("amazon") ? 0x20 : 0;
            featureFlags |= context.getResources().getBoolean(R.bool.is_television) ? 0x40 : 0;

            // Create the request URL
            strUrl = "https://www.config-server.example/soptohttp/app/" + "p.php?";
            strUrl += "v=" + appVersion;
            strUrl += "&vc=59";
            // Drops the first four digits of the epoch seconds, so a ten-digit value 1234567890
            // becomes 567890.
            strUrl += "&t=" +  String.valueOf(System.currentTimeMillis() / 1000).substring(4);
            strUrl += "&i=" + AppUtils.versionToDigits(lastPublicIp);
            strUrl += "&f=" + featureFlags;
            // Only spaces in the campaign are percent-encoded; other characters are appended as
            // they are.
            strUrl += campaign != null ? "&c=" + campaign.replace(" ", "%20") : "";
            strUrl += "&locale=" + Locale.getDefault().toString();

            URL url = new URL(strUrl);
            PrefsXmlHandler prefsXmlHandler = new PrefsXmlHandler();
            xr.setContentHandler(prefsXmlHandler);
            // The stream is closed in the finally block even when parsing throws.
            InputStream stream = url.openStream();
            try {
                xr.parse(new InputSource(stream));
            } finally {
                stream.close();
            }

        } catch (Exception e) {
            // Any failure, from building the URL through the network to parsing, is reported as
            // the result true.
            e.printStackTrace();
            return true;
        }

        return false;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        return fetchRemoteSettings();
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A null or true result means failure, so the callback is skipped.
        if ((callback != null) && (result != null) && !result) {
            callback.onUpdated();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }
}
