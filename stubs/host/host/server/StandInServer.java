// Stand-in for the app's own server (the real one cannot be had here); the class comment says what it answers.
package host.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the app's own server, for runs and tests on this machine (the real one cannot be had
 * here). JDK only: com.sun.net.httpserver on 127.0.0.1. It answers from what it is sent and from the
 * small key=value files in a data directory (stubs/host/host/server/data), read on every request:
 * <ul>
 * <li>registration.txt: message, not_registered_message, requires_msisdn (true/false)</li>
 * <li>subscriber.txt: msisdn, imsi of the subscriber it stands in for (header enrichment)</li>
 * <li>settings.txt: remote settings, key as the app requests it (e.g. mccapi/datasendinginterval)</li>
 * <li>replies.txt: operator reply text per event uid, "*" for any event; sent when a message for that event arrives,
 * its {type} the problem type of the event's uploaded report and {sent} the time of the message it answers</li>
 * <li>update.txt: version, file (a file in the data dir, served under /mcccollect/update/), title, message,
 * yesButtonLabel, noButtonLabel</li>
 * </ul>
 * Lines are key=value (split at the first '='), '#' starts a comment line. Registrations are kept in
 * memory and, when a run directory is given, in its registrations.txt (device key=registration id).
 * The formats answered are the ones the app's parsers read (RegistrationXmlParser, SettingsXmlParser,
 * ReportedProblemMessageXmlHandler, VersionCheckXmlParser). One line per request goes to stdout.
 * The map screens' answers (coverage checker, coverage tiles, points of interest) are computed from
 * coverage.txt and poi.txt, see mapAnswer at the end.
 */
public final class StandInServer {

    /** A POST body as received (gunzipped, UTF-8) with its raw query string. */
    public static final class Upload {
        public final String query;
        public final String body;

        Upload(String query, String body) {
            this.query = query;
            this.body = body;
        }
    }

    /** A self-care message, from the app (source "user") or from the operator (source "operator"). */
    public static final class Message {
        public final long id;
        public final String eventUid;
        public final long utcDate;
        public final String source;
        public final String text;

        Message(long id, String eventUid, long utcDate, String source, String text) {
            this.id = id;
            this.eventUid = eventUid;
            this.utcDate = utcDate;
            this.source = source;
            this.text = text;
        }
    }

    private static final String USER = "user";
    private static final String OPERATOR = "operator";
    private static final String UPDATE_PATH = "/mcccollect/update/";

    private final HttpServer mServer;
    private final File mDataDir;
    private final File mRunDir;

    private final Map<String, List<Upload>> mUploads = new HashMap<String, List<Upload>>();
    private final Map<String, String> mRegistrations = new LinkedHashMap<String, String>();
    private final List<Message> mMessages = new ArrayList<Message>();
    private final Map<String, String> mEventInstallations = new HashMap<String, String>();
    private long mLastMessageId = 0;

