package com.hp.nis.drivers.cfgmgr.omega;

import static com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants.CFGMGR_SCP_ONLY;
import static com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants.CFGMGR_TFTP_ONLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;

import org.junit.Test;

import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;

/** The error paths that the jobs rest on, each once. */
public class DriverErrorsTest extends StandInSwitchTestBase {

    /** A failed job closes the SNMP session it opened. */
    private static void assertSessionClosed(CfgMgrDevDriverObj driver) throws Exception {
        Field session = CfgMgrDevDriverObj.class.getDeclaredField("m_snmp");
        session.setAccessible(true);
        assertNull(session.get(driver));
    }

    @Test
    public void scpOnlyIsNotSupported() throws Exception {
        CfgMgrException e = assertThrows(CfgMgrException.class,
                () -> loadDriver("CmOmega").getSwConfig(devid(), CFGMGR_SCP_ONLY));
        assertEquals("SecureCopy not supported for this device.", e.getMessage());
    }

    @Test
    public void uploadSetRefusedForAWrongManagerPassword() throws Exception {
        CfgMgrDevDriverObj driver = loadDriver("CmOmega");
        CfgMgrException e = assertThrows(CfgMgrException.class,
                () -> driver.getSwConfig(devid(SWITCH_ADDRESS, "wrong"), CFGMGR_TFTP_ONLY));
        assertEquals(24, e.getErrorCode());
        assertSessionClosed(driver);
    }

    @Test
    public void noTftpServerAnswering() throws Exception {
        System.setProperty("jcore.localhost", NO_ONE_ADDRESS);
        try {
            CfgMgrDevDriverObj driver = loadDriver("CmBanshee");
            CfgMgrException e = assertThrows(CfgMgrException.class,
                    () -> driver.getSwConfig(devid(), CFGMGR_TFTP_ONLY));
            assertEquals(16, e.getErrorCode());
            assertSessionClosed(driver);
        } finally {
            System.clearProperty("jcore.localhost");
        }
    }

    @Test
    public void noSnmpAnswer() throws Exception {
        CfgMgrDevDriverObj driver = loadDriver("CmOmega");
        DevID absent = devid(NO_ONE_ADDRESS, state.getProperty("managerPassword"));
        assertEquals(25, assertThrows(CfgMgrException.class, () -> driver.getOsVersion(absent)).getErrorCode());
        assertSessionClosed(driver);
        CfgMgrDevDriverObj banshee = loadDriver("CmBanshee");
        assertEquals(25, assertThrows(CfgMgrException.class, () -> banshee.getOsVersion(absent)).getErrorCode());
        assertSessionClosed(banshee);
        assertEquals(HW_HEADER + "\tAvailable\n\tAvailable\n\tAvailable\n\tAvailable\n", driver.getHwConfig(absent));
        assertFalse(driver.waitForReboot(absent, 1));
    }

    @Test
    public void cliPasswordRefused() throws Exception {
        assertThrows(CfgMgrException.class, () -> loadDriver("CmBanshee").openSession(devid(SWITCH_ADDRESS, "wrong")));
    }
}
