package com.hp.nis.doloader;

import java.net.InetAddress;

/**
 * Stand-in for the configuration-manager host's device identity: the switch's address, its SNMP
 * write community and its manager password.
 */
public class DevID {

    private final InetAddress address;
    private final String snmpWriteCommunityName;
    private final String mgrPassword;

    public DevID(InetAddress address, String snmpWriteCommunityName, String mgrPassword) {
        this.address = address;
        this.snmpWriteCommunityName = snmpWriteCommunityName;
        this.mgrPassword = mgrPassword;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getSnmpWriteCommunityName() {
        return snmpWriteCommunityName;
    }

    public String getMgrPassword() {
        return mgrPassword;
    }

    @Override
    public String toString() {
        return address.getHostAddress();
    }
}
