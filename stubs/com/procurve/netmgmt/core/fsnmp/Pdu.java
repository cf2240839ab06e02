package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.PDU;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Stand-in for the host's SNMP PDU class: the variable bindings of an SNMP4J PDU.
 */
public class Pdu {

    private final PDU pdu;

    Pdu(PDU pdu) {
        this.pdu = pdu;
    }

    public void addVB(String oid, AsnObj value) {
        add(oid, value.toVariable());
    }

    public void addVB(String oid, int value) {
        add(oid, new Integer32(value));
    }

    private void add(String oid, Variable value) {
        pdu.add(new VariableBinding(new OID(oid), value));
    }

    PDU toPDU() {
        return pdu;
    }

    @Override
    public String toString() {
        return pdu.getVariableBindings().toString();
    }
}
