package com.talritra.soptohttp;

/**
 * Stores network traffic stats for the application, with auxiliary metadata.
 */

@SuppressWarnings("WeakerAccess")
final class TrafficSnapshot {

    final String packageName;
    int uid = 0;
    final long timestamp;
    long rxBytes = -1L;
    long txBytes = -1L;
    long packetCount = -1L;
    long prevRxBytes = -1L;
    long prevTxBytes = -1L;
    boolean isAppLevel = true;
    String trafficSummary = null;
    String speedSummary = null;
    String bitrateSummary = null;

    /**
     * Traffic stats for a specific application on a network interface.
     *
     * @param packageName   The network interface name the stats are for
     * @param uid           The uid of the package whose stats are collected
     * @param rxBytes       Total bytes received
     * @param txBytes       Total bytes transmitted
     * @param packetCount   Total packets processed
     */
    TrafficSnapshot(String packageName, int uid, long rxBytes, long txBytes, long packetCount) {
        this.packageName = packageName;
        this.uid = uid;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.packetCount = packetCount;
        this.timestamp = System.currentTimeMillis();
        isAppLevel = true;
    }

    /**
     * Traffic stats aggregated over all connections to the network device.
     *
     * @param rxBytes       Total bytes received
     * @param txBytes       Total bytes transmitted
     */
    TrafficSnapshot(long rxBytes, long txBytes) {
        this.packageName = null;
        this.uid = -1;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.packetCount = -1L;
        this.timestamp = System.currentTimeMillis();
        isAppLevel = false;
    }
}
