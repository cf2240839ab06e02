package com.hp.nis.drivers.cfgmgr.omega;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;

@RunWith(Parameterized.class)
public class ExtractIpAddressTest {

    @Parameters(name = "{0}")
    public static List<Object[]> drivers() {
        return Arrays.asList(new Object[][] {{"CmOmega", new CmOmega()}, {"CmBanshee", new CmBanshee()}});
    }

    @Parameter(0)
    public String name;

    @Parameter(1)
    public CfgMgrDevDriverObj driver;

    @Test
    public void takesTheFirstAddressAfterIpAddress() {
        String config = "hostname lab\r\nip default-gateway 10.9.9.9\r\n"
                + "vlan 1\r\n   ip address 10.1.2.3 255.255.255.0\r\n";
        assertEquals("10.1.2.3", driver.extractIpAddress(config, "192.0.2.1"));
    }

    @Test
    public void keepsTheOldAddressWithoutIpAddress() {
        assertEquals("192.0.2.1", driver.extractIpAddress("hostname lab\r\nip default-gateway 10.9.9.9\r\n", "192.0.2.1"));
    }
}
