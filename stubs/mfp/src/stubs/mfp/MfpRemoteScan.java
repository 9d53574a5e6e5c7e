/*
 * Stand-in for the MFP's remote-scan service (part of the MFP stand-in, see MfpStandIn): the
 * calls that the app's logic/eosa classes make, with one UI session, the device's remote-scan mode
 * and job states. A job sends the page file given at start by FTP (commons-net) to the FtpHost,
 * FtpUsername and FtpPassword of its ExecuteJob, and only then reports FINISHED. Answers are the
 * XML that those classes read. Written from the app's code.
 */
package stubs.mfp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

final class MfpRemoteScan {

    private final Properties settings;
    private final File page;
    private final ExecutorService jobRunner = Executors.newCachedThreadPool();
    private final Map<String, Job> jobs = new HashMap<>();
    /** The queries of the calls received, by call name, oldest first. */
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private String uiSessionId;
    private boolean remoteScanMode;
    private int lastJobId;

    MfpRemoteScan(Properties settings, File page) {
        this.settings = settings;
        this.page = page;
    }

    /** Answers one call, named as in its URL (/mfpscan/NAME/v1), with its query parameters. */
    synchronized String call(String name, Map<String, String> q) {
        received.computeIfAbsent(name, k -> new ArrayList<>()).add(q);
        switch (name) {
            case "GetJobSettableElements":
                return result(name, "<xml-doc-out><complex>" + settableElements() + "</complex></xml-doc-out>");
            case "GetDeviceStatus":
                return result(name, deviceStatus());
            case "RequestUISessionId":
                if (uiSessionId != null) {
                    return error("ServerBusy");
                }
                uiSessionId = UUID.randomUUID().toString().replace("-", "");
                return result(name, "<uiSessionId>" + uiSessionId + "</uiSessionId>");
            case "SetDeviceContext":
                // any vkey is taken: the app's key is a placeholder
                if (uiSessionId == null) {
                    return error("VKeyIsNotValid");
                }
                remoteScanMode = Boolean.parseBoolean(q.get("enableRemoteScanJob"));
                return result(name, "");
            case "ReleaseUISessionId":
                if (uiSessionId == null || !uiSessionId.equals(q.get("uiSessionId"))) {
                    return error("InvalidArgs");
                }
                uiSessionId = null;
                remoteScanMode = false;
                return result(name, "");
            case "ExecuteJob":
                return executeJob(q);
            case "GetJobStatus":
            case "ResumeJob":
            case "CancelJob":
                Job job = jobs.get(q.get("jobid"));
                if (job == null) {
                    return error("ResourceNotFound");
                }
                if (name.equals("GetJobStatus")) {
                    return result(name, "<jobId>" + job.id + "</jobId><status>" + job.status
                            + "</status><skippedPageCount>" + job.skippedPages + "</skippedPageCount>");
                }
                if (name.equals("ResumeJob") ? !job.resume() : !job.cancel()) {
                    return error("OperationFailed");
                }
                return result(name, "<jobId>" + job.id + "</jobId>");
            default:
                return error("ActionNotSupported");
        }
    }

    /** The queries of the calls of this name received, oldest first. */
    synchronized List<Map<String, String>> received(String name) {
        return new ArrayList<>(received.getOrDefault(name, Collections.emptyList()));
    }

    private String executeJob(Map<String, String> q) {
        if (uiSessionId == null || !remoteScanMode) {
            return error("AccessDenied");
        }
        if (page == null || !page.isFile()) {
            return error("OriginalNotDetected");
        }
        String host = q.get("FtpHost");
        if (host == null || host.isEmpty()) {
            return error("InvalidArgs");
        }
        String fileName = q.get("FileName");
        if (fileName == null || fileName.isEmpty() || fileName.equals("null")) {
            fileName = "scan";
        }
        Job job = new Job(Integer.toString(++lastJobId), host, q.get("FtpUsername"), q.get("FtpPassword"),
                q.get("FtpDestPath"), fileName);
        jobs.put(job.id, job);
        jobRunner.execute(job);
        return result("ExecuteJob", "<jobId>" + job.id + "</jobId>");
    }

    private String settableElements() {
        StringBuilder xml = new StringBuilder();
        for (String key : settings.stringPropertyNames()) {
            if (!key.startsWith("settable.")) {
                continue;
            }
            String[] values = settings.getProperty(key).split(",");
            xml.append("<property sys-name=\"").append(key.substring(9)).append("\">");
            if (values[0].contains("..")) {
                String[] range = values[0].split("\\.\\.");
                xml.append("<value>").append(values[1]).append("</value><appInfo><hasConstraint name=\"minValue\">")
                        .append(range[0]).append("</hasConstraint><hasConstraint name=\"maxValue\">")
                        .append(range[1]).append("</hasConstraint></appInfo>");
            } else {
                xml.append("<value>").append(values[0]).append("</value><allowedValueList>");
                for (String value : values) {
                    xml.append("<allowed>").append(value).append("</allowed>");
                }
                xml.append("</allowedValueList>");
            }
            xml.append("</property>");
        }
        return xml.toString();
    }

