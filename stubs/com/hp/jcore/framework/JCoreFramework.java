package com.hp.jcore.framework;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the configuration-manager host's framework: only this host's address as the
 * switch should reach it, taken from the system property jcore.localhost, by default the loopback
 * address.
 */
public final class JCoreFramework {

    private JCoreFramework() {
    }

    public static InetAddress getLocalHost() throws UnknownHostException {
        String host = System.getProperty("jcore.localhost");
        return host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
    }
}
