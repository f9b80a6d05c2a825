// Stand-in for the maker's org.jkiss utility library, written from the driver's calls.
package org.jkiss.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class IOUtils {

    /**
     * Returns the first port of from..to (inclusive) that can be bound on localhost.
     */
    public static int findFreePort(int from, int to) {
        for (int port = from; port <= to; port++) {
            try (ServerSocket socket = new ServerSocket()) {
                socket.bind(new InetSocketAddress("localhost", port));
                return port;
            } catch (IOException e) {
                // taken, try the next one
            }
        }
        throw new IllegalStateException("No free port in range " + from + "-" + to);
    }
}
