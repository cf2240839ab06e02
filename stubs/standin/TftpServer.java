/*
 * Listens on the TFTP port and gives each read or write request its own daemon thread and socket.
 * That thread reads or writes a file directly under ROOT, block by block, through exchange's
 * send-and-wait loop with three tries. close ends the listener and waits for the serving thread.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

import com.hp.jcore.framework.JCoreFramework;

/**
 * Stand-in for the configuration-manager host's TFTP server, on Commons Net's TFTP packets: port 69
 * of JCoreFramework.getLocalHost(), root ./data/download for both directions. A write request
 * stores root/name (where the drivers read the uploaded running config), a read request serves
 * root/name. Names with a path separator are refused. Runs until closed.
 */
public class TftpServer implements Closeable {

    public static final Path ROOT = Paths.get("data", "download");
    private static final Duration TIMEOUT = Duration.ofSeconds(1);
    private static final int TRIES = 3;

    private final TFTP listener = new TFTP();
    private final Thread server;

    public TftpServer() throws IOException {
        Files.createDirectories(ROOT);
        listener.open(TFTP.DEFAULT_PORT, JCoreFramework.getLocalHost());
        server = daemon(this::serve);
    }

    /** Returns once the port is free again. */
    @Override
    public void close() {
        listener.close();
        try {
            server.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "tftp-server");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void serve() {
        while (listener.isOpen()) {
            try {
                TFTPPacket packet = listener.receive();
                if (packet instanceof TFTPRequestPacket) {
                    daemon(() -> transfer((TFTPRequestPacket) packet));
                }
            } catch (IOException | TFTPPacketException e) {
                // Closed, or a packet that is no TFTP packet.
            }
        }
    }

    /** One transfer, from a port of its own. */
    private void transfer(TFTPRequestPacket request) {
        TFTP tftp = new TFTP();
        try {
            tftp.setDefaultTimeout(TIMEOUT);
            tftp.open(0, JCoreFramework.getLocalHost());
            // The request's transfer mode is never read, so netascii transfers are stored and
            // served byte for byte, without the line-end conversion the TFTP standard sets for
            // that mode.
            String name = request.getFilename();
            Path file = ROOT.resolve(name);
            if (name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0) {
                tftp.send(new TFTPErrorPacket(request.getAddress(), request.getPort(),
                        TFTPErrorPacket.ACCESS_VIOLATION, "No paths: " + name));
            } else if (request instanceof TFTPWriteRequestPacket) {
                receive(tftp, request, file);
            } else if (!Files.isRegularFile(file)) {
                tftp.send(new TFTPErrorPacket(request.getAddress(), request.getPort(),
                        TFTPErrorPacket.FILE_NOT_FOUND, "No such file: " + name));
            } else {
                send(tftp, request, Files.readAllBytes(file));
            }
        } catch (IOException e) {
            System.err.println("TFTP transfer of " + request.getFilename() + " abandoned: " + e.getMessage());
        } finally {
            tftp.close();
        }
    }

    /** Stores the file before the last acknowledgement, so it is there once the peer is done. */
    private static void receive(TFTP tftp, TFTPRequestPacket request, Path file) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TFTPPacket ack = new TFTPAckPacket(request.getAddress(), request.getPort(), 0);
        for (int block = 1; ; block++) {
            TFTPDataPacket data = (TFTPDataPacket) exchange(tftp, ack, request, TFTPPacket.DATA, block);
            content.write(data.getData(), data.getDataOffset(), data.getDataLength());
            ack = new TFTPAckPacket(request.getAddress(), request.getPort(), data.getBlockNumber());
            if (data.getDataLength() < TFTPPacket.SEGMENT_SIZE) {
                Files.write(file, content.toByteArray());
                tftp.send(ack);
                return;
            }
        }
    }

    private static void send(TFTP tftp, TFTPRequestPacket request, byte[] content) throws IOException {
        for (int block = 1, offset = 0; ; block++, offset += TFTPPacket.SEGMENT_SIZE) {
            int length = Math.min(TFTPPacket.SEGMENT_SIZE, content.length - offset);
            TFTPPacket data = new TFTPDataPacket(request.getAddress(), request.getPort(), block & 0xFFFF,
                    content, offset, length);
            exchange(tftp, data, request, TFTPPacket.ACKNOWLEDGEMENT, block);
            if (length < TFTPPacket.SEGMENT_SIZE) {
                return;
            }
        }
    }

    /** Sends a packet until the peer answers with the given type and block number. */
    private static TFTPPacket exchange(TFTP tftp, TFTPPacket packet, TFTPRequestPacket request, int type, int block)
            throws IOException {
        for (int tries = 0; tries < TRIES; tries++) {
            tftp.send(packet);
            try {
                while (true) {
                    TFTPPacket answer = tftp.receive();
                    // A packet from another address or port is dropped silently; the TFTP standard
                    // also asks for an error packet to that sender.
                    if (!answer.getAddress().equals(request.getAddress()) || answer.getPort() != request.getPort()) {
                        continue;
                    }
                    if (answer.getType() == TFTPPacket.ERROR) {
                        throw new IOException("peer error: " + ((TFTPErrorPacket) answer).getMessage());
                    }
                    int number = answer instanceof TFTPDataPacket ? ((TFTPDataPacket) answer).getBlockNumber()
                            : answer instanceof TFTPAckPacket ? ((TFTPAckPacket) answer).getBlockNumber() : -1;
                    if (answer.getType() == type && number == (block & 0xFFFF)) {
                        return answer;
                    }
                }
            } catch (InterruptedIOException | TFTPPacketException e) {
                // No answer in time: send again.
            }
        }
        throw new IOException("no answer from " + request.getAddress() + ":" + request.getPort());
    }
}
