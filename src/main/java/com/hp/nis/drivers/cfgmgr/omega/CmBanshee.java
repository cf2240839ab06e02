/*
 * Device driver that gets and pushes device configuration over two channels: SNMP, to trigger a
 * TFTP upload of the running config and to read the board table and image version, and a
 * CmCliOmega command-line session, to push config files and read the boot ROM version. Each public
 * SNMP operation calls open(devid), hands off to a private or protected helper that uses the
 * inherited m_snmp, m_ftarget and m_privateData, and then calls close(). The scpOption flags
 * choose between a TFTP-only path, an SCP-only path and SCP-with-TFTP-fallback paths. Reboot
 * detection sleeps first and then polls the device's system OID until it answers or a timeout
 * passes.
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
 * Declares no instance fields of its own; all state comes through inherited members, and the
 * constants below give SNMP object identifiers, private-data keys and the integer codes of the
 * config-load object.
 */
public class CmBanshee extends CfgMgrDevDriverObj {

    private static final String OID_sysObjId = ".1.3.6.1.2.1.1.2.0";

    private static final int MAX_TRIES = 25;
    /**
     * Pause in milliseconds between reboot polls; it is also applied once after the poll that
     * succeeds.
     */
    private static final long TRY_PERIOD = 2000;

    /**
     * Ten-second sleep before the first reboot poll; the poll timeout is measured only from the
     * end of this sleep.
     */
    private static final long INITIAL_WAIT = 10000;

    /**
     * Base of the agent subtree; the image version, board table and config-transfer identifiers
     * below are built by appending suffixes to it.
     */
    private static final String OID_snAgentSys = ".1.3.6.1.4.1.11.2.3.7.11.12.1.2";
    /**
     * Scalar read in one GET by getOsVersionFromDevice and returned as is.
     */
    private static final String OID_snAgImgVer =
        OID_snAgentSys + ".1.11.0";
    private static final String OID_sysContact = ".1.3.6.1.2.1.1.4.0";
    /**
     * Board table entry; its index and description columns each need a row suffix such as ".3"
     * before a GET.
     */
    private static final String OID_snAgentBrdEntry =
        OID_snAgentSys + ".2.1.1";
    /**
     * Index column; getHwConfigFromDevice appends the slot number taken from the private-data
     * range.
     */
    private static final String OID_snAgentBrdIndex =
        OID_snAgentBrdEntry + ".1";
    /**
     * Description column; the suffix appended is a separate counter that starts at DESCR_START and
     * grows by one per slot, not the slot number itself.
     */
    private static final String OID_snAgentBrdMainBrdDescription =
        OID_snAgentBrdEntry + ".2";
        
    /**
     * Set in the transfer PDU to the device's SNMP write community name.
     */
    private static final String OID_snAgGblPassword =
        OID_snAgentSys + ".1.15.0";
    /**
     * Set to this host's address, so the device sends its upload to the machine running the
     * driver.
     */
    private static final String OID_snAgTftpServerIp =
        OID_snAgentSys + ".1.5.0";
    /**
     * File name the device uploads under; the driver sets it to the device's own IP address, which
     * is also the name it reads back from ./data/download.
     */
    private static final String OID_snAgCfgFname =
        OID_snAgentSys + ".1.8.0";
    /**
     * Written with a transfer command code and then read back repeatedly as the transfer status.
     */
    private static final String OID_snAgCfgLoad =
        OID_snAgentSys + ".1.9.0";
    /**
     * Milliseconds between status reads while the device reports loading.
     */
    private static final int LOAD_STATUS_POLL_DELAY_MILLIS = 1000;
        
        
        // Private data keys
    private static final String SLOT_NAME_START = 
        "snAgentBrdIndexStart";
    private static final String SLOT_NAME_END = 
        "snAgentBrdIndexEnd";
    /**
     * First description row suffix; incremented once per slot visited.
     */
    private static final String DESCR_START = 
        "snAgentBrdMainBrdDescriptionStart";
    private static final String DESCR_END = 
        "snAgentBrdMainBrdDescriptionEnd";
    /**
     * Private-data key for the remote config file name; the value is only written to the trace in
     * the transfer code.
     */
    private static final String RUNNING_CONFIG_FILENAME = "runCfgFilename";