    private String deviceStatus() {
        return original("feeder") + original("platen") + "<scanInfo><property sys-name=\"CurrentMode\">"
                + (remoteScanMode ? "remoteScanJob" : "idle") + "</property><feeder>"
                + "<property sys-name=\"DetectableMinWidth\">" + settings.getProperty("detectableMinWidth")
                + "</property><property sys-name=\"DetectableMinHeight\">"
                + settings.getProperty("detectableMinHeight") + "</property></feeder></scanInfo>";
    }

    private String original(String source) {
        return "<original><property sys-name=\"Source\">" + source + "</property><property sys-name=\"Size\">"
                + settings.getProperty("original." + source) + "</property></original>";
    }

    private static String result(String name, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><" + name + "Response>" + content + "</" + name
                + "Response></result>\n";
    }

    private static String error(String code) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error><code>" + code + "</code><message>" + code
                + "</message></error>\n";
    }

    /**
     * Sends the page by FTP: USER, PASS, TYPE I, PASV, STOR and QUIT. The receiver may still be
     * starting, so connecting is tried for a few seconds.
     * @param hostPort host:port, an IPv6 host in brackets
     * @return the name the page was stored under
     */
    String upload(String hostPort, String user, String password, String folder, String baseName) throws IOException {
        if (page == null || !page.isFile()) {
            throw new IOException("no page to scan");
        }
        int colon = hostPort.lastIndexOf(':');
        String host = hostPort.substring(0, colon).replace("[", "").replace("]", "");
        int port = Integer.parseInt(hostPort.substring(colon + 1));
        String pageName = page.getName();
        String target = baseName + (pageName.contains(".") ? pageName.substring(pageName.lastIndexOf('.')) : "");
        if (folder != null && !folder.isEmpty()) {
            target = folder + "/" + target;
        }
        FTPClient ftp = new FTPClient();
        for (int attempt = 0; !ftp.isConnected(); attempt++) {
            try {
                ftp.connect(host, port);
            } catch (IOException e) {
                if (attempt == 20) {
                    throw e;
                }
                sleep(500);
            }
        }
        try {
            if (!ftp.login(user == null ? "anonymous" : user, password == null ? "" : password)) {
                throw new IOException("FTP login refused: " + ftp.getReplyString());
            }
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            try (InputStream in = new FileInputStream(page)) {
                if (!ftp.storeFile(target, in)) {
                    throw new IOException("FTP STOR refused: " + ftp.getReplyString());
                }
            }
            ftp.logout();
            return target;
        } finally {
            ftp.disconnect();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void close() {
        jobRunner.shutdownNow();
    }

    /** One scan job: QUEUED, STARTED, (STOPPED, SCANNED, STARTED,) then FINISHED, ERROR or CANCELED. */
    private final class Job implements Runnable {
        final String id;
        final String host;
        final String user;
        final String password;
        final String folder;
        final String fileName;
        final CountDownLatch resumed = new CountDownLatch(1);
        volatile String status = "QUEUED";
        volatile int skippedPages;

        Job(String id, String host, String user, String password, String folder, String fileName) {
            this.id = id;
            this.host = host;
            this.user = user;
            this.password = password;
            this.folder = folder;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            try {
                if (!move("QUEUED", "STARTED")) {
                    return;
                }
                if (Boolean.parseBoolean(settings.getProperty("jam"))) {
                    skippedPages = 1;
                    move("STARTED", "STOPPED");
                    sleep(2000);
                    move("STOPPED", "SCANNED");
                    resumed.await();
                }
                if (!"STARTED".equals(status)) {
                    return;
                }
                upload(host, user, password, folder, fileName);
                move("STARTED", "FINISHED");
            } catch (IOException | RuntimeException e) {
                System.err.println("mfp stand-in: scan job " + id + " failed: " + e);
                move("STARTED", "ERROR");
            } catch (InterruptedException e) {
                // stand-in closed
            }
        }

        /** Changes the state only from the one expected, so a cancel is not overwritten. */
        private boolean move(String from, String to) {
            synchronized (MfpRemoteScan.this) {
                if (!from.equals(status)) {
                    return false;
                }
                status = to;
                return true;
            }
        }

        boolean resume() {
            boolean ok = move("SCANNED", "STARTED") || move("STOPPED", "STARTED");
            resumed.countDown();
            return ok;
        }

        boolean cancel() {
            boolean ok = move("QUEUED", "CANCELED") || move("STARTED", "CANCELED") || move("STOPPED", "CANCELED")
                    || move("SCANNED", "CANCELED");
            resumed.countDown();
            return ok;
        }
    }
}
