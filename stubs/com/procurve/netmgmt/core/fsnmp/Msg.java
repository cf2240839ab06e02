package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.PDU;

/**
 * Stand-in for the host's SNMP message class: a PDU and, for an answer, whether it came back
 * without error.
 */
public class Msg {

    private final Pdu pdu;
    private final String errorName;

    Msg(PDU pdu, String errorName) {
        this.pdu = new Pdu(pdu);
        this.errorName = errorName;
    }

    public Pdu getPdu() {
        return pdu;
    }

    /** True for a new request and for an answer with error status noError. */
    public boolean isOk() {
        return errorName == null;
    }

    public String getMsgErrName() {
        return isOk() ? "Success" : errorName;
    }
}
