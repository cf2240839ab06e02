package com.hp.nis.drivers.cfgmgr.omega;

import static com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED;
import static com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants.CFGMGR_SCP_ONLY;
import static com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants.CFGMGR_TFTP_ONLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;

import standin.TftpServer;

/** Each job of each driver against the stand-in switch. */
@RunWith(Parameterized.class)
public class DriverJobsTest extends StandInSwitchTestBase {

    @Parameters(name = "{0}")
    public static List<String> drivers() {
        return Arrays.asList("CmOmega", "CmBanshee");
    }

    @Parameter
    public String name;

    private CfgMgrDevDriverObj driver() throws Exception {
        return loadDriver(name);
    }

    @Test
    public void osVersion() throws Exception {
        assertEquals(state.getProperty("imageVersion"), driver().getOsVersion(devid()));
    }

    @Test
    public void hardwareTable() throws Exception {
        assertEquals(HW_HEADER + "1\t" + state.getProperty("board.1") + "\n2\t" + state.getProperty("board.2")
                + "\n3\t" + state.getProperty("board.3") + "\n\tAvailable\n", driver().getHwConfig(devid()));
    }

    @Test
    public void runningConfigOverTftp() throws Exception {
        assertEquals(runningConfig(), driver().getSwConfig(devid(), CFGMGR_TFTP_ONLY));
    }

    @Test
    public void runningConfigWithScpFallback() throws Exception {
        assertEquals("SecureCopy not supported for this device. proceeding with TFTP..$&$" + runningConfig(),
                driver().getSwConfig(devid(), CFGMGR_SCP_ONLY | CFGMGR_SCP_NOT_SUPPORTED));
    }

    @Test
    public void pushConfigWaitForRebootAndReadIt() throws Exception {
        String config = runningConfig() + "snmp-server contact \"pushed by " + name + "\"\n";
        Files.writeString(TftpServer.ROOT.resolve("pushed.cfg"), config);
        CfgMgrDevDriverObj driver = driver();
        assertEquals("Success:", driver.sendConfig(devid(), "pushed.cfg",
                JCoreFramework.getLocalHost().getHostAddress(), CFGMGR_TFTP_ONLY));
        assertTrue(driver.waitForReboot(devid(), 30000));
        assertEquals(config, driver.getSwConfig(devid(), CFGMGR_TFTP_ONLY));
    }

    @Test
    public void bootRomVersion() throws Exception {
        assertEquals(state.getProperty("bootRomVersion"), driver().getRomVersion(devid()));
    }

    @Test
    public void cliSessionCommand() throws Exception {
        AbstractDeviceCliSession session = driver().openSession(devid());
        try {
            String answer = session.sendCLICommand("show flash");
            assertTrue(answer, answer.contains("Primary Image Version " + state.getProperty("imageVersion")));
        } finally {
            session.logout();
        }
    }

    @Test
    public void commit() throws Exception {
        AbstractDeviceCliSession session = driver().openSession(devid());
        try {
            String answer = session.commit();
            assertTrue(answer, answer.contains("saved to the startup configuration"));
        } finally {
            session.logout();
        }
    }
}
