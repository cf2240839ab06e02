package com.hp.nis.doloader;

/**
 * Stand-in for the configuration-manager host's driver exception: a message and an error code
 * (0 when none is given).
 */
public class CfgMgrException extends Exception {

    private final int errorCode;

    public CfgMgrException(String message) {
        this(message, 0);
    }

    public CfgMgrException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
