/*
 * Stand-in for the MFP's SNMP agent (part of the MFP stand-in, see MfpStandIn): SNMP v2c GET and
 * GETNEXT over the objects that the app's GetMibManager and SnmpManager read, built from the
 * settings. Written from the app's code, with snmp4j's own classes.
 */
package stubs.mfp;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

final class MfpSnmp implements CommandResponder, Closeable {

    private final TreeMap<OID, Variable> mib = new TreeMap<>();
    private final Set<String> communities;
    private final Snmp snmp;

    MfpSnmp(Properties s, InetAddress bind, int port, String sysDescr) throws IOException {
        communities = new HashSet<>(Arrays.asList(s.getProperty("communities").split(",")));
        put("1.3.6.1.2.1.1.1.0", new OctetString(sysDescr));
        put("1.3.6.1.2.1.1.2.0", new OID(s.getProperty("productId")));
        put("1.3.6.1.2.1.1.5.0", new OctetString(s.getProperty("name")));
        put("1.3.6.1.2.1.1.6.0", new OctetString(s.getProperty("location").getBytes(s.getProperty("charsetName"))));
        put("1.3.6.1.2.1.2.2.1.6.1", OctetString.fromHexString(s.getProperty("mac"), ':'));
        put("1.3.6.1.2.1.25.3.2.1.3.1", new OctetString(sysDescr));
        // prtGeneralCurrentLocalization is 1; that localization's character set
        put("1.3.6.1.2.1.43.5.1.1.10.1", new Integer32(1));
        put("1.3.6.1.2.1.43.7.1.1.4.1.1", new Integer32(Integer.parseInt(s.getProperty("charset"))));
        String[] interpreters = list(s, "interpreters");
        for (int i = 0; i < interpreters.length; i++) {
            String[] family = interpreters[i].split(":", 2);
            put("1.3.6.1.2.1.43.15.1.1.2.1." + (i + 1), new Integer32(Integer.parseInt(family[0])));
            put("1.3.6.1.2.1.43.15.1.1.5.1." + (i + 1), new OctetString(family[1]));
        }
        // finisher attributes of device 1: 30 stitching, 83 punch
        finisher("30", list(s, "staple"));
        finisher("83", list(s, "punch"));
        if (Boolean.parseBoolean(s.getProperty("stapleless"))) {
            put("1.3.6.1.2.1.43.30.1.1.10.1.1", new OctetString("Stapleless Staple"));
        }
        put("1.3.6.1.4.1.2385.2.1.3.2.1.3.10701.14.1", new Integer32(Integer.parseInt(s.getProperty("port.ftp"))));

        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(bind, port)));
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    private void finisher(String type, String[] codes) {
        for (int i = 0; i < codes.length; i++) {
            put("1.3.6.1.2.1.43.33.1.1.3.1.1." + type + "." + (i + 1), new Integer32(Integer.parseInt(codes[i])));
        }
    }

    private static String[] list(Properties s, String key) {
        String value = s.getProperty(key, "").trim();
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private void put(String oid, Variable value) {
        mib.put(new OID(oid), value);
    }

    @Override
    public void processPdu(CommandResponderEvent event) {
        PDU request = event.getPDU();
        // Requests of any other type, GETBULK included, get no answer at all in this stub, whereas
        // an SNMPv2c agent answers GetBulkRequest PDUs.
        if (request == null || event.getMessageProcessingModel() != MessageProcessingModel.MPv2c
                || !communities.contains(new String(event.getSecurityName(), StandardCharsets.UTF_8))
                || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT)) {
            return;
        }
        PDU response = new PDU(request);
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(PDU.noError);
        response.setErrorIndex(0);
        for (Object o : response.getVariableBindings()) {
            VariableBinding binding = (VariableBinding) o;
            if (request.getType() == PDU.GET) {
                Variable value = mib.get(binding.getOid());
                // A name not in the map always gets noSuchInstance here; an SNMPv2c agent answers
                // noSuchObject when no object type matches the name.
                binding.setVariable(value != null ? value : Null.noSuchInstance);
            } else {
                Map.Entry<OID, Variable> next = mib.higherEntry(binding.getOid());
                if (next != null) {
                    binding.setOid(next.getKey());
                    binding.setVariable(next.getValue());
                } else {
                    binding.setVariable(Null.endOfMibView);
                }
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (MessageException e) {
            System.err.println("mfp stand-in: SNMP answer failed: " + e);
        }
    }

    @Override
    public void close() throws IOException {
        snmp.close();
    }
}
