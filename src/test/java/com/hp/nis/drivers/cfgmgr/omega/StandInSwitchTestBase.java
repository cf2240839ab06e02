package com.hp.nis.drivers.cfgmgr.omega;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;

import standin.HostExample;
import standin.StandInSwitch;
import standin.TftpServer;

/**
 * Starts the stand-in switch with the sample state and the host's TFTP server around each test,
 * and loads drivers the way the example host does.
 */
public abstract class StandInSwitchTestBase {

    protected static final String SWITCH_ADDRESS = "127.0.0.7";
    protected static final String NO_ONE_ADDRESS = "127.0.0.9";
    protected static final String HW_HEADER = "Slot\t\tDescription\n------\t----------------------------------\n";
    private static final Path STATE_FILE = Paths.get("stubs", "switch.properties");

    protected final Properties state = new Properties();
    private StandInSwitch device;
    private TftpServer tftp;

    @Before
    public void startSwitchAndTftpServer() throws IOException {
        try (Reader in = Files.newBufferedReader(STATE_FILE)) {
            state.load(in);
        }
        device = new StandInSwitch(InetAddress.getByName(SWITCH_ADDRESS), STATE_FILE);
        device.start();
        tftp = new TftpServer();
    }

    @After
    public void stopSwitchAndTftpServer() throws Exception {
        tftp.close();
        device.stop();
    }

    protected static CfgMgrDevDriverObj loadDriver(String name) throws Exception {
        return HostExample.loadDriver(name, (level, message) -> { });
    }

    protected DevID devid(String address, String managerPassword) throws IOException {
        return new DevID(InetAddress.getByName(address), state.getProperty("community"), managerPassword);
    }

    protected DevID devid() throws IOException {
        return devid(SWITCH_ADDRESS, state.getProperty("managerPassword"));
    }

    protected String runningConfig() throws IOException {
        return Files.readString(STATE_FILE.resolveSibling(state.getProperty("runningConfig")));
    }
}
