/*
 * Reads and writes configuration on one network device through SNMP and a CLI session. getSwConfig
 * opens the SNMP session, then sends one SNMP set that tells the device to upload its running
 * config by TFTP to this host. It polls the load-status variable until the device leaves the
 * loading state, then reads and deletes the file the device wrote. getHwConfig and getOsVersion
 * read a board table and an image version with SNMP gets; each public SNMP method calls
 * open(devid) before its worker. sendConfig, getRomVersion and openSession each log in through
 * CmCliOmega first, and waitForReboot probes the device until it answers or the timeout passes.
 */
package com.hp.nis.drivers.cfgmgr.omega;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.hp.nis.drivers.cfgmgr.filetransfer.SCPTransfer;
import com.procurve.netmgmt.core.fsnmp.AsnObj;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Pdu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Driver whose SNMP readers use the inherited m_snmp, m_ftarget, getLong and getString after
 * open(devid), and whose CLI work goes through a fresh CmCliOmega per call; m_privateData supplies
 * the per-device settings named by the keys below.
 */
public class CmOmega extends CfgMgrDevDriverObj {

    private static final String OID_sysObjId = ".1.3.6.1.2.1.1.2.0";

    private static final int MAX_TRIES = 25;
    /**
     * Pause after every reachability probe in waitForDeviceReboot, including the probe that
     * succeeds.
     */
    private static final long TRY_PERIOD = 2000; // 2 seconds

    // The time to wait immediately after a reload is issued
    // Unit: milliseconds
    private static final long INITIAL_WAIT = 10000; // 10 seconds
        
    /**
     * Prefix that the snAg* and snAgentBrd* OIDs below extend by appending their own suffixes.
     */
    private static final String OID_snAgentSys = ".1.3.6.1.4.1.11.2.3.7.11.12.1.2";
        
    /**
     * Read as a string by getOsVersionFromDevice; its value is returned as the OS version.
     */
    private static final String OID_snAgImgVer = 
        OID_snAgentSys + ".1.11.0";
        
    private static final String OID_sysContact = 
        ".1.3.6.1.2.1.1.4.0";
        
    /**
     * Base of the board table; the index and description columns below get a row number appended
     * per slot at read time.
     */
    private static final String OID_snAgentBrdEntry =  
        OID_snAgentSys + ".2.1.1";
        
    private static final String OID_snAgentBrdIndex =  
        OID_snAgentBrdEntry + ".1";
        
    private static final String OID_snAgentBrdMainBrdDescription =  
        OID_snAgentBrdEntry + ".2";

    /**
     * First varbind of the TFTP set; it carries the manager password, or the write community when
     * that password is empty.
     */
    private static final String OID_snAgGblPassword =  
        OID_snAgentSys + ".1.15.0";

    /**
     * Address of the TFTP server the device sends to; this host's own address is written here with
     * the IpAddress tag.
     */
    private static final String OID_snAgTftpServerIp =
        OID_snAgentSys + ".1.5.0";
        
    private static final String OID_snAgCfgFname =  
        OID_snAgentSys + ".1.8.0";
        
    /**
     * Written with a command value to start a transfer, then read back as the transfer status by
     * the polling loops.
     */
    private static final String OID_snAgCfgLoad =  
        OID_snAgentSys + ".1.9.0";

    /**
     * Delay between status reads while the device reports the loading state; the number of reads
     * has no cap.
     */
    private static final int LOAD_STATUS_POLL_DELAY_MILLIS = 1000;

    /**
     * Keys into m_privateData: the first and last slot numbers walked by getHwConfigFromDevice,
     * both defaulting to 0.
     */
    private static final String SLOT_NAME_START = 
            "snAgentBrdIndexStart";
    private static final String SLOT_NAME_END = 
            "snAgentBrdIndexEnd";
    /**
     * Key for the description row number that pairs with the first slot; it is incremented once
     * per slot.
     */
    private static final String DESCR_START = 
            "snAgentBrdMainBrdDescriptionStart";
    private static final String DESCR_END = 
            "snAgentBrdMainBrdDescriptionEnd";

    /**
     * Key for a remote file name that the TFTP paths read only to put in a trace line.
     */
    private static final String RUNNING_CONFIG_FILENAME = 
            "runCfgFilename";

