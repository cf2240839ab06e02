package com.hp.nis.drivers.cfgmgr.omega;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCliOmega;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class extends the CLI class with a generic commit method.
 *  
 *
 */
// Users of this driver should provide the following private data entries:
// cmdTFTPConfig
// cmdReboot
public class CmCliOmega extends AbstractCliOmega  {

	protected static final String CLI_CMD_RUNNINGCONFIG = "cmdRunningConfig";
	protected static final String CLI_RES_RUNNINGCONFIG = "resRunningConfig";
	private static final String CLI_CMD_ISCONSISTENT = "cmdIsConsistent";
	private static final String CLI_RES_ISCONSISTENT = "resIsConsistent";
	private static final String CLI_CMD_STARTUPCONFIG = "cmdStartupConfig";
	private static final String CLI_RES_STARTUPCONFIG = "resStartupConfig";
	private static final String CLI_CMD_HOSTNAME = "cmdHostname";
	private static final String CLI_RES_HOSTNAME = "resHostname";
	private static final String CLI_RES_HOSTNAMEEND = "resEndHostname";
	private static final String CLI_CMD_HW_CONFIG = "cmdHwConfig";
	private static final String CLI_RES_HW_CONFIG = "resHwConfig";
	private static final String CLI_RES_HW_CONFIGEND = "resEndHwConfig";
	private static final String CLI_CMD_OS_VERSION = "cmdOsVersion";
	private static final String CLI_RES_OS_VERSION = "resOsVersion";
	private static final String CLI_RES_OS_VERSIONEND = "resEndOsVersion";
	/**
	 * Only cmdTFTPConfig and cmdReboot are read from the private data in this class.
	 */
	private static final String CLI_CMD_TFTP_CONFIG ="cmdTFTPConfig";
	private static final String CLI_CMD_REBOOT = "cmdReboot";
	private static final String CLI_CMD_COMMIT = "cmdCommit";
	/**
	 * This function issues a write memory command to the device
	 * to commit the running config to the startup config.
	 * 
	 * @return Returns the output of the write memory.
	 *
	 * @exception CfgMgrException  Thrown if a driver problem occurs
	 */
	public String commit() throws CfgMgrException {
        return sendCLICommand("write mem");
	}
	
	protected static final String STR_ENABLE = "enable";
	protected static final String STR_CFG_TERM = "configure terminal";
	protected static final String STR_NO_PAGE = "skip-page-display";
	protected static final String STR_EXIT = "exit";
    /**
     * CmCliOmega Constructor.
     *
     * @param devid
     *            The DevID of the device to which the driver will connect.
     * @param t
     *            A TracerIF object to which the driver sends its runtime trace
     *            messages.    
     * @param privateData
     *            The property database built from the instantiating Driver's
     *            [driver]_[OSName].properties file.  
     * @throws CfgMgrException
     */
    
    public CmCliOmega(DevID devid, TracerIF t, PropertyDB privateData) throws CfgMgrException {
        super(devid, t, privateData);
    }

	/**
	 * Downloads the startup config from a tftp server
	 * and then reboots the device so that the config
	 * in the file comes into effect.
	 * 
	 * @param fileName The name of the tftp file to send to the device.
     * @param hostname The address/hostname of the tftp server.
	 * @return "Success:" if the download and the reboot were confirmed, otherwise "Failure:". 
	 * @throws CfgMgrException
	 */
	public String sendConfig (String fileName, String hostname) throws CfgMgrException {
		String cliResult = null;
		Pattern[] termPattern = new Pattern[1];
		
		//send config
		termPattern[0] = Pattern.compile("Download startup-config from TFTP server done.");
		
		// The command is built as the cmdTFTPConfig entry, then the server, then the file name,
		// each separated by one space.
		cliResult = termPatternSet(
			m_privateData.getString(null, CLI_CMD_TFTP_CONFIG) + " " + hostname + " " + fileName,
			termPattern, 60000L);
		// The reboot is sent only if the done message is found in the returned output; otherwise
		// "Failure:" comes back and the device is left running.
		Matcher matcher = termPattern[0].matcher(cliResult);
		
		if (matcher.find() == false)
		{
			return "Failure:";
		}
		
		//reboot to load new config
		termPattern = new Pattern[2];

		termPattern[0]  = Pattern.compile(this.getSentinal());
		termPattern[1]  = Pattern.compile("Halt and reboot");

		// The reboot command, a carriage return and "yy" go out as one string, and the sentinel
		// only ends the wait; success is judged solely by "Halt and reboot" appearing in the
		// output.
		cliResult = termPatternSet(
				m_privateData.getString(null, CLI_CMD_REBOOT) + "\r" + "yy", 
			termPattern);
		
		matcher = termPattern[1].matcher(cliResult);
		if (matcher.find() == false)
		{
			return "Failure:";
		}
		return "Success:";
	}

