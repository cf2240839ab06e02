package com.procurve.netmgmt.core.fsnmp;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for the host's SNMP session class (the drivers' m_snmp), handed on to SNMP4J: SNMP v2c
 * over UDP to port 161 of the device, with a short timeout and one retry.
 */
public class SnmpSession {

    public static final int SNMP_PORT = 161;
    private static final long TIMEOUT_MILLIS = 1000;
    private static final int RETRIES = 1;

    private final Snmp snmp;

    public SnmpSession() throws IOException {
        snmp = new Snmp(new DefaultUdpTransportMapping());
        snmp.listen();
    }

    public static Target<UdpAddress> target(InetAddress address, String community) {
        CommunityTarget<UdpAddress> target =
                new CommunityTarget<>(new UdpAddress(address, SNMP_PORT), new OctetString(community));
        target.setVersion(SnmpConstants.version2c);
        target.setTimeout(TIMEOUT_MILLIS);
        target.setRetries(RETRIES);
        return target;
    }

    public Msg createMsg(Target<UdpAddress> target) {
        return new Msg(new PDU(), null);
    }

    /** Sends msg as a SET. Never throws: a timeout or an error status gives a Msg that is not ok. */
    public Msg set(Target<UdpAddress> target, Msg msg) {
        PDU request = msg.getPdu().toPDU();
        request.setType(PDU.SET);
        try {
            PDU response = snmp.send(request, target).getResponse();
            if (response == null) {
                return new Msg(new PDU(), "timeout");
            }
            return new Msg(response,
                    response.getErrorStatus() == PDU.noError ? null : response.getErrorStatusText());
        } catch (IOException e) {
            return new Msg(new PDU(), e.toString());
        }
    }

    /** Reads one object; a timeout, an error status or a noSuch* value is an IOException. */
    public Variable get(Target<UdpAddress> target, String oid) throws IOException {
        PDU request = new PDU();
        request.setType(PDU.GET);
        request.add(new VariableBinding(new OID(oid)));
        PDU response = snmp.send(request, target).getResponse();
        if (response == null) {
            throw new IOException("SNMP timeout reading " + oid + " from " + target.getAddress());
        }
        if (response.getErrorStatus() != PDU.noError) {
            throw new IOException("SNMP error " + response.getErrorStatusText() + " reading " + oid);
        }
        Variable value = response.get(0).getVariable();
        if (value.isException()) {
            throw new IOException("SNMP " + value + " reading " + oid);
        }
        return value;
    }

    public void close() {
        try {
            snmp.close();
        } catch (IOException e) {
            // The session is no longer used either way.
        }
    }
}
