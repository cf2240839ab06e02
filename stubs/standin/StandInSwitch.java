/*
 * Loads the hostname, passwords, versions, boards and a running config from a properties file,
 * then answers SNMP requests through an SNMP4J responder and telnet CLI sessions, each session on
 * its own thread, all sharing the running and startup config strings. A SET of four bindings
 * starts a background TFTP upload of the running config, whose outcome shows in the load status
 * OID. In the CLI, the copy command downloads a startup config, write mem copies running into
 * startup, and reload starts a timed reboot. While rebooting, processPdu and new CLI sessions
 * return at once, and the first check after the deadline makes running equal startup.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.hp.nis.cli.AbstractCliOmega;
import com.procurve.netmgmt.core.fsnmp.SnmpSession;

/**
 * Stand-in for the network switch that the drivers manage; it serves what the drivers ask of a
 * switch and no more. Its state comes from a properties file (sample: stubs/switch.properties):
 * SNMP v2c on udp/161 (through SNMP4J), a telnet CLI on tcp/23, and the switch's TFTP client
 * (Commons Net) for the running config upload and the startup config download, both with port 69
 * of the given host.
 *
 * Usage: StandInSwitch &lt;own loopback address, e.g. 127.0.0.2&gt; &lt;state properties file&gt;
 */
public class StandInSwitch implements CommandResponder {

    private static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");
    private static final String AGENT = "1.3.6.1.4.1.11.2.3.7.11.12.1.2";
    private static final OID IMG_VER = new OID(AGENT + ".1.11.0");
    private static final OID BRD_INDEX = new OID(AGENT + ".2.1.1.1");
    private static final OID BRD_DESCRIPTION = new OID(AGENT + ".2.1.1.2");
    private static final OID GBL_PASSWORD = new OID(AGENT + ".1.15.0");
    private static final OID TFTP_SERVER_IP = new OID(AGENT + ".1.5.0");
    private static final OID CFG_FNAME = new OID(AGENT + ".1.8.0");
    private static final OID CFG_LOAD = new OID(AGENT + ".1.9.0");

    private static final int LOAD_NORMAL = 1;
    private static final int LOAD_TFTP_TIMEOUT = 6;
    private static final int LOAD_TFTP_OTHER_ERROR = 9;
    private static final int LOAD_LOADING = 18;
    private static final int LOAD_UPLOAD_RUNNING_CONFIG = 22;

    private static final Duration TFTP_TIMEOUT = Duration.ofMillis(500);
    private static final int TFTP_TRIES = 2;
    private static final String DOWNLOAD_DONE = "Download startup-config from TFTP server done.";

    private final InetAddress address;
    private final String hostname;
    private final String managerPassword;
    private final String community;
    private final OID sysObjectID;
    private final String imageVersion;
    private final String bootRomVersion;
    private final Map<Integer, String> boards = new TreeMap<>();
    private final long rebootMillis;

    private volatile String running;
    private volatile String startup;
    private volatile int loadStatus = LOAD_NORMAL;
    private long upAt;
    private Snmp snmp;
    private ServerSocket cli;
    private Thread cliAcceptor;

    public StandInSwitch(InetAddress address, Path stateFile) throws IOException {
        this.address = address;
        Properties state = new Properties();
        try (Reader in = Files.newBufferedReader(stateFile)) {
            state.load(in);
        }
        hostname = state.getProperty("hostname");
        managerPassword = state.getProperty("managerPassword");
        community = state.getProperty("community");
        sysObjectID = new OID(state.getProperty("sysObjectID"));
        imageVersion = state.getProperty("imageVersion");
        bootRomVersion = state.getProperty("bootRomVersion");
        for (String key : state.stringPropertyNames()) {
            if (key.startsWith("board.")) {
                boards.put(Integer.valueOf(key.substring("board.".length())), state.getProperty(key));
            }
        }
        rebootMillis = Long.parseLong(state.getProperty("rebootSeconds")) * 1000;
        Path config = stateFile.toAbsolutePath().resolveSibling(state.getProperty("runningConfig"));
        running = new String(Files.readAllBytes(config), StandardCharsets.ISO_8859_1);
        startup = running;
    }

