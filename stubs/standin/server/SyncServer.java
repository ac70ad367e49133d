/*
 * Stand-in for the app's sync server, written from the client code: the one endpoint
 * serverpath+serverfile of info.xml (dispatched on the action parameter), the update zips it builds,
 * the content's files, and the socket.io chat channel on the next port.
 *
 * It serves one version of the web app from a content folder: content/info.xml names the version
 * (date, full, app, server elements, conversation handlers). content/_server/ is the server's own
 * data and is never served: update.xml holds extra elements for every update answer (force,
 * landingpage, script; with a secret the zip is AES-encrypted by it), and calls/NAME.TYPE answers
 * the page's servercall {"action": NAME} by its type: .json, .xml (a response), .js (a script),
 * .redirect (a Location), .message (a message cookie), anything else as a file.
 */
package standin.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import fi.iki.elonen.NanoHTTPD;

public class SyncServer extends NanoHTTPD {

    /** The port the bundled info.xml points at; the chat channel listens on the next one. */
    public static final int DEFAULT_PORT = 18080;
    private static final String SERVER_DIR = "_server";

    private final File content;
    private final File uploadFolder;
    private final int socketPort;
    private final SocketIOServer chat;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private final Map<String, String> fcmStates = new ConcurrentHashMap<>();
    private final Map<String, List<String>> conversations = new ConcurrentHashMap<>();
    private final Set<String> readConversations = ConcurrentHashMap.newKeySet();
    private final List<String> crashLogs = new CopyOnWriteArrayList<>();
    private final List<String> purchaseTokens = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<String, Map<String, List<String>>>> requests = new CopyOnWriteArrayList<>();