    // Values of snAgCfgLoad
    private static final int CFG_LOAD_normal = 1;
    private static final int CFG_LOAD_flashPrepareReadFailure = 2;
    private static final int CFG_LOAD_flashReadError = 3;
    private static final int CFG_LOAD_flashPrepareWriteFailure = 4;
    private static final int CFG_LOAD_flashWriteError = 5;
    /**
     * The only failure status given its own message; it maps to error code 16, while every other
     * non-normal status is reported by its number.
     */
    private static final int CFG_LOAD_tftpTimeoutError = 6;
    private static final int CFG_LOAD_tftpOutOfBufferSpace = 7;
    private static final int CFG_LOAD_tftpBusy = 8;
    private static final int CFG_LOAD_tftpRemoteOtherErrors = 9;
    private static final int CFG_LOAD_tftpRemoteNoFile = 10;
    private static final int CFG_LOAD_tftpRemoteBadAccess = 11;
    private static final int CFG_LOAD_tftpRemoteDiskFull = 12;
    private static final int CFG_LOAD_tftpRemoteBadOperation = 13;
    private static final int CFG_LOAD_tftpRemoteBadId = 14;
    private static final int CFG_LOAD_tftpRemoteFileExists = 15;
    private static final int CFG_LOAD_tftpRemoteNoUser = 16;
    private static final int CFG_LOAD_operationError = 17;
    /**
     * Status shown while the transfer is running; both polling loops keep sleeping and re-reading
     * while they see it.
     */
    private static final int CFG_LOAD_loading = 18;
    private static final int CFG_LOAD_uploadFromFlashToServer = 20;
    private static final int CFG_LOAD_downloadToFlashFromServer = 21;
    /**
     * Command value both TFTP paths write to snAgCfgLoad to make the device send its running
     * config to the TFTP server.
     */
    private static final int CFG_LOAD_uploadFromDramToServer = 22;
    private static final int CFG_LOAD_downloadToDramFromServer = 23;
    private static final int CFG_LOAD_uploadFromFlashToNMS = 24;
    private static final int CFG_LOAD_downloadToFlashFromNMS = 25;
    private static final int CFG_LOAD_uploadFromDramToNMS = 26;
    private static final int CFG_LOAD_downloadToDramFromNMS = 27;
    private static final int CFG_LOAD_operationDoneWithNMS = 28;
    private static final int CFG_LOAD_tftpWrongFileType = 29;
    private static final int CFG_LOAD_downloadToDramFromServerOverwrite = 30;
        
    /**
     * close() runs on the normal, IOException and CfgMgrException paths. An IOException is rethrown as
     * a CfgMgrException that carries only its text.
     */
    @Override
    public String getSwConfig(DevID devid, long scpOption)
    throws CfgMgrException {
        String res = null;
        try {
            // open must run before the worker, because the worker's SNMP set and getLong reads use
            // the session it sets up.
            open(devid);
            res = getSwConfigFromDevice(devid, scpOption);
        } catch (IOException ioe) {
            close();
            throw new CfgMgrException(ioe.toString());
        } catch (CfgMgrException e) {
            close();
            throw e;
        }
        close();
        return res;
    }
    