    /**
     * Codes for the config-load object; the driver sends uploadFromDramToServer (22) and treats
     * normal (1) as success, loading (18) as still running and tftpTimeoutError (6) as a separate
     * failure.
     */
    private static final int CFG_LOAD_normal = 1;
    private static final int CFG_LOAD_flashPrepareReadFailure = 2;
    private static final int CFG_LOAD_flashReadError = 3;
    private static final int CFG_LOAD_flashPrepareWriteFailure = 4;
    private static final int CFG_LOAD_flashWriteError = 5;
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
    private static final int CFG_LOAD_loading = 18;
    private static final int CFG_LOAD_uploadFromFlashToServer = 20; 
    private static final int CFG_LOAD_downloadToFlashFromServer = 21; 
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
     * Opens the SNMP session, reads the running config and closes the session. An IOException or
     * CfgMgrException also closes the session; an IOException is rethrown as CfgMgrException carrying
     * only its text.
     */
    @Override
    public String getSwConfig(DevID devid, long scpOption) throws CfgMgrException {
        String res = null;
        try {
            // The helper's SNMP calls depend on the session opened here, and close() runs on each
            // exit path, both success and the two caught exception types.
            open(devid);
            res = getSwConfigFromDevice(devid, scpOption);
        }
        catch (IOException ioe) {
            close();
            throw new CfgMgrException(ioe.toString());
        }
        catch (CfgMgrException e) {
            close();
            throw e;
        }
        close();
        return res;
    }
    