	/**
	 * getBootromVersion sends the "show flash" command
	 * and returns the image bootrom version.
	 * 
	 * @param devid The device (not used).
	 * @return The boot ROM version, or an empty string if none was found.
	 * @throws CfgMgrException
	 */
	public String getBootRomVersion(DevID devid) throws CfgMgrException {
		return parseRomVersion(sendCLICommand("show flash"));
	}

	/**
	 * Parses three known "show flash" layouts and returns the token after the first word equal to
	 * "version", ignoring case. Returns an empty string if nothing matches or "version" is the
	 * last word on its line.
	 */
	private String parseRomVersion(String response) throws CfgMgrException {
		String result = "";
		String token = "";
		StringTokenizer lineTokenizer = null;
		StringTokenizer wordTokenizer = null;
		boolean found = false;
		// Lines are split on carriage returns only, so each line is trimmed before its prefix is
		// tested.
		lineTokenizer = new StringTokenizer(response, "\r");
		while (lineTokenizer.hasMoreElements()) {
			token = lineTokenizer.nextToken().trim();
			if (token.startsWith("Boot Image size") && 
					(token.indexOf("Version") != -1 || token.indexOf("version") != -1)) {
				wordTokenizer = new StringTokenizer(token);
				while (wordTokenizer.hasMoreElements()) {
					token = wordTokenizer.nextToken();
					if (token.equalsIgnoreCase("version")) {
						if (wordTokenizer.hasMoreElements()) {
							token = wordTokenizer.nextToken().trim();
							result = token;
							found = true;
							break;
						} else {
							break;
						}
					} else {
						continue;
					}
				}
				// The found flag is set only when a value is taken, so the first match ends the
				// scan.
				if (found) {
					break;
				}

			} else if (token.startsWith("Boot Flash -")) {
				// This layout spans three lines: the "Boot Flash -" line, a "Boot-Monitor Image"
				// line and then the version line. They are pulled from the same tokenizer, so the
				// consumed lines are never tested by the other branches.
				if (lineTokenizer.hasMoreElements()) {
					token = lineTokenizer.nextToken();
					if (token.indexOf("Boot-Monitor Image") != -1) {
						if (lineTokenizer.hasMoreElements()) {
							token = lineTokenizer.nextToken();
							if (token.indexOf("Version") != -1 || token.indexOf("version") != -1) {
								wordTokenizer = new StringTokenizer(token);
								while (wordTokenizer.hasMoreElements()) {
									token = wordTokenizer.nextToken();
									if (token.equalsIgnoreCase("version")) {
										if (wordTokenizer.hasMoreElements()) {
											token = wordTokenizer.nextToken().trim();
											if (token.indexOf(",") != -1) {
												// Only the part before the first comma is kept, so a
												// token such as "1.2.3,x" yields "1.2.3".
												token = token.substring(0, token.indexOf(","));
											}
											result = token;
											found = true;
											break;
										} else {
											break;
										}
									} else {
										continue;
									}
								}
								if (found) {
									break;
								}
							} else {
								continue;
							}
						} else {
							continue;
						}
					} else {
						continue;
					}
				} else {
					continue;
				}
			} else if (token.startsWith("Boot Image Version") && (token.indexOf("Version") != -1 || token.indexOf("version") != -1)) {
				wordTokenizer = new StringTokenizer(token);
				while (wordTokenizer.hasMoreElements()) {
					token = wordTokenizer.nextToken();
					if (token.equalsIgnoreCase("version")) {
						if (wordTokenizer.hasMoreElements()) {
							token = wordTokenizer.nextToken().trim();
							result = token;
							found = true;
							break;
						} else {
							break;
						}
					} else {
						continue;
					}
				}
				if (found) {
					break;
				}
			}
		}
		return result;
	} 
}
