package com.talritra.soptohttp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * AsyncTask that reads the traffic stats for the android device.
 */

final class TrafficMonitorTask extends AsyncTask<Context, Void, TrafficSnapshot> {
    TrafficListener listener;
    TrafficSnapshot previousSample;
    private String statusMessage = null;
    private final SopToHttpApplication app;

    interface TrafficListener {
        void onSample(TrafficSnapshot sample);
        void onStatus(String status);
    }

    TrafficMonitorTask(SopToHttpApplication app) {
        this.app = app;
    }

    private static final String [] statsCommand = { "cat", "/proc/net/xt_qtaguid/stats" };

    /**
     *  Polls cumulative network traffic for all UIDs over all network interfaces.
     *
     * @return      A TrafficSnapshot object for all UIDs
     */
    private TrafficSnapshot sampleNetworkTraffic() {
        TrafficSnapshot stats = null;
        long rxBytes = -1;
        long txBytes = -1;
        boolean isApp = true;

        if ((rxBytes != -1) && (txBytes != -1)) {
            isApp = true;

        } else {
            // Get network traffic for all UIDs over all network interfaces (no processes required)
            isApp = false;
            rxBytes = TrafficStats.getTotalRxBytes();
            txBytes = TrafficStats.getTotalTxBytes();
        }

        if ((rxBytes != -1) && (txBytes != -1)) {
            stats = computeRates(new TrafficSnapshot(rxBytes, txBytes), isApp);
        }

        return stats;
    }

    /**
     * Reads the traffic stats accumulated by Android in /proc/net/xt_qtaguid/stats and sums the
     * byte counts of the first two lines belonging to the app's UID and network interface.
     *
     * @param context       The application context
     * @return      A TrafficSnapshot object for the application
     */
    private TrafficSnapshot sampleAppTraffic(Context context) {
        TrafficSnapshot firstStats = app.statusSnapshot;
        String activeInterface;
        int uid;

        if (firstStats == null) {
            // Package UID of this app
            uid = context.getApplicationInfo().uid;

            // Get the active network adapter name
            activeInterface = AppUtils.getActiveInterfaceName(context);
        } else {
            uid = firstStats.uid;
            activeInterface = firstStats.interfaceName;
        }

        TrafficSnapshot stats;
        if ((uid > 0) && !TextUtils.isEmpty(activeInterface)) {
            stats = null;
            try {
                // Open up and read the /proc/net/xt_qtaguid/stats file
                Process process = Runtime.getRuntime().exec(statsCommand);
                InputStream statsStream = process.getInputStream();
                InputStreamReader statsStreamReader = new InputStreamReader(statsStream);
                BufferedReader statsReader = new BufferedReader(statsStreamReader);

                String line;
                String [] firstLineValues = null;

                // Parse the file line by line
                while ((line = statsReader.readLine()) != null) {
                    // Read each tokenized line in the stats file
                    String [] lineValues = line.split(" ");
                    // Field 1 is the interface and field 3 is the UID
                    if (lineValues[1].equals(activeInterface) && lineValues[3].equals(String.valueOf(uid))) {

                        // Total the first two matching lines
                        if (firstLineValues != null) {
                            String interfaceName = lineValues[1];
                            int lineUid = Integer.parseInt(lineValues[3]);
                            long rxBytes = Long.parseLong(lineValues[5]) + Long.parseLong(firstLineValues[5]);      // rxBytes
                            long txBytes = Long.parseLong(lineValues[7]) + Long.parseLong(firstLineValues[7]);      // txBytes
                            long rxUdpBytes = Long.parseLong(lineValues[11]) + Long.parseLong(firstLineValues[11]);
                            stats = new TrafficSnapshot(interfaceName, lineUid, rxBytes, txBytes, rxUdpBytes);
                            break;
                        }

                        firstLineValues = lineValues;
                    }
                }
                statsReader.close();
                statsStreamReader.close();
                statsStream.close();
                process.destroy();
            } catch (Exception exception) {
                exception.toString();
            }

            if ((stats != null) && (stats.timestamp > 0)) {
                stats = computeRates(stats, true);
            }
        } else {
            stats = null;
        }

        return stats;
    }

