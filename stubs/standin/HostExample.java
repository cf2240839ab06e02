package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;

/**
 * Stand-in for the configuration-manager host, doing its part and no more: it loads a driver by
 * class name, hands it a tracer (printing to stderr) and its private data, starts the TftpServer
 * for the jobs that need it, runs one job for one switch and prints the result.
 *
 * Usage: HostExample &lt;driver&gt; &lt;switch address&gt; &lt;community&gt; &lt;manager password&gt; &lt;job&gt; [args]
 */
public final class HostExample {

    public static final String DRIVER_PACKAGE = "com.hp.nis.drivers.cfgmgr.omega";

    private static final String USAGE = "usage: HostExample <driver> <switch address> <community> <manager password> <job> [args]\n"
            + "jobs: os-version | hw-config | sw-config [scpOption] | send-config <file in data/download> [scpOption]\n"
            + "      | wait-reboot <millis> | rom-version | session <command> | commit | extract-ip <config file> <old ip>";

    private HostExample() {
    }

    /**
     * Loads a driver by class name (a short name resolves in the drivers' package) and hands it the
     * tracer and its private data, [driver]_[OSName].properties from the classpath, the OS name
     * being the class name without its "Cm".
     */
    public static CfgMgrDevDriverObj loadDriver(String name, TracerIF tracer)
            throws IOException, ReflectiveOperationException {
        Class<?> type = Class.forName(name.contains(".") ? name : DRIVER_PACKAGE + "." + name);
        CfgMgrDevDriverObj driver = (CfgMgrDevDriverObj) type.getDeclaredConstructor().newInstance();
        String simpleName = type.getSimpleName();
        try (InputStream in = type.getResourceAsStream("/" + simpleName + "_" + simpleName.substring(2) + ".properties")) {
            driver.init(tracer, new PropertyDB(in));
        }
        return driver;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println(USAGE);
            System.exit(2);
        }
        CfgMgrDevDriverObj driver = loadDriver(args[0], (level, message) -> System.err.println("[" + level + "] " + message));
        DevID devid = new DevID(InetAddress.getByName(args[1]), args[2], args[3]);
        try {
            System.out.println(run(driver, devid, args[4], Arrays.copyOfRange(args, 5, args.length)));
        } catch (CfgMgrException e) {
            System.out.println("error " + e.getErrorCode() + ": " + e.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }

    private static String run(CfgMgrDevDriverObj driver, DevID devid, String job, String[] args) throws Exception {
        switch (job) {
        case "os-version":
            return driver.getOsVersion(devid);
        case "hw-config":
            return driver.getHwConfig(devid);
        case "sw-config":
            try (TftpServer tftp = new TftpServer()) {
                return driver.getSwConfig(devid, scpOption(args, 0));
            }
        case "send-config":
            try (TftpServer tftp = new TftpServer()) {
                return driver.sendConfig(devid, args[0], JCoreFramework.getLocalHost().getHostAddress(), scpOption(args, 1));
            }
        case "wait-reboot":
            return String.valueOf(driver.waitForReboot(devid, Long.parseLong(args[0])));
        case "rom-version":
            return driver.getRomVersion(devid);
        case "session":
        case "commit":
            AbstractDeviceCliSession session = driver.openSession(devid);
            try {
                return job.equals("commit") ? session.commit() : session.sendCLICommand(String.join(" ", args));
            } finally {
                session.logout();
            }
        case "extract-ip":
            return driver.extractIpAddress(new String(Files.readAllBytes(Paths.get(args[0]))), args[1]);
        default:
            throw new IllegalArgumentException("unknown job " + job + "\n" + USAGE);
        }
    }

    private static long scpOption(String[] args, int index) {
        return args.length > index ? Long.parseLong(args[index]) : CfgMgrScpConstants.CFGMGR_TFTP_ONLY;
    }
}
