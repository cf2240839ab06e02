package com.hp.nis.cfgmgr.drivers;

/**
 * Stand-in for the configuration-manager host's file transfer options: distinct bit flags, which
 * the drivers compare as whole values.
 */
public final class CfgMgrScpConstants {

    public static final long CFGMGR_TFTP_ONLY = 1;
    public static final long CFGMGR_SCP_ONLY = 2;
    public static final long CFGMGR_SCP_NOT_SUPPORTED = 4;
    public static final long CFGMGR_SCP_FAILED_OVER_TFTP = 8;

    private CfgMgrScpConstants() {
    }
}
