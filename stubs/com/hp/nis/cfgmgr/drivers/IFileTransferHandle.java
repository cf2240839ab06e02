package com.hp.nis.cfgmgr.drivers;

/**
 * Stand-in for the configuration-manager host's file transfer handle. The stand-in host offers no
 * secure copy, so nothing is called on it.
 */
public interface IFileTransferHandle {
}