    private StandInServer(HttpServer server, File dataDir, File runDir) throws IOException {
        mServer = server;
        mDataDir = dataDir;
        mRunDir = runDir;
        Map<String, String> saved = readKeyValues(registrationsFile());
        if (saved != null) {
            mRegistrations.putAll(saved);
        }
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with registrations kept in memory only. */
    public static StandInServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, null);
    }

    /** Starts on 127.0.0.1:port; registrations are also kept in runDir/registrations.txt. */
    public static StandInServer start(int port, File dataDir, File runDir) throws IOException {
        // the port's connections go through the front (plain HTTP, or TLS: startFront) to this server
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final StandInServer server = new StandInServer(httpServer, dataDir, runDir);
        httpServer.createContext("/", exchange -> server.handle(exchange));
        httpServer.createContext(SPEEDTEST_PATH, exchange -> server.speedTest(exchange));
        server.startOutsideHosts(httpServer);
        httpServer.start();
        server.startFront(port);
        System.out.println("[stand-in server] listening on 127.0.0.1:" + server.getPort() + ", data " + dataDir
                + (runDir != null ? ", run dir " + runDir : ""));
        return server;
    }

    public int getPort() {
        return mFront.getLocalPort();
    }

    public void stop() {
        try {
            mFront.close();
        } catch (IOException e) {
            // closed already
        }
        if (mFrontTls != null) {
            mFrontTls.stop(0);
        }
        mServer.stop(0);
        stopOutsideHosts();
    }

    /** POST bodies received by an endpoint, named by the last path segment, e.g. "jsoncollectionhandler.ashx". */
    public synchronized List<Upload> getUploads(String endpoint) {
        List<Upload> uploads = mUploads.get(endpoint);
        return uploads == null ? Collections.<Upload>emptyList() : new ArrayList<Upload>(uploads);
    }

    /** Device key (installation id, else device id) to registration id. */
    public synchronized Map<String, String> getRegistrations() {
        return new LinkedHashMap<String, String>(mRegistrations);
    }

    /** All messages of one event, from the app and from the operator, oldest first. */
    public synchronized List<Message> getMessages(String eventUid) {
        List<Message> messages = new ArrayList<Message>();
        for (Message message : mMessages) {
            if (message.eventUid.equals(eventUid)) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** Adds an operator reply to an event; the app gets it on its next bmessage request. */
    public synchronized Message addOperatorReply(String eventUid, String text) {
        return addMessage(eventUid, OPERATOR, mClock.getAsLong(), text);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] response = null;
        int status = 200;
        int received = 0;
        try {
            String body = null;
            if (method.equals("POST")) {
                body = readBody(exchange);
                received = body.length();
                String endpoint = path.substring(path.lastIndexOf('/') + 1);
                List<Upload> uploads = mUploads.get(endpoint);
                if (uploads == null) {
                    uploads = new ArrayList<Upload>();
                    mUploads.put(endpoint, uploads);
                }
                uploads.add(new Upload(query, body));
            }
            Map<String, String> params = parseQuery(query);

            if (path.equals("/mcccollect/registrationhandler.ashx")) {
                response = utf8(registration(body, params));
            } else if (path.equals("/headercheck/get.ashx")) {
                response = utf8(headerEnrichment());
            } else if (path.equals("/mcccollect/mccsettings.ashx") && body != null) {
                response = utf8(settings(body));
            } else if ((path.equals("/mcccollect/jsoncollectionhandler.ashx")
                    || path.equals("/mcccollect/drivetestcollectionhandler.ashx")
                    || path.equals("/mcccollect/report.ashx")
                    || path.equals("/MCCCollect/RequestCallbackFromCsa.ashx")) && body != null) {
                response = new byte[0];
            } else if (path.equals("/mcccollect/referencetime.ashx")) {
                response = utf8(Long.toString(mClock.getAsLong() - Long.parseLong(params.get("time"))));
            } else if (path.equals("/mcccollect/bmessage.ashx")) {
                response = utf8(messages(body, params));
            } else if (path.equals("/mcccollect/checkupdate.ashx")) {
                response = utf8(versionCheck(exchange));
            } else if (path.startsWith(UPDATE_PATH)) {
                response = updateFile(path.substring(UPDATE_PATH.length()));
            } else if (path.equals("/mcccollect/questionnaire.ashx") || path.equals("/mcccollect/mynetworkstatus.aspx")) {
                response = page(exchange);
            }
            if (response == null) {
                response = mapAnswer(path, params);
            }
            if (response == null) {
                status = 404;
                response = utf8("Not found");
            }
        } catch (Exception e) {
            status = 400;
            response = utf8(e.toString());
        }
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        BYTES_SENT.addAndGet(response.length);
        if (response.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(response);
        }
        exchange.close();
        System.out.println("[stand-in server] " + method + " " + exchange.getRequestURI() + " -> " + status
                + " (" + received + " chars in, " + response.length + " bytes out)");
    }

    /**
     * POST: registers the device the &lt;register&gt; XML describes, keeping its id if known. GET: answers
     * for a registration id already handed out. Id 0 (not registered) when the id is unknown, or when
     * registration.txt says requires_msisdn=true and the XML carries no msisdn.
     */
    private String registration(String body, Map<String, String> params) throws Exception {
        Map<String, String> conf = readKeyValues(new File(mDataDir, "registration.txt"));
        if (conf == null) {
            conf = new HashMap<String, String>();
        }
        String id = null;
        if (body == null) {
            String asked = params.get("registrationid");
            if (asked != null && mRegistrations.containsValue(asked)) {
                id = asked;
            }
        } else {
            Element register = parseXml(body);
            String key = childText(register, "installation_id");
            if (key == null) {
                key = childText(register, "device_id");
            }
            boolean requiresMsisdn = "true".equalsIgnoreCase(conf.get("requires_msisdn"));
            if (!requiresMsisdn || childText(register, "msisdn") != null) {
                id = key == null ? null : mRegistrations.get(key);
                if (id == null) {
                    long last = 0;
                    for (String known : mRegistrations.values()) {
                        last = Math.max(last, Long.parseLong(known));
                    }
                    id = Long.toString(last + 1);
                    if (key != null) {
                        mRegistrations.put(key, id);
                        saveRegistrations();
                    }
                }
            }
        }
        String message = id != null ? conf.get("message") : conf.get("not_registered_message");
        return "<registration><registrationId>" + (id != null ? id : "0") + "</registrationId>"
                + "<registrationMessage>" + escape(message != null ? message : "") + "</registrationMessage></registration>";
    }

    private String headerEnrichment() throws IOException {
        Map<String, String> subscriber = readKeyValues(new File(mDataDir, "subscriber.txt"));
        if (subscriber == null) {
            return "";
        }
        String msisdn = subscriber.get("msisdn");
        String imsi = subscriber.get("imsi");
        return "MSISDN=" + (msisdn != null ? msisdn : "") + ";IMSI=" + (imsi != null ? imsi : "");
    }

    /** Answers each requested key that settings.txt holds (keys compared ignoring case). */
    private String settings(String body) throws Exception {
        Map<String, String> held = new HashMap<String, String>();
        Map<String, String> file = readKeyValues(new File(mDataDir, "settings.txt"));
        if (file != null) {
            for (Map.Entry<String, String> entry : file.entrySet()) {
                held.put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }
        held.putAll(settingsPut());
        StringBuilder sb = new StringBuilder("<settings>");
        NodeList keys = parseXml(body).getElementsByTagName("key");
        for (int i = 0; i < keys.getLength(); i++) {
            String key = keys.item(i).getTextContent().trim();
            String value = held.get(key.toLowerCase());
            if (value != null) {
                sb.append("<setting><key>").append(escape(key)).append("</key><value>").append(escape(value))
                        .append("</value></setting>");
            }
        }
        return sb.append("</settings>").toString();
    }

    /**
     * Keeps the posted messages per event, adds the operator reply from replies.txt for each, and answers
     * the operator messages newer than lastmessageid for events of this installation (or of no known one).
     */
    private String messages(String body, Map<String, String> params) throws Exception {
        String installation = params.get("installationuid");
        if (body != null) {
            Map<String, String> replies = readKeyValues(new File(mDataDir, "replies.txt"));
            NodeList posted = parseXml(body).getElementsByTagName("message");
            for (int i = 0; i < posted.getLength(); i++) {
                Element element = (Element) posted.item(i);
                String eventUid = element.getAttribute("eventuid");
                long utcDate = element.getAttribute("utcdate").isEmpty() ? 0 : Long.parseLong(element.getAttribute("utcdate"));
                mEventInstallations.put(eventUid, installation);
                addMessage(eventUid, USER, utcDate, element.getTextContent());
                if (replies != null) {
                    String reply = replies.containsKey(eventUid) ? replies.get(eventUid) : replies.get("*");
                    if (reply != null) {
                        addMessage(eventUid, OPERATOR, mClock.getAsLong(), reply(reply, eventUid, utcDate));
                    }
                }
            }
        }
        String last = params.get("lastmessageid");
        long lastId = last == null || last.isEmpty() ? 0 : Long.parseLong(last);
        StringBuilder sb = new StringBuilder("<messages>");
        for (Message message : mMessages) {
            String owner = mEventInstallations.get(message.eventUid);
            if (message.source.equals(OPERATOR) && message.id > lastId && (owner == null || owner.equals(installation))) {
                sb.append("<message id=\"").append(message.id).append("\" eventuid=\"").append(escape(message.eventUid))
                        .append("\" utcdate=\"").append(message.utcDate).append("\" source=\"").append(message.source)
                        .append("\" type=\"message\" subtype=\"normal\">").append(escape(message.text)).append("</message>");
            }
        }
        return sb.append("</messages>").toString();
    }

    /** The reply with {type}, the problem type of the event's uploaded report (else "problem"), and {sent}, the answered message's time. */
    private String reply(String reply, String eventUid, long sent) {
        String type = "problem";
        for (Upload upload : mUploads.getOrDefault("jsoncollectionhandler.ashx", Collections.<Upload>emptyList())) {
            try {
                org.json.JSONArray events = new org.json.JSONArray(upload.body);
                for (int i = 0; i < events.length(); i++) {
                    org.json.JSONObject marked = events.getJSONObject(i).optJSONObject("event_marked");
                    if (marked != null && eventUid.equals(events.getJSONObject(i).optString("uid"))) {
                        type = marked.getString("type").toLowerCase().replace('_', ' ');
                    }
                }
            } catch (org.json.JSONException e) {
                // not a list of events
            }
        }
        return reply.replace("{type}", type).replace("{sent}", new java.text.SimpleDateFormat("d MMM yyyy, HH:mm").format(new java.util.Date(sent)));
    }

    private String versionCheck(HttpExchange exchange) throws IOException {
        Map<String, String> update = readKeyValues(new File(mDataDir, "update.txt"));
        StringBuilder sb = new StringBuilder("<versioncheck>");
        if (update != null) {
            for (String name : new String[] {"version", "title", "message", "yesButtonLabel", "noButtonLabel"}) {
                String value = name.equals("version") && mOfferedVersion != null ? mOfferedVersion : update.get(name);
                if (value != null) {
                    sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
                }
            }
            if (update.get("file") != null) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = "127.0.0.1:" + getPort();
                }
                sb.append("<url>").append(escape("http://" + host + UPDATE_PATH + update.get("file"))).append("</url>");
            }
        }
        return sb.append("</versioncheck>").toString();
    }

    /** The file update.txt names, from the data dir; null (404) for any other name or a missing file. */
    private byte[] updateFile(String name) throws IOException {
        Map<String, String> update = readKeyValues(new File(mDataDir, "update.txt"));
        File file = new File(mDataDir, name);
        if (update == null || !name.equals(update.get("file")) || !file.isFile()) {
            return null;
        }
        return Files.readAllBytes(file.toPath());
    }

    private Message addMessage(String eventUid, String source, long utcDate, String text) {
        Message message = new Message(++mLastMessageId, eventUid, utcDate, source, text);
        mMessages.add(message);
        return message;
    }

    private File registrationsFile() {
        return mRunDir == null ? null : new File(mRunDir, "registrations.txt");
    }

    private void saveRegistrations() throws IOException {
        File file = registrationsFile();
        if (file == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("# device key (installation id, else device id)=registration id\n");
        for (Map.Entry<String, String> entry : mRegistrations.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        mRunDir.mkdirs();
        Files.write(file.toPath(), utf8(sb.toString()));
    }

    /** key=value lines, split at the first '='; '#' lines and blank lines skipped. Null if no such file. */
    private static Map<String, String> readKeyValues(File file) throws IOException {
        if (file == null || !file.isFile()) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int split = line.indexOf('=');
            if (line.trim().startsWith("#") || split < 0) {
                continue;
            }
            values.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
        }
        return values;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw));
            raw = in.readAllBytes();
            in.close();
        }
        return new String(raw, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int split = pair.indexOf('=');
            String name = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Element parseXml(String xml) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder.parse(new ByteArrayInputStream(utf8(xml))).getDocumentElement();
    }

    /** Trimmed text of the first child element of that name, or null if absent or empty. */
    private static String childText(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
                String text = node.getTextContent().trim();
                return text.isEmpty() ? null : text;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Runs it alone: [port [dataDir [runDir]]], default 18080 stubs/host/host/server/data (no run dir). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/host/host/server/data");
        start(port, dataDir, args.length > 2 ? new File(args[2]) : null);
    }

    // ---- The network tests' outside hosts: media and web files, FTP and SMTP ----

    /** What the stand-ins have sent to the phone, the bytes its TrafficStats counts as received. */
    private static final java.util.concurrent.atomic.AtomicLong BYTES_SENT = new java.util.concurrent.atomic.AtomicLong();

    /** The rate the phone's network gives for media and web files: 4 Mbit/s. */
    public static final int STATIC_BYTES_PER_SECOND = 500_000;
    /** Port of the hosts the app's URLs name (probe.example, media.example, the browser defaults), resolved to 127.0.0.1. */
    public static final int OUTSIDE_HTTP_PORT = 80;
    /** The FTP port the AGCOM upload connects to (commons-net's default). */
    public static final int FTP_PORT = 21;
    /** The SMTP port the scripts' emailtest names. */
    public static final int SMTP_PORT = 2525;
    /** The SMTP-over-TLS port of the scripts' secure emailtest, whose login is SMTPS_USER and SMTPS_PASSWORD. */
    public static final int SMTPS_PORT = 4650;
    public static final String SMTPS_USER = "tester";
    public static final String SMTPS_PASSWORD = "secret";
    private static final String[] STATIC_CONTEXTS = {"/MCCcollect/", "/collect/", "/agcom/", "/web/"};

    private HttpServer mOutsideServer;
    private org.apache.ftpserver.FtpServer mFtpServer;
    private org.subethamail.smtp.server.SMTPServer mSmtpServer;
    private org.subethamail.smtp.server.SMTPServer mSmtpsServer;
    private final List<Long> mFtpUploads = Collections.synchronizedList(new ArrayList<Long>());
    private final List<String> mEmails = Collections.synchronizedList(new ArrayList<String>());

    /** All bytes the stand-ins have sent since this JVM started. */
    public static long bytesSent() {
        return BYTES_SENT.get();
    }

    /** Sizes of the files stored over FTP (each is deleted by the client afterwards). */
    public List<Long> getFtpUploads() {
        return new ArrayList<Long>(mFtpUploads);
    }

    /** The emails received over SMTP: "from to size". */
    public List<String> getEmails() {
        return new ArrayList<String>(mEmails);
    }

    /**
     * Static files on this server (STATIC_CONTEXTS) and, for the outside hosts, on 127.0.0.1:80 (and 443, startTlsHost); FTP on
     * 127.0.0.1:21 and SMTP on 127.0.0.1:2525 (over TLS on 4650). Requests run concurrently. An outside port already taken
     * (another run, or no right to bind it) is reported and skipped.
     */
    private void startOutsideHosts(HttpServer httpServer) {
        httpServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        for (String context : STATIC_CONTEXTS) {
            httpServer.createContext(context, exchange -> serveStatic(exchange, true));
        }
        try {
            mOutsideServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), OUTSIDE_HTTP_PORT), 0);
            mOutsideServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            mOutsideServer.createContext("/", exchange -> webHost(exchange));
            // the speed-test servers that the settings name answer here too, straight, not through the app port's front
            mOutsideServer.createContext(SPEEDTEST_PATH, exchange -> speedTest(exchange));
            mOutsideServer.start();
        } catch (IOException e) {
            mOutsideServer = null;
            System.out.println("[stand-in server] no outside hosts on port " + OUTSIDE_HTTP_PORT + ": " + e);
        }
        startTlsHost();
        try {
            org.apache.ftpserver.FtpServerFactory factory = new org.apache.ftpserver.FtpServerFactory();
            org.apache.ftpserver.listener.ListenerFactory listener = new org.apache.ftpserver.listener.ListenerFactory();
            listener.setServerAddress("127.0.0.1");
            listener.setPort(FTP_PORT);
            factory.addListener("default", listener.createListener());
            File home = Files.createTempDirectory("stand-in-ftp").toFile();
            home.deleteOnExit();
            org.apache.ftpserver.usermanager.impl.BaseUser user = new org.apache.ftpserver.usermanager.impl.BaseUser();
            user.setName("YOUR_FTP_USER");
            user.setPassword("YOUR_FTP_PASSWORD");
            user.setHomeDirectory(home.getAbsolutePath());
            List<org.apache.ftpserver.ftplet.Authority> authorities = new ArrayList<org.apache.ftpserver.ftplet.Authority>();
            authorities.add(new org.apache.ftpserver.usermanager.impl.WritePermission());
            // uploads arrive at the speed tests' link rate, as over a mobile link, not at loopback speed
            authorities.add(new org.apache.ftpserver.usermanager.impl.TransferRatePermission(0, (int) SPEEDTEST_LINK_RATE));
            user.setAuthorities(authorities);
            factory.getUserManager().save(user);
            Map<String, org.apache.ftpserver.ftplet.Ftplet> ftplets = new HashMap<String, org.apache.ftpserver.ftplet.Ftplet>();
            ftplets.put("uploads", new org.apache.ftpserver.ftplet.DefaultFtplet() {
                        @Override
                        public org.apache.ftpserver.ftplet.FtpletResult onUploadEnd(org.apache.ftpserver.ftplet.FtpSession session,
                                org.apache.ftpserver.ftplet.FtpRequest request) throws org.apache.ftpserver.ftplet.FtpException {
                            long size = new File(home, request.getArgument()).length();
                            mFtpUploads.add(size);
                            System.out.println("[stand-in server] FTP STOR " + request.getArgument() + " (" + size + " bytes)");
                            return null;
                        }
                    });
            factory.setFtplets(ftplets);
            mFtpServer = factory.createServer();
            mFtpServer.start();
        } catch (Exception e) {
            mFtpServer = null;
            System.out.println("[stand-in server] no FTP on port " + FTP_PORT + ": " + e);
        }
        org.subethamail.smtp.helper.SimpleMessageListener mail = new org.subethamail.smtp.helper.SimpleMessageListener() {
            @Override
            public boolean accept(String from, String recipient) {
                return true;
            }

            @Override
            public void deliver(String from, String recipient, InputStream data) throws IOException {
                long size = data.readAllBytes().length;
                mEmails.add(from + " " + recipient + " " + size);
                System.out.println("[stand-in server] SMTP mail from " + from + " to " + recipient + " (" + size + " bytes)");
            }
        };
        try {
            mSmtpServer = org.subethamail.smtp.server.SMTPServer.port(SMTP_PORT)
                    .bindAddress(InetAddress.getLoopbackAddress())
                    .simpleMessageListener(mail).build();
            mSmtpServer.start();
        } catch (Exception e) {
            mSmtpServer = null;
            System.out.println("[stand-in server] no SMTP on port " + SMTP_PORT + ": " + e);
        }
        // over TLS (the key startTlsHost serves), taking mail only after the login
        try {
            mSmtpsServer = org.subethamail.smtp.server.SMTPServer.port(SMTPS_PORT)
                    .bindAddress(InetAddress.getLoopbackAddress())
                    .serverSocketFactory(tlsContext(System.getProperty("javax.net.ssl.trustStore")))
                    .authenticationHandlerFactory(new org.subethamail.smtp.auth.LoginAuthenticationHandlerFactory((user, password, context) -> {
                        if (!SMTPS_USER.equals(user) || !SMTPS_PASSWORD.equals(password)) {
                            throw new org.subethamail.smtp.auth.LoginFailedException();
                        }
                    }))
                    .requireAuth()
                    .simpleMessageListener(mail).build();
            mSmtpsServer.start();
        } catch (Exception e) {
            mSmtpsServer = null;
            System.out.println("[stand-in server] no SMTP over TLS on port " + SMTPS_PORT + ": " + e);
        }
    }

    private void stopOutsideHosts() {
        if (mOutsideServer != null) {
            mOutsideServer.stop(0);
        }
        if (mTlsServer != null) {
            mTlsServer.stop(0);
        }
        if (mFtpServer != null) {
            mFtpServer.stop();
        }
        if (mSmtpServer != null) {
            mSmtpServer.stop();
        }
        if (mSmtpsServer != null) {
            mSmtpsServer.stop();
        }
    }

    /**
     * The file a static path names: any .mp4, and the YouTube stand-in's /videoplayback, is the H.264 clip media/video.mp4 (8 s, 1 Mbit/s); download_3mb.dat is 3 MiB
     * of data; a path ending in '/' is web/index.html; any other name is that file in web/. Null if none.
     */
    private byte[] staticContent(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.endsWith(".mp4") || name.equals("videoplayback")) {
            return Files.readAllBytes(new File(mDataDir, "media/video.mp4").toPath());
        }
        if (name.equals("download_3mb.dat")) {
            byte[] data = new byte[3 * 1024 * 1024];
            new java.util.Random(3).nextBytes(data);
            return data;
        }
        File file = new File(mDataDir, "web/" + (name.isEmpty() ? "index.html" : name));
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * GET and HEAD of a static file, with a single byte range (206) when asked, sent at
     * STATIC_BYTES_PER_SECOND. On this server a path with no static file goes to the app server's
     * handler; on the outside hosts it is a 404.
     */
    private void serveStatic(HttpExchange exchange, boolean appServer) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] content = staticContent(path);
        if (content != null) {
            pageServed(exchange);
        }
        if (content == null) {
            if (appServer) {
                handle(exchange);
                return;
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            System.out.println("[stand-in server] " + exchange.getRequestMethod() + " " + path + " -> 404");
            return;
        }
        int status = 200;
        long start = 0;
        long end = content.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] bounds = range.substring(6).split("-", -1);
            if (bounds[0].isEmpty()) {
                start = Math.max(0, content.length - Long.parseLong(bounds[1]));
            } else {
                start = Long.parseLong(bounds[0]);
                if (!bounds[1].isEmpty()) {
                    end = Math.min(end, Long.parseLong(bounds[1]));
                }
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        }
        String type = path.endsWith(".mp4") || path.endsWith("/videoplayback") ? "video/mp4" : path.endsWith(".css") ? "text/css"
                : path.endsWith(".js") ? "application/javascript" : path.endsWith(".svg") ? "image/svg+xml"
                : path.endsWith(".dat") ? "application/octet-stream" : "text/html; charset=utf-8";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = end - start + 1;
        long sent = 0;
        try {
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, length);
            OutputStream os = exchange.getResponseBody();
            long began = System.nanoTime();
            while (sent < length) {
                int chunk = (int) Math.min(8192, length - sent);
                os.write(content, (int) (start + sent), chunk);
                os.flush();
                sent += chunk;
                BYTES_SENT.addAndGet(chunk);
                long due = sent * 1000L / STATIC_BYTES_PER_SECOND - (System.nanoTime() - began) / 1_000_000L;
                if (due > 0) {
                    Thread.sleep(due);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the phone stopped reading (a test that ends at its duration closes the stream)
        } finally {
            exchange.close();
            System.out.println("[stand-in server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (Host "
                    + exchange.getRequestHeaders().getFirst("Host") + ") -> " + status + " (" + sent + " of " + length + " bytes out)");
        }
    }

    /** Remote settings put by a run or test, over settings.txt (keys as there, compared ignoring case). */
    private final Map<String, String> mSettingsPut = new HashMap<String, String>();

    /** Serves this remote setting from now on, over settings.txt, e.g. putSetting("mccapi/youtubetest/url", ...). */
    public synchronized void putSetting(String key, String value) {
        mSettingsPut.put(key.toLowerCase(), value);
    }

    private synchronized Map<String, String> settingsPut() {
        return new HashMap<String, String>(mSettingsPut);
    }

    /** The speed and data-experience tests' paths: download, upload and ping under it. */
    public static final String SPEEDTEST_PATH = "/speedtest/";

    /** The link each test connection gets, in bytes per second, both ways (a mobile link, not loopback). */
    public static final long SPEEDTEST_LINK_RATE = 2 * 1024 * 1024;

    /** The mobile link's round trip, as the phone's radio link (stubs/host/radio_link.py) gives it: a ping's answer waits for it. */
    public static final long MOBILE_ROUND_TRIP_MS = 40;

    /** What /speedtest/download serves unless the query asks for size=n: more than any test reads in its time. */
    public static final long SPEEDTEST_DOWNLOAD_SIZE = 1024L * 1024 * 1024;

    private final java.util.concurrent.atomic.AtomicLong mSpeedTestBytesIn = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong mSpeedTestBytesOut = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicInteger mSpeedTestPings = new java.util.concurrent.atomic.AtomicInteger();

    /** Upload bytes drained, download bytes sent and pings answered under /speedtest/ since the start. */
    public long getSpeedTestBytesIn() {
        return mSpeedTestBytesIn.get();
    }

    public long getSpeedTestBytesOut() {
        return mSpeedTestBytesOut.get();
    }

    public int getSpeedTestPings() {
        return mSpeedTestPings.get();
    }

    /**
     * /speedtest/download: GET, a large body paced at the link rate until the client stops reading.
     * /speedtest/upload: POST, drains the body at the link rate (the speed test's raw POST never reads
     * the answer; the answer is a short 200).
     * /speedtest/ping: a short answer after the mobile round trip; the connection closes after it (HTTP/1.0 or Connection: close).
     * Not synchronized: several transfers run at once, beside the app's other requests.
     */
    private void speedTest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status = 200;
        long moved = 0;
        try {
            if (path.startsWith(SPEEDTEST_PATH + "download") && (method.equals("GET") || method.equals("HEAD"))) {
                String size = parseQuery(exchange.getRequestURI().getRawQuery()).get("size");
                long total = size != null ? Long.parseLong(size) : SPEEDTEST_DOWNLOAD_SIZE;
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", Long.toString(total));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, total);
                    byte[] chunk = new byte[16 * 1024];
                    new java.util.Random(total).nextBytes(chunk);
                    OutputStream os = exchange.getResponseBody();
                    long start = System.nanoTime();
                    try {
                        while (moved < total) {
                            int n = (int) Math.min(chunk.length, total - moved);
                            os.write(chunk, 0, n);
                            moved += n;
                            mSpeedTestBytesOut.addAndGet(n);
                            pace(start, moved);
                        }
                    } catch (IOException stopped) {
                        // the client read what its test needed and closed
                    }
                }
            } else if (path.startsWith(SPEEDTEST_PATH + "upload") && method.equals("POST")) {
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[16 * 1024];
                long start = System.nanoTime();
                int n;
                try {
                    while ((n = in.read(buffer)) != -1) {
                        moved += n;
                        mSpeedTestBytesIn.addAndGet(n);
                        pace(start, moved);
                    }
                } catch (IOException stopped) {
                    // the client's test time ended and it closed the connection
                }
                respond(exchange, 200, utf8("received=" + moved));
            } else if (path.startsWith(SPEEDTEST_PATH + "ping")) {
                mSpeedTestPings.incrementAndGet();
                try {
                    Thread.sleep(MOBILE_ROUND_TRIP_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.getResponseHeaders().set("Connection", "close");
                respond(exchange, 200, utf8("pong"));
            } else {
                status = 404;
                respond(exchange, status, utf8("Not found"));
            }
        } catch (IOException e) {
            // the client went away before the answer
        } finally {
            exchange.close();
        }
        System.out.println("[stand-in server] " + method + " " + exchange.getRequestURI() + " -> " + status + " (" + moved + " bytes)");
    }

    /** Sleeps so that moved bytes since start take no less than the link rate allows. */
    private static void pace(long startNanos, long moved) {
        long dueMs = moved * 1000 / SPEEDTEST_LINK_RATE - (System.nanoTime() - startNanos) / 1_000_000;
        if (dueMs > 0) {
            try {
                Thread.sleep(dueMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The outside web host the app's code names, http://www.google.com (the roaming monitor's first
     * internet check), which stubs/host/hosts resolves to this machine: answers its front page on
     * the outside hosts' port 80 and counts the requests; the other outside hosts' paths are static files.
     */
    private void webHost(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.startsWith("www.google.com") && exchange.getRequestURI().getPath().equals("/")) {
            synchronized (this) {
                mWebHostRequests++;
            }
            byte[] page = utf8("<html><head><title>www.google.com</title></head><body>stand-in</body></html>");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            System.out.println("[stand-in server] " + exchange.getRequestMethod() + " http://" + host + "/ -> 200");
        } else {
            serveStatic(exchange, false);
        }
    }

    private int mWebHostRequests;

    /** Requests for http://www.google.com/ so far. */
    public synchronized int getWebHostRequests() {
        return mWebHostRequests;
    }

    /** The version checkupdate.ashx offers instead of update.txt's; null offers update.txt's again. */
    private String mOfferedVersion;

    public synchronized void offerVersion(String version) {
        mOfferedVersion = version;
    }

    // ---- Map screens: coverage checker, coverage tiles, points of interest ----

    /** Points of interest within this distance of the place asked for are answered, nearest first. */
    private static final double POI_RADIUS_METRES = 5000;

    /**
     * coveragechecker.ashx (CoverageCheckerXmlHandler), tileserver.ashx (a 256 px PNG tile) and
     * poi.ashx (PointOfInterestXmlHandler), the beacon dashboard pages, or null for any other path. coverage.txt holds coverage
     * areas: "name=south,west,north,east;2G=bars;3G=bars;4G=bars" (bars 0..5 outdoors, one less
     * indoors; for a place in no area there is no coverage data). poi.txt holds one point a line:
     * "type|type label|label|sublabel|latitude|longitude"; type site answers type=site, the other
     * types answer any other type (the app asks "store" for all its point maps).
     */
    private byte[] mapAnswer(String path, Map<String, String> params) throws Exception {
        String lower = path.toLowerCase();
        if (lower.equals("/mcccollect/coveragechecker.ashx")) {
            return utf8(coverageChecker(Double.parseDouble(params.get("latitude")), Double.parseDouble(params.get("longitude"))));
        } else if (lower.equals("/mcccollect/tileserver.ashx")) {
            return coverageTile(params.get("quadkey"), params.get("tileKey"));
        } else if (lower.equals("/beacon/dashboard.aspx")) {
            return utf8(beaconDashboard());
        } else if (lower.equals("/beacon/close_page.aspx")) {
            return utf8("<html><head><title>last_page</title></head><body></body></html>");
        } else if (lower.equals("/mcccollect/poi.ashx")) {
            return utf8(pointsOfInterest(Double.parseDouble(params.get("latitude")), Double.parseDouble(params.get("longitude")),
                    params.get("type")));
        }
        return null;
    }

    private static final String[] TECHNOLOGIES = {"2G", "3G", "4G"};
    private static final String[] TECHNOLOGY_USES = {"Calls and texts", "Internet", "Fast internet"};
    private static final String[] BARS_LABELS = {"No coverage", "Poor", "Fair", "Good", "Very good", "Excellent"};

    /** Bars per technology (2G, 3G, 4G) outdoors at the place: those of the first area holding it, null if none does. */
    private int[] coverageBars(double latitude, double longitude) throws IOException {
        return coverageBars(readKeyValues(new File(mDataDir, "coverage.txt")), latitude, longitude);
    }

    private static int[] coverageBars(Map<String, String> areas, double latitude, double longitude) {
        if (areas == null) {
            return null;
        }
        int[] bars = new int[3];
        for (String area : areas.values()) {
            String[] parts = area.split(";");
            String[] box = parts[0].split(",");
            if (latitude >= Double.parseDouble(box[0].trim()) && longitude >= Double.parseDouble(box[1].trim())
                    && latitude <= Double.parseDouble(box[2].trim()) && longitude <= Double.parseDouble(box[3].trim())) {
                for (int i = 1; i < parts.length; i++) {
                    String[] tech = parts[i].split("=");
                    for (int t = 0; t < TECHNOLOGIES.length; t++) {
                        if (TECHNOLOGIES[t].equalsIgnoreCase(tech[0].trim())) {
                            bars[t] = Math.max(0, Math.min(5, Integer.parseInt(tech[1].trim())));
                        }
                    }
                }
                return bars;
            }
        }
        return null;
    }

    private String coverageChecker(double latitude, double longitude) throws IOException {
        int[] bars = coverageBars(latitude, longitude);
        StringBuilder sb = new StringBuilder("<coverage_checker version=\"1\">");
        // no data for a place outside every area: no groups
        String[] groups = bars == null ? new String[0] : new String[] {"Expected coverage outdoors", "Expected coverage indoors"};
        for (int g = 0; g < groups.length; g++) {
            sb.append("<coverages title=\"").append(groups[g]).append("\">");
            for (int t = 0; t < TECHNOLOGIES.length; t++) {
                int b = Math.max(0, bars[t] - g);
                sb.append("<coverage><name>").append(TECHNOLOGIES[t]).append("</name><subname>").append(TECHNOLOGY_USES[t])
                        .append("</subname><colour>").append(t).append("</colour><bars>").append(b).append("</bars><barslabel>")
                        .append(BARS_LABELS[b]).append("</barslabel><icon>").append(t).append("</icon></coverage>");
            }
            sb.append("</coverages>");
        }
        return sb.append("</coverage_checker>").toString();
    }

    /** The tile of a Bing quad key, each pixel coloured by the bars of tileKey's technology there (clear where none). */
    private byte[] coverageTile(String quadKey, String tileKey) throws IOException {
        int tech = -1;
        for (int t = 0; t < TECHNOLOGIES.length; t++) {
            if (TECHNOLOGIES[t].equalsIgnoreCase(tileKey)) {
                tech = t;
            }
        }
        if (tech < 0 || quadKey == null || quadKey.isEmpty()) {
            return null;
        }
        int x = 0;
        int y = 0;
        int zoom = quadKey.length();
        for (int i = 0; i < zoom; i++) {
            int digit = quadKey.charAt(i) - '0';
            if (digit < 0 || digit > 3) {
                return null;
            }
            x = (x << 1) | (digit & 1);
            y = (y << 1) | (digit >> 1);
        }
        Map<String, String> areas = readKeyValues(new File(mDataDir, "coverage.txt"));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        double world = 256.0 * (1 << zoom);
        for (int py = 0; py < 256; py++) {
            double my = (y * 256.0 + py + 0.5) / world;
            double latitude = 90.0 - 360.0 * Math.atan(Math.exp((my - 0.5) * 2.0 * Math.PI)) / Math.PI;
            for (int px = 0; px < 256; px++) {
                double longitude = (x * 256.0 + px + 0.5) / world * 360.0 - 180.0;
                int[] here = coverageBars(areas, latitude, longitude);
                int bars = here == null ? 0 : here[tech];
                if (bars > 0) {
                    // from pale (1 bar) to deep green (5 bars), half opaque
                    int green = 255 - 25 * bars;
                    int other = 220 - 40 * bars;
                    image.setRGB(px, py, 0x80000000 | (other << 16) | (green << 8) | other);
                }
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String pointsOfInterest(double latitude, double longitude, String type) throws IOException {
        File file = new File(mDataDir, "poi.txt");
        Map<String, String> labels = new LinkedHashMap<String, String>();
        Map<String, List<Object[]>> found = new LinkedHashMap<String, List<Object[]>>();
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split("\\|");
                if (line.trim().startsWith("#") || parts.length < 6) {
                    continue;
                }
                String poiType = parts[0].trim();
                if ("site".equalsIgnoreCase(type) != "site".equalsIgnoreCase(poiType)) {
                    continue;
                }
                double lat = Double.parseDouble(parts[4].trim());
                double lon = Double.parseDouble(parts[5].trim());
                double metres = distanceMetres(latitude, longitude, lat, lon);
                if (metres <= POI_RADIUS_METRES) {
                    labels.put(poiType, parts[1].trim());
                    if (!found.containsKey(poiType)) {
                        found.put(poiType, new ArrayList<Object[]>());
                    }
                    found.get(poiType).add(new Object[] {metres, parts[2].trim(), parts[3].trim(), lat, lon});
                }
            }
        }
        StringBuilder sb = new StringBuilder("<pois version=\"1\">");
        for (Map.Entry<String, List<Object[]>> entry : found.entrySet()) {
            entry.getValue().sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
            sb.append("<collection type=\"").append(escape(entry.getKey())).append("\" label=\"").append(escape(labels.get(entry.getKey())))
                    .append("\">");
            for (Object[] poi : entry.getValue()) {
                sb.append("<poi><label>").append(escape((String) poi[1])).append("</label><sublabel>").append(escape((String) poi[2]))
                        .append("</sublabel><latitude>").append(poi[3]).append("</latitude><longitude>").append(poi[4])
                        .append("</longitude></poi>");
            }
            sb.append("</collection>");
        }
        return sb.append("</pois>").toString();
    }

    private static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The beacon dashboard page: what this server has received, with a link to the page that closes it. */
    private String beaconDashboard() {
        StringBuilder sb = new StringBuilder("<html><head><title>Beacon dashboard</title></head><body><h1>Beacon dashboard</h1>");
        sb.append("<p>Registrations: ").append(mRegistrations.size()).append("</p><ul>");
        for (Map.Entry<String, List<Upload>> entry : new java.util.TreeMap<String, List<Upload>>(mUploads).entrySet()) {
            sb.append("<li>").append(escape(entry.getKey())).append(": ").append(entry.getValue().size()).append("</li>");
        }
        return sb.append("</ul><a href=\"/beacon/close_page.aspx\">Close</a></body></html>").toString();
    }

    /** Port of the outside hosts' https URLs (the browser defaults' https://www.whatsapp.com). */
    public static final int OUTSIDE_HTTPS_PORT = 443;

    private com.sun.net.httpserver.HttpsServer mTlsServer;

    /**
     * The outside hosts over TLS on 127.0.0.1:443, serving what port 80 serves. The key and its
     * certificate (for the hosts' names and 127.0.0.1) are the keystore that the host trusts, named by
     * javax.net.ssl.trustStore (stubs/host/standin.p12); with none named, or the port taken, there is
     * no TLS, as reported.
     */
    private void startTlsHost() {
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store == null) {
            System.out.println("[stand-in server] no TLS on port " + OUTSIDE_HTTPS_PORT + ": no javax.net.ssl.trustStore");
            return;
        }
        try {
            mTlsServer = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), OUTSIDE_HTTPS_PORT), 0);
            mTlsServer.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tlsContext(store)));
            mTlsServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            mTlsServer.createContext("/", exchange -> serveStatic(exchange, false));
            mTlsServer.start();
        } catch (IOException | java.security.GeneralSecurityException e) {
            mTlsServer = null;
            System.out.println("[stand-in server] no TLS on port " + OUTSIDE_HTTPS_PORT + ": " + e);
        }
    }

    /** A TLS context whose key is the one in this keystore (javax.net.ssl.trustStoreType and -Password as the host reads it). */
    public static javax.net.ssl.SSLContext tlsContext(String store) throws IOException, java.security.GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        try (InputStream in = new java.io.FileInputStream(store)) {
            keyStore.load(in, password);
        }
        javax.net.ssl.KeyManagerFactory keys = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The time the server keeps: the wall clock, or the world's clock where the run lets time pass faster. */
    private java.util.function.LongSupplier mClock = System::currentTimeMillis;

    /** The run's clock (the phone's), which the server's time then follows, as a real server's and phone's agree. */
    public void setClock(java.util.function.LongSupplier clock) {
        mClock = clock;
    }

    /** The pages and files served so far, as "host/path?query" (the Host header the phone sent). */
    private final List<String> mPagesServed = new ArrayList<String>();

    public synchronized List<String> getPagesServed() {
        return new ArrayList<String>(mPagesServed);
    }

    private synchronized void pageServed(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        mPagesServed.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath()
                + (query != null ? "?" + query : ""));
    }

    /** The app's own web pages (the questionnaire, the live network status): web/NAME.html for .../NAME.ashx or .aspx, its {status} networkStatus's. */
    private byte[] page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        File file = new File(mDataDir, "web/" + name + ".html");
        if (!file.isFile()) {
            return null;
        }
        pageServed(exchange);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        return utf8(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{status}", networkStatus(parseQuery(exchange.getRequestURI().getRawQuery()))));
    }

    /** The live status at lat, lon: the coverage.txt area holding the place, its name and bars outdoors, or that no data is known there. */
    private String networkStatus(Map<String, String> params) throws IOException {
        Map<String, String> areas = readKeyValues(new File(mDataDir, "coverage.txt"));
        if (areas != null && params.get("lat") != null && params.get("lon") != null) {
            for (Map.Entry<String, String> area : areas.entrySet()) {
                int[] bars = coverageBars(Collections.singletonMap(area.getKey(), area.getValue()),
                        Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
                if (bars != null) {
                    StringBuilder sb = new StringBuilder("<h2>").append(escape(area.getKey())).append("</h2><ul>");
                    for (int t = 0; t < TECHNOLOGIES.length; t++) {
                        sb.append("<li>").append(TECHNOLOGIES[t]).append(": ").append(BARS_LABELS[bars[t]]).append(" (").append(bars[t])
                                .append(" of 5 bars)</li>");
                    }
                    return sb.append("</ul>").toString();
                }
            }
        }
        return "<p>No network data is known for this place.</p>";
    }

    private java.net.ServerSocket mFront;
    private com.sun.net.httpserver.HttpsServer mFrontTls;
    private int mTlsConnections;

    /** Connections to the server's port that came over TLS (https:// + base_url) so far. */
    public synchronized int getTlsConnections() {
        return mTlsConnections;
    }

    /**
     * The server's port, 127.0.0.1:port, speaks plain HTTP and, as the app's https:// + base_url
     * asks, TLS with the stand-ins' key (javax.net.ssl.trustStore, as startTlsHost): a connection
     * whose first byte opens a TLS handshake (0x16) goes to a TLS server that answers as this one
     * does, any other to the HTTP server.
     */
    private void startFront(int port) throws IOException {
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store != null) {
            try {
                mFrontTls = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                mFrontTls.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tlsContext(store)));
                mFrontTls.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
                mFrontTls.createContext("/", exchange -> handle(exchange));
                mFrontTls.start();
            } catch (java.security.GeneralSecurityException e) {
                mFrontTls = null;
                System.out.println("[stand-in server] no TLS on port " + port + ": " + e);
            }
        }
        mFront = new java.net.ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!mFront.isClosed()) {
                try {
                    java.net.Socket client = mFront.accept();
                    Thread relay = new Thread(() -> relay(client), "stand-in relay");
                    relay.setDaemon(true);
                    relay.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stand-in front");
        accept.setDaemon(true);
        accept.start();
    }

    private void relay(java.net.Socket client) {
        try {
            int first = client.getInputStream().read();
            if (first < 0) {
                client.close();
                return;
            }
            boolean tls = first == 0x16 && mFrontTls != null;
            if (tls) {
                synchronized (this) {
                    mTlsConnections++;
                }
            }
            java.net.Socket inner = new java.net.Socket(InetAddress.getLoopbackAddress(),
                    (tls ? mFrontTls : mServer).getAddress().getPort());
            inner.getOutputStream().write(first);
            Thread back = new Thread(() -> {
                try {
                    inner.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException e) {
                    // the phone has gone
                } finally {
                    closeQuietly(client);
                    closeQuietly(inner);
                }
            }, "stand-in relay back");
            back.setDaemon(true);
            back.start();
            try {
                client.getInputStream().transferTo(inner.getOutputStream());
                inner.shutdownOutput();
            } catch (IOException e) {
                closeQuietly(client);
                closeQuietly(inner);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[stand-in server] connection dropped: " + e);
            closeQuietly(client);
        }
    }

    private static void closeQuietly(java.net.Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }
}
