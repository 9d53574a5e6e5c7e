/*
 * Stand-in for the networked multifunction printer (MFP) that the app talks to. The MFP is a
 * device and is not rebuilt: this plain stand-in lets the app's code run against 127.0.0.1. It
 * answers SNMP (MfpSnmp), HTTP on port 80 and on the remote-scan port (MfpWeb, MfpRemoteScan) and
 * takes print jobs by FTP and RAW (here). Its answers come from stubs/mfp/mfp.properties and from
 * what it is sent. It is written from the app's code, not from any maker's documents.
 */
package stubs.mfp;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * Starts and stops the MFP stand-in. In a test:
 * <pre>
 * Properties s = MfpStandIn.settings(new File("stubs/mfp/mfp.properties"), "jobs=" + dir, "page=" + jpeg);
 * try (MfpStandIn mfp = MfpStandIn.start(s)) { ... mfp.jobs() ... mfp.panelScan("profile") ... mfp.received("ExecuteJob") ... }
 * </pre>
 */
public final class MfpStandIn implements Closeable {

    private final Properties settings;
    private final File jobs;
    private final AtomicInteger jobCount = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final MfpRemoteScan remoteScan;
    private final MfpWeb web;
    private MfpSnmp snmp;
    private HttpServer http;
    private HttpServer remoteScanHttp;
    private FtpServer ftp;
    private File incoming;
    private ServerSocket raw;

    private MfpStandIn(Properties settings) {
        this.settings = settings;
        this.jobs = new File(settings.getProperty("jobs"));
        String page = settings.getProperty("page", "");
        this.remoteScan = new MfpRemoteScan(settings, page.isEmpty() ? null : new File(page));
        this.web = new MfpWeb(settings, sysDescr(settings), remoteScan);
    }

    /** Reads a settings file; each override is key=value. */
    public static Properties settings(File file, String... overrides) throws IOException {
        Properties settings = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        for (String override : overrides) {
            int eq = override.indexOf('=');
            settings.setProperty(override.substring(0, eq), override.substring(eq + 1));
        }
        return settings;
    }

    /** Starts every service on the settings' bind address and ports. */
    public static MfpStandIn start(Properties settings) throws IOException {
        MfpStandIn mfp = new MfpStandIn(settings);
        try {
            mfp.startAll();
        } catch (IOException | RuntimeException e) {
            mfp.close();
            throw e;
        }
        return mfp;
    }

    /** The folder of the print jobs received, one file each (ftp-N-name, raw-N.prn). */
    public File jobs() {
        return jobs;
    }

    /**
     * Scan started on the MFP's panel: sends the page to a profile that the app registered.
     * @return the name the page was stored under
     */
    public String panelScan(String profileName) throws IOException {
        return web.panelScan(profileName);
    }

    /** The parameters of the remote-scan calls of this name (ExecuteJob …) received, oldest first. */
    public List<Map<String, String>> received(String call) {
        return remoteScan.received(call);
    }

    private void startAll() throws IOException {
        InetAddress bind = InetAddress.getByName(settings.getProperty("bind"));
        if (!jobs.isDirectory() && !jobs.mkdirs()) {
            throw new IOException("cannot make " + jobs);
        }
        snmp = new MfpSnmp(settings, bind, port("port.snmp"), sysDescr(settings));

        http = HttpServer.create(new InetSocketAddress(bind, port("port.http")), 0);
        http.setExecutor(workers);
        for (String path : MfpWeb.PATHS) {
            http.createContext(path, web);
        }
        HttpServer scanServer = http;
        if (port("port.remoteScan") != port("port.http")) {
            remoteScanHttp = HttpServer.create(new InetSocketAddress(bind, port("port.remoteScan")), 0);
            remoteScanHttp.setExecutor(workers);
            scanServer = remoteScanHttp;
        }
        scanServer.createContext("/mfpcommon/", web);
        scanServer.createContext("/mfpscan/", web);
        http.start();
        if (remoteScanHttp != null) {
            remoteScanHttp.start();
        }

        startFtp(bind);

        raw = new ServerSocket(port("port.raw"), 50, bind);
        workers.execute(this::acceptRaw);
    }