    public static void main(String[] args) throws IOException {
        new StandInSwitch(InetAddress.getByName(args[0]), Paths.get(args[1])).start();
        System.out.println("Stand-in switch listening on " + args[0] + ": SNMP udp/" + SnmpSession.SNMP_PORT
                + ", CLI tcp/" + AbstractCliOmega.TELNET_PORT);
    }

    public void start() throws IOException {
        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(address, SnmpSession.SNMP_PORT)));
        snmp.addCommandResponder(this);
        snmp.listen();
        cli = new ServerSocket(AbstractCliOmega.TELNET_PORT, 50, address);
        cliAcceptor = new Thread(this::acceptCliSessions, "switch-cli");
        cliAcceptor.start();
    }

    /** Returns once the ports are free again. */
    public void stop() throws IOException, InterruptedException {
        snmp.close();
        cli.close();
        cliAcceptor.join();
    }

    /** While rebooting, neither SNMP nor the CLI answers; once up again, running is the startup config. */
    private synchronized boolean rebooting() {
        if (upAt != 0 && System.currentTimeMillis() >= upAt) {
            upAt = 0;
            running = startup;
        }
        return upAt != 0;
    }

    private synchronized void reboot() {
        upAt = System.currentTimeMillis() + rebootMillis;
    }

    @Override
    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        if (rebooting() || !community.equals(new String(event.getSecurityName(), StandardCharsets.ISO_8859_1))) {
            return;
        }
        PDU response = new PDU(event.getPDU());
        response.setType(PDU.RESPONSE);
        // Every PDU type other than SET, GETNEXT and GETBULK included, is answered as a GET on the
        // exact OIDs given. A walk therefore gets noSuchObject here, where a standard SNMP agent
        // would return the next object in order.
        if (event.getPDU().getType() == PDU.SET) {
            response.setErrorStatus(set(response));
        } else {
            for (VariableBinding vb : response.getVariableBindings()) {
                vb.setVariable(get(vb.getOid()));
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            System.err.println("Stand-in switch: SNMP response not sent: " + e.getMessage());
        }
        event.setProcessed(true);
    }

    private Variable get(OID oid) {
        if (oid.equals(SYS_OBJECT_ID)) {
            return sysObjectID;
        } else if (oid.equals(IMG_VER)) {
            return new OctetString(imageVersion);
        } else if (oid.equals(CFG_LOAD)) {
            return new Integer32(loadStatus);
        } else if (oid.size() == BRD_INDEX.size() + 1 && boards.containsKey(oid.last())) {
            if (oid.startsWith(BRD_INDEX)) {
                return new Integer32(oid.last());
            } else if (oid.startsWith(BRD_DESCRIPTION)) {
                return new OctetString(boards.get(oid.last()));
            }
        }
        return Null.noSuchObject;
    }

    /**
     * The running config upload: password, TFTP server, file name and load command in one SET.
     * Returns the error status; on success the upload runs in the background.
     */
    private int set(PDU request) {
        Map<OID, Variable> values = new HashMap<>();
        for (VariableBinding vb : request.getVariableBindings()) {
            values.put(vb.getOid(), vb.getVariable());
        }
        if (values.size() != 4 || !(values.get(TFTP_SERVER_IP) instanceof IpAddress)
                || !values.containsKey(GBL_PASSWORD) || !values.containsKey(CFG_FNAME) || !values.containsKey(CFG_LOAD)) {
            return PDU.notWritable;
        }
        String password = values.get(GBL_PASSWORD).toString();
        if (!password.equals(managerPassword) && !password.equals(community)) {
            return PDU.noAccess;
        }
        if (values.get(CFG_LOAD).toInt() != LOAD_UPLOAD_RUNNING_CONFIG) {
            return PDU.wrongValue;
        }
        InetAddress server = ((IpAddress) values.get(TFTP_SERVER_IP)).getInetAddress();
        String fileName = values.get(CFG_FNAME).toString();
        loadStatus = LOAD_LOADING;
        new Thread(() -> upload(server, fileName), "switch-tftp-upload").start();
        return PDU.noError;
    }

    private void upload(InetAddress server, String fileName) {
        TFTPClient tftp = tftpClient();
        try {
            tftp.open(0, address);
            tftp.sendFile(fileName, TFTP.BINARY_MODE,
                    new ByteArrayInputStream(running.getBytes(StandardCharsets.ISO_8859_1)), server, TFTP.DEFAULT_PORT);
            loadStatus = LOAD_NORMAL;
        } catch (IOException e) {
            // Commons Net reports a transfer that got no answer only by this message.
            loadStatus = String.valueOf(e.getMessage()).startsWith("Connection timed out")
                    ? LOAD_TFTP_TIMEOUT : LOAD_TFTP_OTHER_ERROR;
        } finally {
            tftp.close();
        }
    }

    private String download(String host, String fileName) {
        TFTPClient tftp = tftpClient();
        try {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            tftp.open(0, address);
            tftp.receiveFile(fileName, TFTP.BINARY_MODE, file, InetAddress.getByName(host), TFTP.DEFAULT_PORT);
            startup = file.toString(StandardCharsets.ISO_8859_1);
            return DOWNLOAD_DONE;
        } catch (IOException e) {
            return "TFTP download failed: " + e.getMessage();
        } finally {
            tftp.close();
        }
    }

    private static TFTPClient tftpClient() {
        TFTPClient tftp = new TFTPClient();
        tftp.setDefaultTimeout(TFTP_TIMEOUT);
        tftp.setMaxTimeouts(TFTP_TRIES);
        return tftp;
    }

    private void acceptCliSessions() {
        while (!cli.isClosed()) {
            try {
                Socket socket = cli.accept();
                Thread session = new Thread(() -> new CliSession(socket).run(), "switch-cli-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                // The switch was stopped.
            }
        }
    }

    /** One telnet line: lines end at CR or LF (CR LF and CR NUL count once). */
    private class CliSession {

        private final Socket socket;
        private InputStream in;
        private OutputStream out;
        private boolean afterCr;

        CliSession(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (socket) {
                if (rebooting()) {
                    return;
                }
                in = socket.getInputStream();
                out = socket.getOutputStream();
                send("Password: ");
                if (!managerPassword.equals(readLine())) {
                    send("\r\nInvalid password, the line is closed.\r\n");
                    return;
                }
                String prompt = "\r\n" + hostname + "# ";
                send(prompt);
                for (String line = readLine(); line != null; line = readLine()) {
                    String command = line.trim();
                    if (command.equals("logout") || command.equals("exit")) {
                        return;
                    } else if (command.equals("reload")) {
                        send("\r\nThe device will be rebooted, do you want to continue [y/n]? ");
                        String answer = readLine();
                        if (answer != null && answer.trim().startsWith("y")) {
                            send("\r\nHalt and reboot\r\n");
                            reboot();
                            return;
                        }
                        send(prompt);
                    } else {
                        send((command.isEmpty() ? "" : "\r\n" + answer(command)) + prompt);
                    }
                }
            } catch (IOException e) {
                // The other side closed the line.
            }
        }

        private String answer(String command) {
            String[] words = command.split("\\s+");
            if (command.equals("show flash")) {
                return "Primary Image Version " + imageVersion + "\r\nBoot Image Version " + bootRomVersion;
            } else if (command.equals("write mem")) {
                startup = running;
                return "Running configuration saved to the startup configuration.";
            } else if (words.length == 5 && command.startsWith("copy tftp startup-config ")) {
                return download(words[3], words[4]);
            }
            return "Invalid input: " + command;
        }

        private String readLine() throws IOException {
            StringBuilder line = new StringBuilder();
            // Telnet option bytes (IAC sequences) are neither negotiated nor stripped, unlike a
            // standard telnet server. They land in the line as characters, so a client that sends
            // options before its password can fail the password check.
            for (int ch = in.read(); ch >= 0; ch = in.read()) {
                boolean skip = afterCr && (ch == '\n' || ch == 0);
                afterCr = ch == '\r';
                if (ch == '\r' || ch == '\n') {
                    if (!skip) {
                        return line.toString();
                    }
                } else if (ch != 0) {
                    line.append((char) ch);
                }
            }
            return null;
        }

        private void send(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }
}
