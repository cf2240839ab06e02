package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Stand-in for the host's SNMP value class, handed on to SNMP4J: an octet string, or an
 * IpAddress once set with the type tag 64.
 */
public class AsnObj {

    private static final byte IPADDRESS = 64;

    private Variable value;

    public AsnObj() {
        this("");
    }

    public AsnObj(String value) {
        this.value = new OctetString(value);
    }

    public void set(byte type, String value) {
        this.value = type == IPADDRESS ? new IpAddress(value) : new OctetString(value);
    }

    Variable toVariable() {
        return value;
    }
}