    /**
     * Computes and adds app/device bandwidth details to the given snapshot.
     *
     * @param stats         The cumulative network traffic snapshot taken
     * @param isAppLevel    true if this snapshot reflects application network traffic,
     *                      false for device network traffic
     * @return      The modified TrafficSnapshot object
     */
    private TrafficSnapshot computeRates(TrafficSnapshot stats, boolean isAppLevel) {
        TrafficSnapshot firstBandwidthStats = app.statusSnapshot;
        if (firstBandwidthStats == null) {
            app.statusSnapshot = stats;
        } else {
            // Calculate the time elapsed between firstStats and the recent network traffic query
            long millisElapsed = (stats.timestamp - firstBandwidthStats.timestamp);
            long rxUdpBytesSinceFirst = (stats.rxUdpBytes - firstBandwidthStats.rxUdpBytes);
            long rxBytesSinceFirst = stats.rxBytes - firstBandwidthStats.rxBytes;
            long txBytesSinceFirst = stats.txBytes - firstBandwidthStats.txBytes;

            // Calculate the speed (current poll vs. previous poll)
            if (previousSample != null) {
                long timeElapsed = (stats.timestamp - previousSample.timestamp);
                long rxDiff = stats.rxBytes - previousSample.rxBytes;
                long txDiff = stats.txBytes - previousSample.txBytes;
                if ((timeElapsed > 0) && (rxDiff > 0) && (txDiff > 0)) {
                    stats.speedSummary = String.format("%1$s speed(kbps) D: %2$s U: %3$s", (isAppLevel ? "App" : "Network"), (rxDiff * 8) / timeElapsed, (txDiff * 8) / timeElapsed);
                }
            }

            // Add bitrate and traffic to stats
            if ((millisElapsed > 0) && (rxBytesSinceFirst > 0)) {
                long bitrate;
                String bitrateSummary;
                if ((rxUdpBytesSinceFirst > 0) && isAppLevel) {
                    bitrate = (rxUdpBytesSinceFirst * 8) / millisElapsed;
                    bitrateSummary = String.format ("%1$s average bitrate: %2$skbps", (isAppLevel ? "Stream" : "Network"), bitrate);
                } else {
                    bitrate = (rxBytesSinceFirst * 8) / millisElapsed;
                    bitrateSummary = String.format ("%1$s average bitrate: %2$skbps", (isAppLevel ? "Stream" : "Network"), bitrate);
                }

                stats.trafficSummary = String.format("%1$s traffic(MBytes) D: %2$s U: %3$s", (isAppLevel ? "App" : "Network"), (rxBytesSinceFirst/1000000), (txBytesSinceFirst/1000000));
                stats.bitrateSummary = bitrateSummary;
            }
        }

        return stats;
    }

    @Override
    protected final TrafficSnapshot doInBackground(Context... params) {
        TrafficSnapshot bandwidthStats = null;
        Context context = params[0];

        TrafficSnapshot firstStats = app.statusSnapshot;
        if (firstStats == null) {
            // Try app traffic first, then fall back to device traffic
            bandwidthStats = sampleAppTraffic(context);
            if (bandwidthStats == null) {
                bandwidthStats = sampleNetworkTraffic();
            }

            if (bandwidthStats == null) {
                // Disable traffic metrics from now on
                SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor edit = data.edit();
                edit.remove("prefStatusTraffic");
                edit.apply();

                statusMessage = context.getResources().getString(R.string.traffic_mon_not_supported);
            }
            return bandwidthStats;
        }

        if (firstStats.isAppLevel) {
            bandwidthStats = sampleAppTraffic(context);
        } else {
            bandwidthStats = sampleNetworkTraffic();
        }

        if (bandwidthStats == null) {
            // Disable traffic metrics from now on
            SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor edit = data.edit();
            edit.remove("prefStatusTraffic");
            edit.apply();
        }

        return bandwidthStats;
    }

    @Override
    protected final void onPostExecute(TrafficSnapshot results) {
        if (listener != null) {
            if (statusMessage != null) {
                listener.onStatus(statusMessage);
            } else {
                listener.onSample(results);
            }
        }
    }
}
