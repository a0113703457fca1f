package com.talritra.soptohttp;

/**
 * Stores network traffic stats for the application, with auxiliary metadata.
 */

@SuppressWarnings("WeakerAccess")
final class TrafficSnapshot {

    final String interfaceName;
    int uid = 0;
    final long timestamp;
    long rxBytes = -1L;
    long txBytes = -1L;
    long rxUdpBytes = -1L;
    long prevRxBytes = -1L;
    long prevTxBytes = -1L;
    boolean isAppLevel = true;
    String trafficSummary = null;
    String speedSummary = null;
    String bitrateSummary = null;

    /**
     * Traffic stats for a specific application on a network interface.
     *
     * @param interfaceName The network interface name the stats are for
     * @param uid           The uid of the package whose stats are collected
     * @param rxBytes       Total bytes received
     * @param txBytes       Total bytes transmitted
     * @param rxUdpBytes    Total UDP bytes received
     */
    TrafficSnapshot(String interfaceName, int uid, long rxBytes, long txBytes, long rxUdpBytes) {
        this.interfaceName = interfaceName;
        this.uid = uid;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.rxUdpBytes = rxUdpBytes;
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
        this.interfaceName = null;
        this.uid = -1;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.rxUdpBytes = -1L;
        this.timestamp = System.currentTimeMillis();
        isAppLevel = false;
    }
}
