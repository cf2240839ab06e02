package com.hp.nis.drivers.cfgmgr;

import java.io.IOException;

import org.snmp4j.Target;
import org.snmp4j.smi.UdpAddress;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.procurve.netmgmt.core.fsnmp.SnmpSession;

/**
 * Stand-in for the configuration-manager host's driver base class. The host creates a driver by
 * class name, hands it its tracer and private data through init, and calls its jobs for one
 * device. SNMP goes through the fsnmp stand-in (SNMP v2c, the device's write community).
 */
public abstract class CfgMgrDevDriverObj {

    private static final String OID_sysObjectID = "1.3.6.1.2.1.1.2.0";

    protected PropertyDB m_privateData;
    protected SnmpSession m_snmp;
    protected Target<UdpAddress> m_ftarget;
    private TracerIF tracer;

    /** How the host hands the driver its tracer and its private data. */
    public void init(TracerIF tracer, PropertyDB privateData) {
        this.tracer = tracer;
        this.m_privateData = privateData;
    }

    protected void open(DevID devid) throws IOException {
        m_ftarget = SnmpSession.target(devid.getAddress(), devid.getSnmpWriteCommunityName());
        m_snmp = new SnmpSession();
    }

    protected void close() {
        if (m_snmp != null) {
            m_snmp.close();
            m_snmp = null;
        }
    }

    protected long getLong(String oid) throws IOException {
        return m_snmp.get(m_ftarget, oid).toLong();
    }

    protected String getString(String oid) throws IOException {
        return m_snmp.get(m_ftarget, oid).toString();
    }

    /** Reads sysObjectID through a session of its own; IOException when the device does not answer. */
    protected String getSysOID(DevID devid) throws IOException {
        SnmpSession session = new SnmpSession();
        try {
            return session.get(SnmpSession.target(devid.getAddress(), devid.getSnmpWriteCommunityName()),
                    OID_sysObjectID).toString();
        } finally {
            session.close();
        }
    }

    protected void trace(int level, String message) {
        tracer.trace(level, message);
    }

    protected TracerIF getTracer() {
        return tracer;
    }

    /** The stand-in host offers no secure copy: there is never a handle. */
    protected IFileTransferHandle getSecureFileTransferHandle(DevID devid) {
        return null;
    }

    public abstract String getOsVersion(DevID devid) throws CfgMgrException;

    public abstract String getHwConfig(DevID devid) throws CfgMgrException;

    public abstract String getSwConfig(DevID devid, long scpOption) throws CfgMgrException;

    public abstract String sendConfig(DevID devid, String fileName, String hostName, long scpOption)
            throws CfgMgrException;

    public abstract boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException;

    public abstract String getRomVersion(DevID devid) throws CfgMgrException;

    public abstract AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException;

    public abstract String extractIpAddress(String config, String oldIpAddress);
}
