package com.hp.nis.cli;

import com.hp.nis.doloader.CfgMgrException;

/**
 * Stand-in for the configuration-manager host's CLI session type: what openSession hands its
 * caller, who sends commands and logs out.
 */
public abstract class AbstractDeviceCliSession {

    public abstract void loginAuthenticate() throws CfgMgrException;

    public abstract void logout();

    public abstract String sendCLICommand(String cmd) throws CfgMgrException;

    public abstract String commit() throws CfgMgrException;
}
