package com.teldevio.home.utils;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Network reachability checks.
 */
public class NetStateUtils {

    /** True when host (a bare name, no scheme) resolves and answers within 3 s. */
    public static boolean ping(String host) {
        try {
            return InetAddress.getByName(host).isReachable(3000);
        } catch (IOException e) {
            return false;
        }
    }
}
