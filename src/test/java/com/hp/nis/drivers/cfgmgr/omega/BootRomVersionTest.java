package com.hp.nis.drivers.cfgmgr.omega;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import org.junit.Test;

import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;

public class BootRomVersionTest {

    /** getBootRomVersion of a CmCliOmega whose "show flash" answers the given text. */
    private static String bootRomVersion(String showFlash) throws CfgMgrException {
        DevID devid = new DevID(InetAddress.getLoopbackAddress(), "private", "");
        CmCliOmega cli = new CmCliOmega(devid, (level, message) -> { }, null) {
            @Override
            public String sendCLICommand(String cmd) {
                assertEquals("show flash", cmd);
                return showFlash;
            }
        };
        return cli.getBootRomVersion(devid);
    }

    @Test
    public void readsTheThreeShowFlashLayouts() throws CfgMgrException {
        assertEquals("10.1.05", bootRomVersion(
                "Primary Image size = 8388608, Version 2.4\r\nBoot Image size = 524288, Version 10.1.05\r\n"));
        assertEquals("3.2.1", bootRomVersion(
                "Boot Flash - 512 KB\r\n  Boot-Monitor Image size = 262144\r\n  Version 3.2.1,build 17\r\n"));
        assertEquals("7.4.2", bootRomVersion("Code Flash - 16 MB\r\nBoot Image Version 7.4.2\r\n"));
    }

    @Test
    public void answersEmptyWithoutAKnownLayout() throws CfgMgrException {
        assertEquals("", bootRomVersion("Code Flash - 16 MB\r\n  Primary Image Version 2.4\r\n"));
    }
}
