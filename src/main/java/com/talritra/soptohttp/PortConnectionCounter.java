package com.talritra.soptohttp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class that counts TCP connections to a port.
 */

public class PortConnectionCounter {
    private static volatile int localCount = 0;
    private static volatile int remoteCount = 0;

    /**
     * Counts the established client connections for a given TCP port using netstat.
     *
     * @param port  The TCP port to monitor
     * @param allConnections  true to return all established connections on the port, false to return
     *                        only the connections between two local addresses
     * @return      The number of connections, or -1 if netstat could not be started
     */
    public static synchronized int countConnections(int port, boolean allConnections) {
        int count = -1;
        int localConnCount = -1;

        try {
            // Call netstat -t -n to list established sockets, and process the list to count num
            // active connections
            String[] listCmd = { "netstat", "-t", "-n" };
            Process process = Runtime.getRuntime().exec(listCmd);
            InputStream netstatStream = process.getInputStream();
            InputStreamReader netstatStreamReader = new InputStreamReader(netstatStream);
            BufferedReader netstatReader = new BufferedReader(netstatStreamReader);

            String line;

            // Get the ip address of the external network interface (e.g. eth or wlan)
            String localIpAddr = AppUtils.getLocalIpAddress();

            // Count the local-to-local connections and all connections on the port
            count = 0;
            localConnCount = 0;
            while ((line = netstatReader.readLine()) != null) {
                // netstat connection output format: Proto Recv-Q Send-Q
                // Local_Address Foreign_Address State  localhost:port  localhost:49702  ESTABLISHED
                if (line.matches(".*?(?:localhost|127.0.0.1|" + localIpAddr + "):" + port + "\\s*?(?:localhost|127.0.0.1|" + localIpAddr + "):.+?ESTABLISHED.*?")) {
                    localConnCount++;
                }
                if (line.matches(".*?(?:localhost|127.0.0.1|" + localIpAddr + "):" + port + "\\s.+?:.+?ESTABLISHED.*?")) {
                    count++;
                }
            }
            netstatReader.close();
            netstatStreamReader.close();
            netstatStream.close();
            process.destroy();

        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (PortConnectionCounter.class) {
            // A failed netstat leaves the counts that acquire and release keep
            if (count >= 0) {
                localCount = localConnCount;
                remoteCount = count;
            }
            return allConnections ? count : localConnCount;
        }
    }

    /**
     * Reset the connection counts to zero.
     */
    public static synchronized void resetCounts() {
        localCount = 0;
        remoteCount = 0;
    }

    /**
     * Increments the remote connection count.
     */
    public static synchronized void acquire() {
        remoteCount++;
    }

    /**
     * Decrements the remote connection count.
     */
    public static synchronized void release() {
        if (remoteCount > 0) {
            remoteCount--;
        }
    }

    /**
     * Returns the remote connection count.
     *
     * @return      The remote connection count
     */
    public static int getActiveCount() {
        return remoteCount;
    }

    /**
     * Returns the last local connection count.
     *
     * @return      The last local connection count
     */
    public static int getLastCount() {
        return localCount;
    }
}
