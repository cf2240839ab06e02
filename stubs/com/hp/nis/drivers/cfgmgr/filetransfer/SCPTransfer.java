package com.hp.nis.drivers.cfgmgr.filetransfer;

import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;

/**
 * Stand-in for the configuration-manager host's secure copy handle. The stand-in host offers no
 * secure copy and never hands one out.
 */
public class SCPTransfer implements IFileTransferHandle {
}