    /**
     * Picks a path by exact match on scpOption: TFTP only, SCP only, or one of three
     * SCP-plus-fallback combinations. Any other value matches no branch and returns the empty res.
     * The fallback paths put a notice ending in the $&$ marker in front of the config text.
     */
    private String getSwConfigFromDevice(DevID devid, long scpOption)
    throws CfgMgrException {

        boolean failedSCP = false;
        boolean scpSupported = true;
        IFileTransferHandle transferHandle = null;
        String res = "";
        
        if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
            
            // Run through the TFTP call
            String remoteFilename = m_privateData.getString(null, RUNNING_CONFIG_FILENAME);
            String remoteAddress = devid.getAddress().getHostAddress();
            String localFilename = remoteAddress;
            String localFilePath = "./data/download/" + remoteAddress;

            // Trace current file transfer attempt
            trace(1, "CmOmega::startTransfer():  remoteAddress: " + remoteAddress + " remoteFilename: " + remoteFilename + " localFilename: " + localFilename);
            String localHost = null;
            try {
                // This host's address becomes the TFTP server address in the PDU; any failure to
                // get it ends the call with code 17.
                localHost = JCoreFramework.getLocalHost ().getHostAddress ();

            } catch (Exception e) {
                trace(5, "CmOmega: getSwConfig: invalid local host");
                throw new CfgMgrException("Invalid JCoreFramework local host", 17);
            }
            
            // Send command to download
            Msg req = m_snmp.createMsg(m_ftarget);
            Pdu pdu = req.getPdu();
            if (!devid.getMgrPassword().equals(""))
                pdu.addVB (OID_snAgGblPassword, new AsnObj(devid.getMgrPassword()));
            else
                pdu.addVB (OID_snAgGblPassword, new AsnObj(devid.getSnmpWriteCommunityName()));
            
            AsnObj addrOctObj = new AsnObj();      
            // 64 is the SNMP IpAddress type tag
            addrOctObj.set ((byte) 64, localHost);
            pdu.addVB (OID_snAgTftpServerIp, addrOctObj);
            pdu.addVB (OID_snAgCfgFname, new AsnObj(localFilename));
            pdu.addVB (OID_snAgCfgLoad, CFG_LOAD_uploadFromDramToServer);
            trace(1, "CmOmega:pdu: tftp server " + localHost + " file " + localFilename);
            
            // A set the device rejects ends the call with code 24 before any status is polled.
            Msg resp = m_snmp.set(m_ftarget, req);
            
            if (!resp.isOk()) {
                trace(5, "CmOmega: getSwConfig: set failed " + devid.toString() + resp.getMsgErrName());
                throw new CfgMgrException("SNMP TFTP set up failed", 24);
            }
            
            // Check whether the transfer was successful
            long status = CFG_LOAD_normal;
            try {
                // The first read may already show a final status; otherwise the loop sleeps 1 s
                // per read until the status leaves the loading state, and an interrupt only cuts
                // one sleep short.
                status = getLong (OID_snAgCfgLoad);
                while (CFG_LOAD_loading == status) {
                    trace(5, "CmOmega: getSwConfig: sleep then check status" + devid.toString());
                    try {
                        Thread.sleep (LOAD_STATUS_POLL_DELAY_MILLIS);
                    } catch (InterruptedException e) { }
                    status = getLong (OID_snAgCfgLoad);
                }
            } catch (IOException e) {
                trace(5, "CmOmega: getSwConfig: check status failed " + devid.toString());
                throw new CfgMgrException("SNMP TFTP check status failed");
            }
            
            // Example: a status of 6 gives the timeout message with code 16, and a status of 10
            // gives "tftp Failure code: 10".
            if (CFG_LOAD_tftpTimeoutError == status) {
                trace(5, "CmOmega: getSwConfig: upload timeout " + devid.toString());
                throw new CfgMgrException("Transferring tftp file: tftp Failure: tftp Timeout", 16);
            } else if (CFG_LOAD_normal != status) {
                trace(5, "CmOmega: getSwConfig: upload error " + devid.toString());
                throw new CfgMgrException("Transferring tftp file: tftp Failure code: " + status);
            }
    
            // Retrieve the received running config data
            try {
                // Reads the file in 512-byte chunks, turns each chunk into text with the platform
                // default charset and appends it to res.
                FileInputStream f = new FileInputStream(localFilePath);
                byte[] buffer = new byte[512];
                int numBytes;
                while ((numBytes = f.read(buffer)) >= 0) {
                    res = res + new String(buffer, 0, numBytes);
                }
                f.close();
                
                // cleanup the file
                File fd = new File(localFilePath);
                    // A failed delete is only traced, so the config is still returned and the file
                    // stays on disk.
                    if (!fd.delete()) {
                        trace(5, "CmOmega: getSwConfig: could not close file: " + localFilePath);
                    }
            } catch (FileNotFoundException e) {
                trace(5, "CmOmega: getSwConfig: Error retrieving tftp'd file: " + localFilePath + " Exception: " + e.getMessage());
                throw new CfgMgrException("Error retrieving TFTP'd file: " + e.toString(), 18);
            } catch (IOException e) {
                trace(5, "CmOmega: getSwConfig: Error reading tftp'd file: " + localFilePath + " Exception: " + e.getMessage());
                throw new CfgMgrException("Error reading TFTP'd file: " + e.toString(), 18);
            }
            
            // trim the beginning characters of the config, if required
            String delimeter = null;
            int start = 0;
            if(delimeter != null)
            {
                if(delimeter.length() > 0)
                {
                    int index = res.indexOf(delimeter);
                    if(index > 0)
                    {
                        if(res.length() >= (index - 1))
                        {
                            start = index - 1;
                        }
                    }
                }
            }
            // delimeter is null here, so start stays 0 and the substring keeps the whole text.
            res = res.substring(start, res.length());
        }
        