    /** FTP intake: anonymous, each STOR kept as one job file once it is whole. */
    private void startFtp(InetAddress bind) throws IOException {
        incoming = Files.createTempDirectory("mfp-ftp").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(bind.getHostAddress());
        listener.setPort(port("port.ftp"));
        factory.addListener("default", listener.createListener());
        ConnectionConfigFactory connections = new ConnectionConfigFactory();
        connections.setAnonymousLoginEnabled(true);
        factory.setConnectionConfig(connections.createConnectionConfig());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(incoming.getAbsolutePath());
        anonymous.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        try {
            users.save(anonymous);
            factory.setUserManager(users);
            HashMap<String, org.apache.ftpserver.ftplet.Ftplet> ftplets = new HashMap<>();
            ftplets.put("jobs", new DefaultFtplet() {
                @Override
                public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                    String name = new File(request.getArgument()).getName();
                    Files.move(new File(incoming, name).toPath(), nextJob("ftp-", "-" + name).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    return FtpletResult.DEFAULT;
                }
            });
            factory.setFtplets(ftplets);
            ftp = factory.createServer();
            ftp.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
    }

    /** RAW intake: everything one connection sends is one job. */
    private void acceptRaw() {
        while (!raw.isClosed()) {
            try {
                final Socket socket = raw.accept();
                workers.execute(() -> {
                    try (Socket s = socket; InputStream in = s.getInputStream()) {
                        Files.copy(in, nextJob("raw-", ".prn").toPath());
                    } catch (IOException e) {
                        System.err.println("mfp stand-in: RAW job failed: " + e);
                    }
                });
            } catch (IOException e) {
                // closed
            }
        }
    }

    private File nextJob(String prefix, String suffix) {
        return new File(jobs, String.format("%s%04d%s", prefix, jobCount.incrementAndGet(), suffix));
    }

    private int port(String key) {
        return Integer.parseInt(settings.getProperty(key));
    }

    /**
     * sysDescr and the model name. The app takes only a device whose sysDescr starts with the
     * maker's word and a space; that word is read from the app's own constant, so it is written
     * nowhere here.
     */
    static String sysDescr(Properties settings) {
        return Common.SHARP_SCANNED_HEADER1 + " " + settings.getProperty("model");
    }

    @Override
    public void close() {
        if (http != null) {
            http.stop(0);
        }
        if (remoteScanHttp != null) {
            remoteScanHttp.stop(0);
        }
        if (ftp != null) {
            ftp.stop();
        }
        if (incoming != null) {
            incoming.delete();
        }
        try {
            if (raw != null) {
                raw.close();
            }
            if (snmp != null) {
                snmp.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        remoteScan.close();
        workers.shutdownNow();
    }

    /** Usage: [settings file] [key=value ...]; the file defaults to stubs/mfp/mfp.properties. */
    public static void main(String[] args) throws Exception {
        File file = new File("stubs/mfp/mfp.properties");
        int first = 0;
        if (args.length > 0 && !args[0].contains("=")) {
            file = new File(args[0]);
            first = 1;
        }
        String[] overrides = new String[args.length - first];
        System.arraycopy(args, first, overrides, 0, overrides.length);
        Properties settings = settings(file, overrides);
        MfpStandIn mfp = start(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(mfp::close));
        System.out.printf("MFP stand-in on %s: SNMP udp/%s, HTTP %s, remote scan %s, FTP %s, RAW %s; jobs in %s%n",
                settings.getProperty("bind"), settings.getProperty("port.snmp"), settings.getProperty("port.http"),
                settings.getProperty("port.remoteScan"), settings.getProperty("port.ftp"),
                settings.getProperty("port.raw"), mfp.jobs().getAbsolutePath());
        Thread.currentThread().join();
    }
}