    /** Port 0 takes free ports. */
    public SyncServer(File content, int port) throws Exception {
        super("127.0.0.1", port);
        this.content = content;
        uploadFolder = Files.createTempDirectory("standin-upload").toFile();
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                socketPort = free.getLocalPort();
            }
        } else {
            socketPort = port + 1;
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        String socketPath = readInfo().get("socketserverpath");
        config.setContext((socketPath != null ? socketPath : "/chat") + "/socket.io");
        chat = new SocketIOServer(config);
        // Each socket joins the room of its "domain" query parameter.
        chat.addConnectListener(client -> {
            String domain = client.getHandshakeData().getSingleUrlParam("domain");
            if (domain != null) {
                client.joinRoom(domain);
            }
        });
    }

    /** Arguments: the content folder, the port (default 18080). */
    public static void main(String[] args) throws Exception {
        SyncServer server = new SyncServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        server.start();
        System.out.println("Sync stand-in on http://127.0.0.1:" + server.getListeningPort() + ", chat on port "
                + server.getSocketPort() + ", content " + args[0] + ", uploads " + server.getUploadFolder());
        Thread.currentThread().join();
    }

    /** The chat port (probed free in the constructor) is taken first, so that the web port can't land on it. */
    @Override
    public void start() throws IOException {
        chat.start();
        super.start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public void stop() {
        super.stop();
        chat.stop();
    }

    public int getSocketPort() {
        return socketPort;
    }

    public File getUploadFolder() {
        return uploadFolder;
    }

    public List<String> getCrashLogs() {
        return crashLogs;
    }

    public List<String> getPurchaseTokens() {
        return purchaseTokens;
    }

    /** Each request received, oldest first: its path with its parameters. */
    public List<Map.Entry<String, Map<String, List<String>>>> getRequests() {
        return requests;
    }

    /** The replies received for a conversation, oldest first. */
    public List<String> getMessages(String conversation) {
        return conversations.computeIfAbsent(conversation, c -> new CopyOnWriteArrayList<>());
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, List<String>> params = new HashMap<>();
            String type = session.getHeaders().get("content-type");
            if (type != null && type.startsWith("multipart/")) {
                // NanoHTTPD's own parseBody would keep multipart file parts in temporary files of
                // its own. Here the body is split by multipart instead, so each upload lands in
                // uploadFolder under the last path element of its sent file name.
                multipart(session, type, params);
            } else if (session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<>());
            }
            params.putAll(session.getParameters());
            requests.add(Map.entry(session.getUri(), params));
            Map<String, String> info = readInfo();
            String base = info.getOrDefault("serverpath", "/");
            String uri = session.getUri();
            if (uri.equals(base + info.get("serverfile"))) {
                return endpoint(info, params);
            }
            if (zips.containsKey(uri)) {
                return answer(Response.Status.OK, "application/zip", zips.get(uri));
            }
            return uri.startsWith(base) ? file(content, uri.substring(base.length())) : notFound();
        } catch (Exception e) {
            return answer(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        // NanoHTTPD by default gzips an answer whose type contains text/ or /json when the client
        // accepts gzip. This server sends every answer uncompressed.
        return false;
    }

    private Response endpoint(Map<String, String> info, Map<String, List<String>> params) throws Exception {
        String action = param(params, "action");
        if (action == null) {
            return versionCheck(info, params);
        }
        switch (action) {
            case "servercall":
                return withNonces(serverCall(info, params));
            case "fcm":
                return fcm(params);
            case "file":
                Response upload = file(uploadFolder, param(params, "id"));
                return upload.getStatus() == Response.Status.OK ? upload : file(content, param(params, "id"));
            case "crashlog":
                crashLogs.add(param(params, "log") != null ? param(params, "log") : params.toString());
                return text("");
            default:
                return text("");
        }
    }

    /** nop when the client's lsync is this version; an update zip otherwise: full when its lfsync is older than the content's full. */
    private Response versionCheck(Map<String, String> info, Map<String, List<String>> params) throws Exception {
        String app = param(params, "app");
        if (!info.getOrDefault("app", "").equals(app)) {
            return xml("<response><error>unknown app " + escape(String.valueOf(app)) + "</error></response>");
        }
        String date = info.getOrDefault("date", "");
        if (number(param(params, "lsync")) >= number(date)) {
            return withNonces(xml("<response><type>nop</type></response>"));
        }
        String type = number(param(params, "lfsync")) < number(info.get("full")) ? "full" : "incremental";
        long since = 0;
        if (type.equals("incremental")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                since = format.parse(param(params, "lsync")).getTime();
            } catch (ParseException e) {
                // all files
            }
        }
        byte[] zip = zip(since, param(params, "uuid"), param(params, "lazy_load"));
        File extraFile = new File(content, SERVER_DIR + "/update.xml");
        String extra = extraFile.isFile() ? Files.readString(extraFile.toPath()).trim() : "";
        Matcher secret = Pattern.compile("<secret>([^<]*)</secret>").matcher(extra);
        if (secret.find()) {
            // With a secret the client decrypts the zip in place: AES/CBC with its fixed IV.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret.group(1).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("jKJkljdaLKJAdkla".getBytes(StandardCharsets.UTF_8)));
            zip = cipher.doFinal(zip);
        }
        String path = info.getOrDefault("serverpath", "/") + "dl/" + type + "-" + date + "-" + zips.size() + ".zip";
        zips.put(path, zip);
        return withNonces(xml("<response><type>" + type + "</type><size>" + zip.length + "</size>"
                + "<url>http://127.0.0.1:" + getListeningPort() + path + "</url><path>" + path + "</path>"
                + "<sha1>" + hex(MessageDigest.getInstance("SHA-1").digest(zip)) + "</sha1><date>" + date + "</date>"
                + extra + "</response>"));
    }

    /**
     * The content's files changed after since, and its info.xml with the client's uuid (a new one if it has
     * none). With lazy_load all (or nonhtml), the changed (non-.html) files are left out and named in files.txt.
     */
    private byte[] zip(long since, String uuid, String lazyLoad) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder lazy = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(content.toPath())) {
            for (Path path : (Iterable<Path>) walk.sorted()::iterator) {
                String name = content.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isRegularFile(path) && !name.equals("info.xml") && !name.startsWith(SERVER_DIR + "/")
                        && Files.getLastModifiedTime(path).toMillis() > since) {
                    if ("all".equals(lazyLoad) || ("nonhtml".equals(lazyLoad) && !name.endsWith(".html"))) {
                        lazy.append(name).append("\n");
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(path, zip);
                    zip.closeEntry();
                }
            }
            String id = "<uuid>" + escape(uuid == null || uuid.isEmpty() ? UUID.randomUUID().toString() : uuid) + "</uuid>";
            String infoXml = Files.readString(new File(content, "info.xml").toPath());
            infoXml = infoXml.contains("<uuid>") ? infoXml.replaceFirst("<uuid>[^<]*</uuid>", id) : infoXml.replace("</info>", id + "</info>");
            zip.putNextEntry(new ZipEntry("info.xml"));
            zip.write(infoXml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            if (lazy.length() > 0) {
                zip.putNextEntry(new ZipEntry("files.txt"));
                zip.write(lazy.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The conversation handlers named in info.xml, the purchase token, else the page's handler file. */
    private Response serverCall(Map<String, String> info, Map<String, List<String>> params) throws Exception {
        JsonNode call = new ObjectMapper().readTree(param(params, "params"));
        String action = call.path("action").asText();
        String conversation = call.path("conversation").asText();
        if (action.equals(info.get("conversationCheckHandler"))) {
            return xml(readConversations.contains(conversation) ? "<OBSOLETE/>" : "<SUCCESS/>");
        }
        if (action.equals(info.get("conversationReplyHandler"))) {
            getMessages(conversation).add(call.path("message").asText());
            Map<String, String> event = new LinkedHashMap<>();
            event.put("conversation", conversation);
            event.put("message", call.path("message").asText());
            event.put("uuid", String.valueOf(param(params, "uuid")));
            chat.getRoomOperations(String.valueOf(param(params, "app"))).sendEvent("message", event);
            return xml("<SUCCESS/>");
        }
        if (action.equals(info.get("conversationReadHandler"))) {
            return xml(readConversations.add(conversation) ? "<SUCCESS/>" : "<IGNORE/>");
        }
        if (action.equals("purchase/android")) {
            purchaseTokens.add(call.path("token").asText());
            return answer(Response.Status.OK, "application/debug", new byte[0]);
        }
        File calls = new File(content, SERVER_DIR + "/calls");
        File stem = new File(calls, action);
        File[] found = stem.getParentFile().listFiles((dir, name) -> name.startsWith(stem.getName() + "."));
        if (!inside(calls, stem) || found == null || found.length == 0) {
            return notFound();
        }
        File handler = found[0];
        String name = handler.getName();
        byte[] body = Files.readAllBytes(handler.toPath());
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "json":
                return answer(Response.Status.OK, "application/json", body);
            case "xml":
                return answer(Response.Status.OK, "application/xml", body);
            case "js":
                return answer(Response.Status.OK, "application/javascript", body);
            case "redirect":
                Response redirect = answer(Response.Status.REDIRECT, "application/debug", new byte[0]);
                redirect.addHeader("Location", new String(body, StandardCharsets.UTF_8).trim());
                return redirect;
            case "message":
                Response message = answer(Response.Status.OK, "application/debug", new byte[0]);
                message.addHeader("Set-Cookie", "message=" + URLEncoder.encode(new String(body, StandardCharsets.UTF_8).trim(), "UTF-8"));
                return message;
            default:
                Response file = answer(Response.Status.OK, "application/octet-stream", body);
                file.addHeader("Content-Disposition", "attachment; filename=" + name);
                return file;
        }
    }

    /** share registers a token as active, activate/deactivate set it, check answers Y or N. */
    private Response fcm(Map<String, List<String>> params) {
        String token = param(params, "token");
        String method = param(params, "method");
        String answer = "success";
        if (token == null) {
            answer = "error";
        } else if ("check".equals(method)) {
            answer = fcmStates.getOrDefault(token, "N");
        } else if ("share".equals(method)) {
            fcmStates.putIfAbsent(token, "Y");
        } else {
            fcmStates.put(token, "activate".equals(method) ? "Y" : "N");
        }
        return xml("<response><gcm>" + answer + "</gcm></response>");
    }

    /** Saves the file parts of a multipart body into the upload folder; the other parts become parameters. */
    private void multipart(IHTTPSession session, String type, Map<String, List<String>> params) throws IOException {
        byte[] body = session.getInputStream().readNBytes(Integer.parseInt(session.getHeaders().get("content-length")));
        // One char per byte, so that file parts keep their bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
            Matcher file = Pattern.compile("; filename=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            byte[] data = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (file.find() && file.start() < headerEnd) {
                Files.write(new File(uploadFolder, new File(file.group(1)).getName()).toPath(), data);
            } else {
                params.computeIfAbsent(name.group(1), key -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    /** A file under folder, never one of the server's own. */
    private Response file(File folder, String name) throws IOException {
        File file = new File(folder, String.valueOf(name));
        if (!file.isFile() || !inside(folder, file) || inside(new File(content, SERVER_DIR), file)) {
            return notFound();
        }
        return answer(Response.Status.OK, getMimeTypeForFile(file.getName()), Files.readAllBytes(file.toPath()));
    }

    /** Every answer to the app's own requests hands out fresh nonces. */
    private Response withNonces(Response response) throws IOException {
        StringBuilder nonces = new StringBuilder();
        byte[] nonce = new byte[8];
        for (int i = 0; i < 3; i++) {
            random.nextBytes(nonce);
            nonces.append(i > 0 ? ";" : "").append(hex(nonce));
        }
        String cookies = response.getHeader("Set-Cookie");
        response.addHeader("Set-Cookie", (cookies != null ? cookies + "\n" : "") + "nonces=" + URLEncoder.encode(nonces.toString(), "UTF-8"));
        return response;
    }

    /** The child elements of the content's info.xml, by tag. */
    private Map<String, String> readInfo() throws Exception {
        Map<String, String> info = new HashMap<>();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(content, "info.xml")).getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                info.put(child.getNodeName(), child.getTextContent().trim());
            }
        }
        return info;
    }

    private static String param(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean inside(File folder, File file) throws IOException {
        return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Response answer(Response.IStatus status, String type, byte[] body) {
        return new Answer(status, type, body);
    }

    /** NanoHTTPD keeps one value per header name: a value of several lines goes out as one header each (Set-Cookie). */
    private static class Answer extends Response {
        Answer(Response.IStatus status, String type, byte[] body) {
            super(status, type, new ByteArrayInputStream(body), body.length);
        }

        @Override
        protected void printHeader(PrintWriter out, String key, String value) {
            for (String line : value.split("\n")) {
                super.printHeader(out, key, line);
            }
        }
    }

    private static Response xml(String body) {
        return answer(Response.Status.OK, "application/xml", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Response text(String body) {
        return answer(Response.Status.OK, MIME_PLAINTEXT, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Response notFound() {
        return answer(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found".getBytes(StandardCharsets.UTF_8));
    }
}