        // Running on SCP
        else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
            // With SCP alone and no handle for the device, the call ends with the not-supported
            // notice as its message.
            transferHandle = (SCPTransfer) this.getSecureFileTransferHandle(devid);
            if (transferHandle == null) {
                scpSupported = false;
                failedSCP = true;
                res += "SecureCopy not supported for this device.";
                throw new CfgMgrException(res);
            }
        }
        
        // Running on SCP then fallback
        else if (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)
                || scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)
                || scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) {
            // In the fallback combinations a missing handle only adds the notice; the TFTP
            // transfer below runs either way.
            transferHandle = (SCPTransfer) this.getSecureFileTransferHandle(devid);
            if (transferHandle == null) {
                scpSupported = false;
                failedSCP = true;
                res += "SecureCopy not supported for this device.";
            }
            
            // Added whether or not a handle was found, so the result reads like "SecureCopy not
            // supported for this device. proceeding with TFTP..$&$" followed by the config.
            res = res + " proceeding with TFTP..$&$";
            
            // Run through the TFTP call
            String remoteFilename = m_privateData.getString(null, RUNNING_CONFIG_FILENAME);
            String remoteAddress = devid.getAddress().getHostAddress();
            String localFilename = remoteAddress;
            String localFilePath = "./data/download/" + remoteAddress;

            // Trace current file transfer attempt
            trace(1, "CmOmega::startTransfer():  remoteAddress: " + remoteAddress + " remoteFilename: " + remoteFilename + " localFilename: " + localFilename);
            String localHost = null;
            try {
                localHost = JCoreFramework.getLocalHost ().getHostAddress ();

            } catch (Exception e) {
                trace(5, "CmOmega: getSwConfig: invalid local host");
                throw new CfgMgrException("Invalid JCoreFramework local host", 17);
            }
            
            // Send command to download
            Msg req = m_snmp.createMsg(m_ftarget);
            Pdu pdu = req.getPdu();
            if (!devid.getMgrPassword().equals(""))
                pdu.addVB (OID_snAgGblPassword, new AsnObj(devid.getMgrPassword()));
            else
                pdu.addVB (OID_snAgGblPassword, new AsnObj(devid.getSnmpWriteCommunityName()));
            
            AsnObj addrOctObj = new AsnObj();      
            // 64 is the SNMP IpAddress type tag
            addrOctObj.set ((byte) 64, localHost);
            pdu.addVB (OID_snAgTftpServerIp, addrOctObj);
            pdu.addVB (OID_snAgCfgFname, new AsnObj(localFilename));
            pdu.addVB (OID_snAgCfgLoad, CFG_LOAD_uploadFromDramToServer);
            trace(1, "CmOmega:pdu: tftp server " + localHost + " file " + localFilename);
            
            // Same set, status polling and error codes as the TFTP-only branch above.
            Msg resp = m_snmp.set(m_ftarget, req);
            
            if (!resp.isOk()) {
                trace(5, "CmOmega: getSwConfig: set failed " + devid.toString() + resp.getMsgErrName());
                throw new CfgMgrException("SNMP TFTP set up failed", 24);
            }
            
            // Check whether the transfer was successful
            long status = CFG_LOAD_normal;
            try {
                status = getLong (OID_snAgCfgLoad);
                while (CFG_LOAD_loading == status) {
                    trace(5, "CmOmega: getSwConfig: sleep then check status" + devid.toString());
                    try {
                        Thread.sleep (LOAD_STATUS_POLL_DELAY_MILLIS);
                    } catch (InterruptedException e) { }
                    status = getLong (OID_snAgCfgLoad);
                }
            } catch (IOException e) {
                trace(5, "CmOmega: getSwConfig: check status failed " + devid.toString());
                throw new CfgMgrException("SNMP TFTP check status failed");
            }
            
            if (CFG_LOAD_tftpTimeoutError == status) {
                trace(5, "CmOmega: getSwConfig: upload timeout " + devid.toString());
                throw new CfgMgrException("Transferring tftp file: tftp Failure: tftp Timeout", 16);
            } else if (CFG_LOAD_normal != status) {
                trace(5, "CmOmega: getSwConfig: upload error " + devid.toString());
                throw new CfgMgrException("Transferring tftp file: tftp Failure code: " + status);
            }
    
            // Retrieve the received running config data
            try {
                FileInputStream f = new FileInputStream(localFilePath);
                byte[] buffer = new byte[512];
                int numBytes;
                while ((numBytes = f.read(buffer)) >= 0) {
                    // File contents are appended after the notice, not in place of it.
                    res = res + new String(buffer, 0, numBytes);
                }
                f.close();
                
                // cleanup the file
                File fd = new File(localFilePath);
                    if (!fd.delete()) {
                        trace(5, "CmOmega: getSwConfig: could not close file: " + localFilePath);
                    }
            } catch (FileNotFoundException e) {
                trace(5, "CmOmega: getSwConfig: Error retrieving tftp'd file: " + localFilePath + " Exception: " + e.getMessage());
                throw new CfgMgrException("Error retrieving TFTP'd file: " + e.toString(), 18);
            } catch (IOException e) {
                trace(5, "CmOmega: getSwConfig: Error reading tftp'd file: " + localFilePath + " Exception: " + e.getMessage());
                throw new CfgMgrException("Error reading TFTP'd file: " + e.toString(), 18);
            }
            
            // trim the beginning characters of the config, if required
            String delimeter = null;
            int start = 0;
            if(delimeter != null)
            {
                if(delimeter.length() > 0)
                {
                    int index = res.indexOf(delimeter);
                    if(index > 0)
                    {
                        if(res.length() >= (index - 1))
                        {
                            start = index - 1;
                        }
                    }
                }
            }
            res = res.substring(start, res.length());
        }
    
        // Rejects a result made of the bare notice and nothing else, so such text is never
        // returned as a config.
        if(res.equals("SecureCopy not supported for this device."))
        {
            throw new CfgMgrException(res);
        }
        
        return res;
    }
    
    /**
     * An IOException from open becomes returned text beginning "Error Initiating Snmp" instead of
     * an exception, and close() then runs.
     */
    @Override
    public String getHwConfig(DevID devid) throws CfgMgrException {
        String res = "";
        try {
            open(devid);
            res = getHwConfigFromDevice(devid);
        } catch (IOException ioe) {
            res = "Error Initiating Snmp" + ioe.toString();
        }
        close();
        return res;

    }
  
    /**
     * For each slot i from min to max, it reads the board index at row i and the description at
     * row descrIndex, writing one tab-separated line per slot under a two-line header. Example:
     * min 1, max 3 and descrIndex 1 read index rows 1, 2 and 3 with description rows 1, 2 and 3.
     * With all three keys at their default 0, it reads one row, slot 0. When min is greater than
     * max, it returns an empty string.
     */
    private String getHwConfigFromDevice(DevID devid) throws CfgMgrException {
        int min = m_privateData.getInteger(null,SLOT_NAME_START,0);
        int max = m_privateData.getInteger(null,SLOT_NAME_END,0);
        int descrIndex = m_privateData.getInteger(null,DESCR_START,0);
        String res = "";
        
        if(min <= max)
        {
            res = "Slot\t\tDescription\n------\t----------------------------------\n";
            for(int i = min; i <= max; i++)
            {
                try
                {
                    // The index is appended before the description is read, so if only the
                    // description fails, the line reads "5\t\tAvailable".
                    long idx = getLong(OID_snAgentBrdIndex + "." + i);
                    res += idx + "\t";
                    res += getString(OID_snAgentBrdMainBrdDescription + "." + descrIndex) + "\n";
                    trace(5, "CfgMgrSnmpFoundry: getHwConfig: " + 
                            "Accessing snAgentBrd Table : " + devid.toString() + " Name & Descr: " + res);
                }
                catch(IOException e)
                {
                    trace(5, "CfgMgrSnmpFoundry: getHwConfig: " + 
                            "Accessing snAgentBrd Table: Failure: " + devid.toString()  + " Exception: " + e.getMessage());
                    // A slot that cannot be read shows as Available instead of failing the whole
                    // listing.
                    res += "\tAvailable\n";
                }
                // Advances even after a failed read, so description rows stay paired with slot
                // numbers by position.
                descrIndex++;
    
            }
        }
        return res;
    }
    
    @Override
    public String getOsVersion(DevID devid) throws CfgMgrException {
        String res = null;
        try {
            open(devid);
            res = getOsVersionFromDevice(devid);
        } catch (IOException ioe) {
            close();
            throw new CfgMgrException(ioe.toString());
        } catch (CfgMgrException e) {
            close();
            throw e;
        }
        close();
        return res;
    }
  
    /**
     * A failed get is traced and rethrown with code 25.
     */
    protected String getOsVersionFromDevice(DevID devid) throws CfgMgrException {
        try {
            String res = getString(OID_snAgImgVer);
            trace(5, "CfgMgrSnmpFoundry: getOsVersion: " + 
                    "Accessing snAgImgVer: " + devid.toString()  + 
                    " snAgImgVer: " + res);
            return res;
        } catch (IOException e) {
            trace(5, 
                    "CfgMgrSnmpFoundry: getOsVersion: Accessing snAgImgVer: "+
                    "Failure: " + devid.toString()  +" Exception: " + e.getMessage());
            throw new CfgMgrException("Retrieving OS Version: SNMP Get Failure: "
                    + e.toString(),
                    25);
        }
    }
            
        /**
         * Uses the CLI for both the TFTP-only path and the fallback path; SNMP is not opened here.
         * Each CLI use logs in, sends fileName from hostName, and logs out on both the success and
         * the exception paths. A CfgMgrException is rethrown carrying only its message.
         */
        @Override
        public String sendConfig(DevID devid, String fileName, String hostName, long scpOption) throws CfgMgrException 
        {
            boolean failedSCP = false;
            boolean scpSupported = true;
            IFileTransferHandle transferHandle = null;
            String res = "";
            
            if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
                
                // Proceed to TFTP the file to the device
                CmCliOmega cliDriver = new CmCliOmega (devid, getTracer(), m_privateData);
                try {
                    // Inside the try, so a failed login also reaches logout before the exception
                    // is rethrown.
                    cliDriver.loginAuthenticate();
                    res = cliDriver.sendConfig(fileName, hostName);
                } catch (CfgMgrException e) {
                    cliDriver.logout();
                    throw new CfgMgrException(e.getMessage());
                }
                
                cliDriver.logout();
            }
            
            // Running on SCP
            else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
                // With SCP alone and no handle for the device, the call ends with the
                // not-supported notice as its message.
                transferHandle = (SCPTransfer) this.getSecureFileTransferHandle(devid);
                if (transferHandle == null) {
                    scpSupported = false;
                    failedSCP = true;
                    res += "SecureCopy not supported for this device.";
                    throw new CfgMgrException(res);
                }
            }
            
            // Running on SCP then fallback
            else if (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)
                    || scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)
                    || scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) {
                // A missing handle adds the notice; the CLI transfer below runs whether or not a
                // handle was found.
                transferHandle = (SCPTransfer) this.getSecureFileTransferHandle(devid);
                if (transferHandle == null) {
                    scpSupported = false;
                    failedSCP = true;
                    res += "SecureCopy not supported for this device.";
                }
                
                // The CLI result follows this SCP notice in the returned text.
                res = res + " Proceeding with TFTP..$&$";
                
                // Proceed to TFTP the file to the device
                CmCliOmega cliDriver = new CmCliOmega (devid, getTracer(), m_privateData);
                try {
                    cliDriver.loginAuthenticate();
                    // Appends the CLI result after the $&$ marker, so callers can split the notice
                    // from the transfer output.
                    res += cliDriver.sendConfig(fileName, hostName);
                } catch (CfgMgrException e) {
                    cliDriver.logout();
                    throw new CfgMgrException(e.getMessage());
                }
                
                cliDriver.logout();
            }
            
            // Rejects a result made of the bare notice and nothing else.
            if(res.equals("SecureCopy not supported for this device.")) {
                throw new CfgMgrException(res);
            }
            
            return res;
        }
        
        @Override
        public boolean waitForReboot (DevID devid, long timeout)
                throws CfgMgrException {
                return waitForDeviceReboot (devid, timeout);
            }
            
          
        /**
         * Waits 10 s before the first probe, then calls getSysOID, sleeping 2 s after each
         * attempt, until a probe succeeds or the elapsed time reaches timeout. Elapsed time is
         * counted from after the first wait. Example: timeout 30000 allows about 15 probes if each
         * fails at once, and the whole call lasts about 40 s. A timeout of 0 or less makes no
         * probe and returns false after the first wait.
         */
        private boolean waitForDeviceReboot(DevID devid, long timeout)
              throws CfgMgrException {
                   trace(7, "CmAlphinity::waitForReboot devid="+devid.toString()+" \ttimeout="+timeout);

                try {
                    Thread.sleep (INITIAL_WAIT);
                } catch (InterruptedException ie) {
                }

                int loop = 0;
                boolean bDevReady = false;
                long t1 = System.currentTimeMillis();
                long t2 = System.currentTimeMillis();
                long elapsed = t2 - t1;
                while (!bDevReady && elapsed < timeout) {
                    loop++;
                    try {
                      // Try reading the System Object ID with default timeout and retries
                      getSysOID(devid);
                      trace(5, "CmAlphinity::waitForReboot returned ");
                      bDevReady = true;
                    }
                    catch (IOException e) {
                      trace(8,  
                        "CmAlphinity::waitForReboot waiting for reboot: attempt=" + loop + " Elapsed=" + elapsed);
                    }
                    try {
                      Thread.sleep (TRY_PERIOD);
                    } catch (InterruptedException ie) {
                    }
                    // Measured after the sleep, so a probe at the end can push the total past
                    // timeout by one probe plus one period.
                    t2 = System.currentTimeMillis();
                    elapsed = t2 - t1;
                }
                trace(7, 
                  "CmAlphinity::waitForReboot Complete bDevRead=" + bDevReady + " \tElapsed=" + elapsed);
                
                return bDevReady;
            }

    @Override
    public String extractIpAddress(String config, String oldIpAddress) {

    	String addr = oldIpAddress;
    	Pattern p = Pattern.compile("([\\p{Alnum}]*([Ii][Pp][\\p{Blank}]*[Aa][Dd][Dd][Rr][Ee][Ss][Ss])[\\p{Blank}]*)");

        try {
            Matcher   m   = p.matcher (config);

            if (m.find ()) {
                String tmp = config.substring (m.start ());

                // Only the digit pattern is checked, so a group such as 999 is accepted; the
                // search runs from the keyword to the end of the config and is not limited to the
                // same line.
                p = Pattern.compile("([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
                m = p.matcher (tmp);

                if (m.find ()) {
                    addr = tmp.substring (m.start (), m.end ());
                }

            }

        } catch (Exception ex) {
            addr = oldIpAddress;
        }

        return addr;
    }

    private char[] getAddressBytes(String addr){
        char[] byteAddr = new char[4];
        StringTokenizer st = new StringTokenizer(addr, ".");
        int byteIndex = 0;
        
        while (st.hasMoreTokens() && 4 > byteIndex) {
            byteAddr[byteIndex++] = (char)Integer.parseInt(st.nextToken());            
        }
        
        return byteAddr;
    }

    /**
     * Logs in, reads the boot ROM version through the CLI and logs out. Any exception, including a
     * failed login, is answered with logout and rethrown as a CfgMgrException that keeps only its
     * message.
     */
    public String getRomVersion(DevID devid)
    throws CfgMgrException {

        String res = "";
        
        CmCliOmega cli = new CmCliOmega(devid, this.getTracer(), m_privateData);
        try {
            cli.loginAuthenticate();    // establish telnet session, open cli
            res = cli.getBootRomVersion(devid);
            cli.logout();               // exit cli, close telnet session
        } catch (Exception e) {
            cli.logout();
            throw new CfgMgrException (e.getMessage());
        }
        
        return res;
    }

	/**
	 * Returns a session that is already logged in and not logged out here, so the caller must end
	 * it; a failed login throws before anything is returned.
	 */
	@Override
	public AbstractDeviceCliSession openSession (DevID devid) 
			throws CfgMgrException {
		CmCliOmega cliDriver = new CmCliOmega (devid, getTracer(), m_privateData);
        cliDriver.loginAuthenticate();
        return cliDriver;
	}

}