    /**
     * Picks a branch by exact equality of scpOption. TFTP-only triggers an SNMP upload, waits for
     * it, reads the uploaded file and returns its text. SCP-only throws when no secure transfer
     * handle is found. The three fallback combinations run the same TFTP steps, but they prefix
     * the config with a notice and the "$&$" marker. Any other scpOption value returns the empty
     * string.
     */
    private String getSwConfigFromDevice(DevID devid, long scpOption) throws CfgMgrException {
        boolean failedSCP = false;
        boolean scpSupported = true;
        IFileTransferHandle transferHandle = null;
        String res = "";
        // Exact equality means a value carrying extra flags bits does not match here; it can only
        // match one of the later branches.
        if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY)
        {
            // remoteFilename only appears in the trace below; the device is told to use
            // localFilename instead.
            String remoteFilename = m_privateData.getString(null, RUNNING_CONFIG_FILENAME);
            String remoteAddress = devid.getAddress().getHostAddress();
            String localFilename = remoteAddress;
            String localFilePath = "./data/download/" + remoteAddress;

	    trace(1, "CmBanshee::startTransfer():"
		  + "  remoteAddress: " + remoteAddress
		  + " remoteFilename: " + remoteFilename
		  + " localFilename: " + localFilename);
            
            String localHost = null;
            // Any failure resolving the local host ends the operation with code 17 before any SNMP
            // traffic is sent.
            try {
                localHost = JCoreFramework.getLocalHost().getHostAddress();
            }
            catch (Exception e) {
                trace(5,
                      "CmBanshee: getSwConfig: invalid local host"
                );
                throw new CfgMgrException("Invalid JCoreFramework local host",
                                          17);
            }
            
            // One SET carries password, server address, file name and command together, so the
            // device receives every transfer parameter in the same request as the command that
            // starts it.
            Msg req = m_snmp.createMsg( m_ftarget );
            Pdu pdu = req.getPdu();
            pdu.addVB(OID_snAgGblPassword, new AsnObj(devid.getSnmpWriteCommunityName()));
            
            AsnObj addrOctObj = new AsnObj();
            addrOctObj.set( (byte)64, localHost );
            pdu.addVB(OID_snAgTftpServerIp, addrOctObj);
            
            pdu.addVB(OID_snAgCfgFname, new AsnObj(localFilename));
            // Code 22 asks the device to upload its in-memory running config to the server named
            // above.
            pdu.addVB(OID_snAgCfgLoad, CFG_LOAD_uploadFromDramToServer);
            
            trace(1,
                  "CmBanshee:pdu: "
                  + pdu.toString()
            );
            
            // A SET rejected by the device throws with code 24, and no status polling takes place.
            Msg resp = m_snmp.set(m_ftarget, req);
            if (!resp.isOk()) {
                trace(5,
                      "CmBanshee: getSwConfig: set failed "
                      + devid.toString()
                      + resp.getMsgErrName()
                );
                throw new CfgMgrException("SNMP TFTP set up failed",
                                          24);
            }
            
            // The status read right after the SET decides the outcome; while it stays 18 the loop
            // sleeps one second and reads again, and it ends only when another value arrives or a
            // read throws.
            long status = CFG_LOAD_normal;
            try {
                status = getLong(OID_snAgCfgLoad);
                while (CFG_LOAD_loading == status) {
                    trace(5,
                          "CmBanshee: getSwConfig: sleep then check status"
                          + devid.toString()
                    );
                    try {
                        Thread.sleep(LOAD_STATUS_POLL_DELAY_MILLIS);
                    } catch (InterruptedException e) {}
                    status = getLong(OID_snAgCfgLoad);
                }
            } catch (IOException e) {
                trace(5,
                      "CmBanshee: getSwConfig: check status failed "
                      + devid.toString()
                );
                throw new CfgMgrException("SNMP TFTP check status failed");
            }
            
            // Status 6 gets its own message and code 16; any other value except 1 falls through to
            // the generic check, e.g. status 10 yields "tftp Failure code: 10".
            if (CFG_LOAD_tftpTimeoutError == status) {
                trace(5,
                      "CmBanshee: getSwConfig: upload timeout "
                      + devid.toString()
                );
                throw new CfgMgrException(
                "Transferring tftp file: tftp Failure: tftp Timeout",
                16);
            }
            if (CFG_LOAD_normal != status) {
                trace(5,
                      "CmBanshee: getSwConfig: upload error "
                      + devid.toString()
                );
                throw new CfgMgrException(
                "Transferring tftp file: tftp Failure code: " + status);
            }
            
            try
            {
                // Reads the file in 512-byte chunks and decodes each chunk into res with the
                // platform default charset; read returns -1 at end of file, which ends the loop.
                FileInputStream f = new FileInputStream(localFilePath);
                byte buffer[] = new byte[512];
                int numBytes;
                while((numBytes = f.read(buffer)) >=0){
                    res += new String(buffer,0,numBytes);
                }
                f.close();
                // The uploaded copy is deleted after reading so the next upload of the same device
                // starts from no file; a failed delete is only traced and the text is still
                // returned.
                File fd = new File(localFilePath);
                if(!fd.delete())
                    trace(5,
                          "CmBanshee: getSwConfig: could not close file: "
                          + localFilePath
                    );
            }
            catch (FileNotFoundException e)
            {
                trace(
                    5,
                    "CmBanshee: getSwConfig: Error retrieving tftp'd file: "
                    + localFilePath
                    + " Exception: "
                    + e.getMessage()
                );
                throw new CfgMgrException(
                    "Error retrieving TFTP'd file: "
                    + e.toString(),
                    18
                );
            }
            catch (IOException e)
            {
                trace(
                    5,
                    "CmBanshee: getSwConfig: Error reading tftp'd file: "
                    + localFilePath
                    + " Exception: "
                    + e.getMessage()
                );
                throw new CfgMgrException(
                    "Error reading TFTP'd file: "
                    + e.toString(),
                    18
                );
            }
            
            // If delimeter is non-empty and found at index i > 0, the text is cut from i - 1. With
            // the null assigned here the guard fails, start stays 0 and the whole text is kept.
            String delimeter = null;
            
            int start = 0;
            if(delimeter != null && delimeter.length() > 0){
                int index = res.indexOf(delimeter);
                if(index > 0 && res.length() >= (index - 1))
                    start = index - 1;
            }
            res = res.substring(start,res.length());
        }
        else if(scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY)
        {
            // Looks up a secure copy handle for the device; without one this option cannot fall
            // back, so it throws with the notice as its message.
            transferHandle = (SCPTransfer)getSecureFileTransferHandle(devid);
            if (transferHandle == null)
            {
                scpSupported = false;	
                failedSCP = true;			
                res += "SecureCopy not supported for this device.";
                throw new CfgMgrException(res);
            }
        }
        else if(
        scpOption == (
            CfgMgrScpConstants.CFGMGR_SCP_ONLY 
            | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED
        )
        || scpOption == (
            CfgMgrScpConstants.CFGMGR_SCP_ONLY 
            | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP
        )
        || scpOption == (
            CfgMgrScpConstants.CFGMGR_SCP_ONLY 
            | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED
            | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP
        )
        )
        {
            // Fallback path: the handle lookup only decides whether the "not supported" notice is
            // added, and the TFTP transfer below runs in either case.
            transferHandle = (SCPTransfer)getSecureFileTransferHandle(devid);
            if (transferHandle == null)
            {
                scpSupported = false;     
                failedSCP = true;
                res += "SecureCopy not supported for this device.";
            }
            // The "$&$" marker is always appended, so the returned text is the notice part, then
            // the marker, then the config.
            res += " proceeding with TFTP..$&$";
            
            // Same upload, polling and error codes as the TFTP-only branch above.
            String remoteFilename = m_privateData.getString(null, RUNNING_CONFIG_FILENAME);
            String remoteAddress = devid.getAddress().getHostAddress();
            String localFilename = remoteAddress;
            String localFilePath = "./data/download/" + remoteAddress;

	    trace(1, "CmBanshee::startTransfer():"
		  + "  remoteAddress: " + remoteAddress
		  + " remoteFilename: " + remoteFilename
		  + " localFilename: " + localFilename);
            
            String localHost = null;
            try {
                localHost = JCoreFramework.getLocalHost().getHostAddress();
            }
            catch (Exception e) {
                trace(5,
                      "CmBanshee: getSwConfig: invalid local host"
                );
                throw new CfgMgrException("Invalid JCoreFramework local host",
                                          17);
            }
            
            Msg req = m_snmp.createMsg( m_ftarget );
            Pdu pdu = req.getPdu();
            pdu.addVB(OID_snAgGblPassword, new AsnObj(devid.getSnmpWriteCommunityName()));
            
            AsnObj addrOctObj = new AsnObj();
            addrOctObj.set( (byte)64, localHost );
            pdu.addVB(OID_snAgTftpServerIp, addrOctObj);
            
            pdu.addVB(OID_snAgCfgFname, new AsnObj(localFilename));
            pdu.addVB(OID_snAgCfgLoad, CFG_LOAD_uploadFromDramToServer);
            
            trace(1,
                  "CmBanshee:pdu: "
                  + pdu.toString()
            );
            
            Msg resp = m_snmp.set(m_ftarget, req);
            if (!resp.isOk()) {
                trace(5,
                      "CmBanshee: getSwConfig: set failed "
                      + devid.toString()
                      + resp.getMsgErrName()
                );
                throw new CfgMgrException("SNMP TFTP set up failed",
                                          24);
            }
            
            long status = CFG_LOAD_normal;
            try {
                status = getLong(OID_snAgCfgLoad);
                while (CFG_LOAD_loading == status) {
                    trace(5,
                          "CmBanshee: getSwConfig: sleep then check status"
                          + devid.toString()
                    );
                    try {
                        Thread.sleep(LOAD_STATUS_POLL_DELAY_MILLIS);
                    } catch (InterruptedException e) {}
                    status = getLong(OID_snAgCfgLoad);
                }
            } catch (IOException e) {
                trace(5,
                      "CmBanshee: getSwConfig: check status failed "
                      + devid.toString()
                );
                throw new CfgMgrException("SNMP TFTP check status failed");
            }
            
            if (CFG_LOAD_tftpTimeoutError == status) {
                trace(5,
                      "CmBanshee: getSwConfig: upload timeout "
                      + devid.toString()
                );
                throw new CfgMgrException(
                "Transferring tftp file: tftp Failure: tftp Timeout",
                16);
            }
            if (CFG_LOAD_normal != status) {
                trace(5,
                      "CmBanshee: getSwConfig: upload error "
                      + devid.toString()
                );
                throw new CfgMgrException(
                "Transferring tftp file: tftp Failure code: " + status);
            }
            
            try
            {
                FileInputStream f = new FileInputStream(localFilePath);
                byte buffer[] = new byte[512];
                int numBytes;
                while((numBytes = f.read(buffer)) >=0){
                    // Appends to res rather than replacing it, keeping the notice and marker in
                    // front of the config text.
                    res += new String(buffer,0,numBytes);
                }
                f.close();
                File fd = new File(localFilePath);
                if(!fd.delete())
                    trace(5,
                          "CmBanshee: getSwConfig: could not close file: "
                          + localFilePath
                    );
            }
            catch (FileNotFoundException e)
            {
                trace(
                    5,
                    "CmBanshee: getSwConfig: Error retrieving tftp'd file: "
                    + localFilePath
                    + " Exception: "
                    + e.getMessage()
                );
                throw new CfgMgrException(
                    "Error retrieving TFTP'd file: "
                    + e.toString(),
                    18
                );
            }
            catch (IOException e)
            {
                trace(
                    5,
                    "CmBanshee: getSwConfig: Error reading tftp'd file: "
                    + localFilePath
                    + " Exception: "
                    + e.getMessage()
                );
                throw new CfgMgrException(
                    "Error reading TFTP'd file: "
                    + e.toString(),
                    18
                );
            }
            
            String delimeter = null;
            
            int start = 0;
            if(delimeter != null && delimeter.length() > 0){
                int index = res.indexOf(delimeter);
                if(index > 0 && res.length() >= (index - 1))
                    start = index - 1;
            }
            res = res.substring(start,res.length());
        
        }
        // Empty for any scpOption that matched no branch.
        return res;
    }

    /**
     * Unlike the other getters, an SNMP IOException from opening the session or from the helper is
     * returned as text starting "Error Initiating Snmp" instead of being thrown; close() runs
     * after both outcomes.
     */
    @Override
    public String getHwConfig(DevID devid)
        throws CfgMgrException
    {
        String res = "";
        try {
            open(devid);
            res = getHwConfigFromDevice(devid);
        }
        catch (IOException ioe) {
            res = "Error Initiating Snmp" + ioe.toString();
        }
        close();
        return res;
    }
    
    /**
     * Walks slots min..max read from private data and builds a tab-separated table with one row
     * per slot. Example: range 1..3 with DESCR_START 5 reads index rows .1, .2, .3 paired with
     * description rows .5, .6, .7. If min is greater than max, no header is written and "" is
     * returned.
     */
    private String getHwConfigFromDevice(DevID devid)
        throws CfgMgrException {
        
        int min = m_privateData.getInteger(null, SLOT_NAME_START, 0);
        int max = m_privateData.getInteger(null, SLOT_NAME_END, 0);
        
        int descrIndex =
            m_privateData.getInteger(null, DESCR_START, 0);
        
        String res = "";
        
        if (min <= max) {
            res = "Slot\t\tDescription\n";
            res += "------\t----------------------------------\n";
            
            for (int i = min; i <= max; i++) {
                try {
                    long idx = getLong(
                    OID_snAgentBrdIndex + "."
                    + i
                    );
                    // The index is appended before the description is read; if only the
                    // description read fails, the row becomes the index, two tabs and "Available".
                    res += idx + "\t";
                    res += getString(OID_snAgentBrdMainBrdDescription
                    + "." + descrIndex) + "\n";
                    // Traces the whole table built so far, not only the current row.
                    trace(5,
                          "CfgMgrSnmpFoundry: getHwConfig: "
                          + "Accessing snAgentBrd Table : "
                          + devid.toString()
                          + " Name & Descr: "
                          + res
                    );
                }
                catch (IOException e) {
                    trace(
                    5,
                    "CfgMgrSnmpFoundry: getHwConfig: "
                    + "Accessing snAgentBrd Table: "
                    + "Failure: " + devid.toString() +
                    " Exception: " + e.getMessage()
                    );
                    // A slot whose reads fail is shown as available instead of aborting the walk;
                    // descrIndex still advances so later rows stay paired with their descriptions.
                    res += "\tAvailable\n";
                }
                descrIndex++;
            }
        }
        
        return res;
    }

    /**
     * Same open, helper, close pattern as getSwConfig; an IOException is rethrown as
     * CfgMgrException carrying only its text.
     */
    @Override
    public String getOsVersion(DevID devid)
        throws CfgMgrException {
        String res = null;
        
        try {
            open(devid);
            res = getOsVersionFromDevice(devid);
        }
        catch (IOException ioe) {
            close();
            throw new CfgMgrException(ioe.toString());
        }
        catch (CfgMgrException e) {
            close();
            throw e;
        }
        close();
        
        return res;
        
    }
    
    /**
     * Expects the SNMP session to be open already; a failed GET is rethrown with code 25.
     */
    protected String getOsVersionFromDevice(DevID devid)
        throws CfgMgrException {
        
        try {
            String res = getString(OID_snAgImgVer);
            trace(5,
                  "CfgMgrSnmpFoundry: getOsVersion: "
                  + "Accessing snAgImgVer: "
                  + devid.toString()
                  + " snAgImgVer: " + res
            );
            return res;
        }
        catch (IOException e) {
            
            trace(5,
                  "CfgMgrSnmpFoundry: getOsVersion: "
                  + "Accessing snAgImgVer: Failure: "
                  + devid.toString()
                  + " Exception: " + e.getMessage()
            );
            throw new CfgMgrException(
                "Retrieving OS Version: SNMP Get Failure: "
                + e.toString(),
                25
            );
        }
        
    }

    /**
     * TFTP-only and the fallback options push the file through a CLI session with login,
     * sendConfig(fileName, hostName) and logout. SCP-only throws when no secure handle exists;
     * with a handle it returns the empty string. Other scpOption values also return "".
     */
    @Override
    public String sendConfig(DevID devid, String fileName, String hostName, long scpOption)
        throws CfgMgrException {
        
        boolean failedSCP = false;
        boolean scpSupported = true;
        IFileTransferHandle transferHandle = null;
        
        String res = "";
        if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY)
        {
            CmCliOmega cliDriver = new
                CmCliOmega(devid, getTracer(), m_privateData);
            
            try {
                cliDriver.loginAuthenticate();
                res = cliDriver.sendConfig(fileName,hostName);
            }
            catch (CfgMgrException e) {
                // Logs out before rethrowing so the CLI session is ended; the new exception
                // carries only the message text.
                cliDriver.logout();
                throw new CfgMgrException(e.getMessage());
            }
            cliDriver.logout();
        }
        else if(scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY)
        {
            transferHandle = (SCPTransfer)getSecureFileTransferHandle(devid);
            if (transferHandle == null)
            {
                scpSupported = false;	
                failedSCP = true;			
                res += "SecureCopy not supported for this device.";
                throw new CfgMgrException(res);
            }
        }
        else if(
        scpOption == (
            CfgMgrScpConstants.CFGMGR_SCP_ONLY 
            | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED
        )
        || scpOption == (
            CfgMgrScpConstants.CFGMGR_SCP_ONLY 
            | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP
        )
        || scpOption == (
            CfgMgrScpConstants.CFGMGR_SCP_ONLY 
            | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED
            | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP
        )
        )
        {
            transferHandle = (SCPTransfer)getSecureFileTransferHandle(devid);
            if (transferHandle == null)
            {
                // As in the config upload, the fallback proceeds with the CLI push whether or not
                // a secure handle was found, and the notice plus marker lead the returned text.
                scpSupported = false;     
                failedSCP = true;
                res += "SecureCopy not supported for this device.";
            }
            res += " proceeding with TFTP..$&$";

            CmCliOmega cliDriver = new
                CmCliOmega(devid, getTracer(), m_privateData);
            
            try {
                cliDriver.loginAuthenticate();
                // The CLI result follows the SCP notice in the returned text.
                res += cliDriver.sendConfig(fileName,hostName);
            }
            catch (CfgMgrException e) {
                cliDriver.logout();
                throw new CfgMgrException(e.getMessage());
            }
            cliDriver.logout();
        }
        return res;
    }

    @Override
    public boolean waitForReboot(DevID devid, long timeout)
        throws CfgMgrException {
        return waitForDeviceReboot(devid, timeout);
    }

    /**
     * Returns true as soon as one getSysOID call succeeds and false once the timeout passes. Total
     * time is about 10 s plus the timeout plus the last poll and sleep; e.g. timeout 60000 allows
     * roughly thirty 2 s polls. A timeout of 0 or less skips the loop and returns false after the
     * initial sleep.
     */
    private boolean waitForDeviceReboot(DevID devid, long timeout)
        throws CfgMgrException {
        
        trace(7, "CmAlphinity::waitForReboot "
            + "devid=" + devid.toString()
            + " \ttimeout=" + timeout);
        // Wait a reasonable time before polling, or the unit
        // may not yet be down...
        try {
            Thread.sleep(INITIAL_WAIT);
        }
        catch (InterruptedException ie) {}
        int loop = 0;
        boolean bDevReady = false;
        long t1 = System.currentTimeMillis();
        long t2 = System.currentTimeMillis();
        long elapsed = t2 - t1;
        while (bDevReady == false
        && elapsed < timeout) {
            loop++;
            try {
                // An IOException means the device is still down; the attempt number and elapsed
                // time go to the trace.
                getSysOID(devid);
                trace(5, "CmAlphinity::waitForReboot returned ");
                bDevReady = true;
            }
            catch (IOException e) {
                trace(8, "CmAlphinity::waitForReboot waiting for "
                      + "reboot: attempt=" + loop
                      + " Elapsed=" + elapsed);
            }
            try {
                Thread.sleep(TRY_PERIOD);
            }
            catch (InterruptedException ie) {}
            // Elapsed is measured after the sleep, so the attempt that crosses the timeout is the
            // last one.
            t2 = System.currentTimeMillis();
            elapsed = t2 - t1;
        }
        trace(7, "CmAlphinity::waitForReboot Complete "
            + "bDevRead=" + bDevReady
            + " \tElapsed=" + elapsed);
        return bDevReady;
    }
    
    @Override
    public String extractIpAddress(String config, String oldIpAddress)
    {
        String addr = oldIpAddress;
        
        Pattern p = Pattern.compile(
            "([\\p{Alnum}]*([Ii][Pp][\\p{Blank}]*[Aa][Dd][Dd][Rr][Ee][Ss][Ss])"
             + "[\\p{Blank}]*)");
        try
        {
            Matcher m = p.matcher(config);
            if(m.find())
            {
                // Searching only the text from the keyword onward skips addresses that appear
                // earlier in the config.
                String tmp = config.substring(m.start());
                p = Pattern.compile("([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
                m = p.matcher(tmp);
                if(m.find())
                    addr = tmp.substring(m.start(), m.end());
            }
        }
        catch(Exception ex)
        {
            addr = oldIpAddress;
        }
        return addr;
    }
    
    private char[] getAddressBytes(String addr)
    {
        char[] byteAddr = new char[4];
        
        int byteIndex = 0;
        StringTokenizer st = new StringTokenizer(addr, ".");
        while(st.hasMoreTokens() && 4 > byteIndex)
        {
            byteAddr[byteIndex++] 
                = (char) (Integer.parseInt(st.nextToken()));
        }
        return byteAddr;
    }
    
    /**
     * Logs in, reads the boot ROM version through the CLI and logs out; any exception also logs
     * out and is rethrown as CfgMgrException with only its message. It uses no SNMP session.
     */
    public String getRomVersion(DevID devid)
        throws CfgMgrException
    {
        String res = "";
        CmCliOmega cli = new CmCliOmega(devid, getTracer(), m_privateData);
        try 
        {
            cli.loginAuthenticate();
            res = cli.getBootRomVersion(devid);
            cli.logout(); 
            return res;
        } 
        catch (Exception e) 
        {
            cli.logout(); 
            throw new CfgMgrException(e.getMessage());
        }
    }

    /**
     * Returns a CLI session that is already logged in and leaves logging out to the caller; a
     * login failure propagates as CfgMgrException and no session is returned.
     */
    @Override
    public AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException
    {
        CmCliOmega cliDriver = new
                CmCliOmega(devid, getTracer(), m_privateData);
		cliDriver.loginAuthenticate();
		return cliDriver;
    }    
    
	}
