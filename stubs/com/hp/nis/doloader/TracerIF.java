package com.hp.nis.doloader;

/**
 * Stand-in for the configuration-manager host's tracer interface: the host hands one to each
 * driver, which sends its runtime trace messages to it.
 */
public interface TracerIF {

    void trace(int level, String message);
}
