/*
 * Stand-in for the MFP's web side (part of the MFP stand-in, see MfpStandIn): /mfpif.xml and the
 * SOAP get_information at its serviceURL as the app's MfpIf and MfpIfService read them, the
 * address-book pages that the app's HttpManager posts scan profiles to, the remote-scan calls
 * (handed to MfpRemoteScan) and /standin/scan, which plays the scan started on the panel. Written
 * from the app's code.
 */
package stubs.mfp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MfpWeb implements HttpHandler {

    static final String SERVICE_URL = "/service/mfpif";
    private static final String ADD = "/addressentry_desktop_nst.html";
    private static final String ADD_AUTH_OFF = "/addressentry_desktop.html";
    private static final String EDIT = "/addressentry_desktop_nst_edit.html";
    private static final String DELETE = "/addressdelete_nst.html";
    private static final String PANEL_SCAN = "/standin/scan";
    static final String[] PATHS = {"/mfpif.xml", SERVICE_URL, ADD, ADD_AUTH_OFF, EDIT, DELETE, PANEL_SCAN};

    private final Properties settings;
    private final String modelName;
    private final MfpRemoteScan remoteScan;
    /** Scan profiles by name, each the form the app posted. */
    private final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();

    MfpWeb(Properties settings, String modelName, MfpRemoteScan remoteScan) {
        this.settings = settings;
        this.modelName = modelName;
        this.remoteScan = remoteScan;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/mfpcommon/") || path.startsWith("/mfpscan/")) {
                reply(exchange, 200, "text/xml", remoteScan.call(path.substring(path.indexOf('/', 1) + 1,
                        path.lastIndexOf('/')), query));
            } else if (path.equals("/mfpif.xml")) {
                reply(exchange, 200, "text/xml", mfpif());
            } else if (path.equals(SERVICE_URL)) {
                reply(exchange, 200, "text/xml", information(body));
            } else if (path.equals(ADD) || path.equals(ADD_AUTH_OFF) || path.equals(EDIT) || path.equals(DELETE)) {
                reply(exchange, 200, "text/html", addressBook(path, form(body)));
            } else if (path.equals(PANEL_SCAN)) {
                try {
                    reply(exchange, 200, "text/plain", "sent " + panelScan(query.get("profile")) + "\n");
                } catch (IOException e) {
                    reply(exchange, 502, "text/plain", e.getMessage() + "\n");
                }
            } else {
                reply(exchange, 404, "text/plain", "not found\n");
            }
        } finally {
            exchange.close();
        }
    }

    private String mfpif() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mfp-description>\n");
        xml.append("<serviceURL>").append(SERVICE_URL).append("</serviceURL>\n<variables>\n");
        variable(xml, "mobile-if", settings.getProperty("mobileIf").split(","));
        variable(xml, "netscan", settings.getProperty("netscan"));
        variable(xml, "ooxml-print", settings.getProperty("ooxmlPrint"));
        variable(xml, "printrelease", settings.getProperty("printRelease"));
        return xml.append("</variables>\n</mfp-description>\n").toString();
    }

    private static void variable(StringBuilder xml, String name, String... values) {
        xml.append("<variable><name>").append(name).append("</name><values>");
        for (String value : values) {
            xml.append("<value>").append(esc(value.trim())).append("</value>");
        }
        xml.append("</values></variable>\n");
    }

    /** get_information: one response per request path, its value named by the path's last part. */
    private String information(String soap) {
        Map<String, String> values = new HashMap<>();
        values.put("osa-http", "enable");
        values.put("osa-http-port", settings.getProperty("port.remoteScan"));
        values.put("osa-https", "disable");
        values.put("osa-https-port", "");
        values.put("data-receive", settings.getProperty("printReleaseDataReceive"));
        values.put("modelName", modelName);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Envelope><Body><get_informationResponse><responses>\n");
        Matcher request = Pattern.compile("<request>\\s*([^<]*?)\\s*</request>").matcher(soap);
        while (request.find()) {
            String path = request.group(1);
            String name = path.substring(path.lastIndexOf('/') + 1);
            xml.append("<response><request>").append(esc(path)).append("</request><value>");
            if (name.equals("location")) {
                xml.append("<location><address>").append(esc(settings.getProperty("location"))).append("</address></location>");
            } else if (values.containsKey(name)) {
                xml.append('<').append(name).append('>').append(esc(values.get(name))).append("</").append(name).append('>');
            }
            xml.append("</value></response>\n");
        }
        return xml.append("</responses></get_informationResponse></Body></Envelope>\n").toString();
    }

    /** The address book keeps scan profiles by name (field 4; field 1 on delete). */
    private synchronized String addressBook(String path, Map<String, String> form) {
        String name = path.equals(DELETE) ? form.get("ggt_textbox(1)") : form.get("ggt_textbox(4)");
        String result;
        if (name == null || name.isEmpty()) {
            result = "<p class=\"err\">No name.</p>";
        } else if (path.equals(DELETE) || path.equals(EDIT)) {
            if (!profiles.containsKey(name)) {
                result = "<p class=\"err\">No such entry.</p>";
            } else if (path.equals(DELETE)) {
                profiles.remove(name);
                result = "<p class=\"ok\">Deleted.</p>";
            } else {
                profiles.put(name, form);
                result = "<p class=\"ok\">Changed.</p>";
            }
        } else if (profiles.containsKey(name)) {
            result = "<p class=\"err\">[949] The name is already registered.</p>";
        } else {
            profiles.put(name, form);
            result = "<p class=\"ok\">Registered.</p>";
        }
        return "<html><head><title>Address Book</title></head><body>\n<div class=\"main\">\n" + result
                + "\n</div>\n</body></html>\n";
    }

    /** Sends the page to the FTP server, account and folder of a registered profile. */
    String panelScan(String profileName) throws IOException {
        Map<String, String> profile;
        synchronized (this) {
            profile = profiles.get(profileName);
        }
        if (profile == null) {
            throw new IOException("no profile " + profileName);
        }
        String name = "scan_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return remoteScan.upload(profile.get("ggt_textbox(9)") + ":" + profile.get("ggt_textbox(10)"),
                profile.get("ggt_textbox(16)"), profile.get("ggt_textbox(17)"), profile.get("ggt_textbox(11)"), name);
    }

    /** Decodes name=value pairs joined by '&' (a query or a form). */
    static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                    values.put(name, value);
                }
            }
        }
        return values;
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
