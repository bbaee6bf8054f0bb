/*
 * Stand-in for the galnofen backend: the API servers the galnofen SDK posts its calls to, their SSE
 * stream, the pages of the web takeovers and the files of the download manager. A small working
 * replacement on loopback (JDK's com.sun.net.httpserver): one POST per call, the reply's results[]
 * routed by method, the request params echoed in each result, the answers computed from what was sent
 * and from the data files beside this class (envars.json, apps.json, pages/). Ad rewards, receipts and
 * sign-in are only checked for shape.
 */
package galnofen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private static final String API_PATH = "/v10/";
    private static final String AUTH_PREFIX = "GALNOFEN ";
    private static final long SSE_PING_SECONDS = 15;
    private static final Map<String, String> PAGES = Map.of(
            "getFeatured", "featured.html",
            "getUserFeedbackPage", "feedback.html",
            "getPrivacyPolicyPage", "privacy.html");

    private final String appId;
    private volatile String appSecret;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    private JSONObject envars;
    private JSONObject envarsFp;
    private final JSONObject apps;
    private final Set<String> installs = new LinkedHashSet<String>();
    private String lastInstallId = "";
    private final Map<String, List<JSONObject>> events = new HashMap<String, List<JSONObject>>();
    private final Set<String> eventKeys = new HashSet<String>();
    private final Map<String, JSONObject> referrers = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> transactions = new HashMap<String, JSONObject>();
    private final Set<String> redeemed = new HashSet<String>();
    private final Mailbox mailbox = new Mailbox();
    private final Map<String, LinkedBlockingDeque<String>> sseQueues = new HashMap<String, LinkedBlockingDeque<String>>();
    private final Map<String, Object> sseStreams = new HashMap<String, Object>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    /** A server that accepts the calls signed with this app id and app secret. */
    public BackendServer(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
        try {
            setEnvars(new JSONObject(readResource("envars.json")));
            apps = new JSONObject(readResource("apps.json"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts on a free port of the loopback address. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "galnofen-backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The URL the SDK calls (its api.debugUrl), e.g. http://127.0.0.1:PORT/v10/. */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + API_PATH;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public synchronized JSONObject getEnvars() {
        return Mailbox.copy(envars);
    }

    /** Replaces the envars; their fingerprint changes with them, so every client gets them on its next getEnvars. */
    public synchronized void setEnvars(JSONObject envars) {
        this.envars = Mailbox.copy(envars);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(this.envars.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            envarsFp = new JSONObject().put("v", hex.toString());
        } catch (NoSuchAlgorithmException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized Set<String> getInstallIds() {
        return new HashSet<String>(installs);
    }

    /** The app events an install reported, each once, in the order they arrived. */
    public synchronized List<JSONObject> getEvents(String installId) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject event : events.getOrDefault(installId, new ArrayList<JSONObject>())) {
            found.add(Mailbox.copy(event));
        }
        return found;
    }

    /** The install referrer an install sent, or null. */
    public synchronized JSONObject getReferrer(String installId) {
        JSONObject referrer = referrers.get(installId);
        return referrer == null ? null : Mailbox.copy(referrer);
    }

    /** Every stored message, in order, with its server id. */
    public synchronized List<JSONObject> getMessages() {
        return mailbox.getMail(false);
    }

    /** Every stored acknowledgment, in order, with its server id. */
    public synchronized List<JSONObject> getAcknowledgments() {
        return mailbox.getMail(true);
    }

    /** Subscribes an install to a channel (creating it), as the service's administration would. */
    public synchronized void subscribe(String installId, String channelId) {
        mailbox.subscribe(installId, channelId);
    }

    /** Stores a message from the server to an install; the install gets it on its next sync. */
    public synchronized JSONObject sendToInstall(String installId, String type, JSONObject body) throws JSONException {
        return send(new JSONObject().put("ty", "i").put("installId", installId), type, body);
    }

    /** Stores a message from the server to a channel; its subscribers get it on their next sync. */
    public synchronized JSONObject sendToChannel(String channelId, String type, JSONObject body) throws JSONException {
        return send(new JSONObject().put("ty", "c").put("channelId", channelId), type, body);
    }

    private JSONObject send(JSONObject tgt, String type, JSONObject body) throws JSONException {
        JSONObject message = new JSONObject()
                .put("ty", type)
                .put("src", new JSONObject().put("ty", "s").put("systemId", "server"))
                .put("tgt", tgt)
                .put("body", Mailbox.copy(body));
        return Mailbox.copy(mailbox.post(message));
    }

    /** Pushes one result into an install's SSE stream (sent at once, or when the stream connects). */
    public void pushResult(String installId, String method, JSONObject params) throws JSONException {
        JSONObject result = new JSONObject().put("id", UUID.randomUUID().toString()).put("method", method).put("params", params);
        sseQueue(installId).offer(new JSONObject().put("results", new JSONArray().put(result)).toString());
    }

    /** Serves a file for downloads; returns its URL. */
    public synchronized String putFile(String name, byte[] content) {
        files.put(name, content.clone());
        return getBaseUrl() + "files/" + name;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                handleCall(exchange);
            } else if (path.contains("/pages/")) {
                String page = readResource("pages/" + path.substring(path.lastIndexOf('/') + 1));
                respond(exchange, page == null ? 404 : 200, "text/html; charset=utf-8",
                        page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("/files/")) {
                serveFile(exchange, path.substring(path.indexOf("/files/") + "/files/".length()));
            } else {
                serveStream(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private void handleCall(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String method = request.optString("method");
        JSONObject params = request.optJSONObject("params") == null ? new JSONObject() : request.getJSONObject("params");
        params.remove("retry");
        JSONObject header = request.optJSONObject("header") == null ? new JSONObject() : request.getJSONObject("header");
        String installId = header.optJSONObject("user") == null ? "" : header.getJSONObject("user").optString("installId");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");

        JSONObject result = new JSONObject().put("id", request.optString("id")).put("method", method).put("params", params);
        JSONArray results = new JSONArray().put(result);
        JSONObject session = request.optJSONObject("session");
        JSONObject reply = new JSONObject()
                .put("id", request.optString("id"))
                .put("method", method)
                .put("session", session != null ? session : new JSONObject().put("sid", UUID.randomUUID().toString()))
                .put("results", results);
        synchronized (this) {
            installs.add(installId);
            lastInstallId = installId;
            JSONObject error;
            if (!isAuthorized(auth != null ? auth : request.optString("auth", null))) {
                error = error("UNAUTHORIZED_ACCESS", "BAD_CREDENTIALS");
            } else {
                error = answer(method, installId, header, params, results);
            }
            if (error != null) {
                result.put("error", error);
            }
            respond(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The credential is GALNOFEN base64(appId$appSecret$packageName), URL-safe or standard, padded or not. */
    private boolean isAuthorized(String auth) {
        if (auth == null || !auth.startsWith(AUTH_PREFIX)) {
            return false;
        }
        try {
            String encoded = auth.substring(AUTH_PREFIX.length()).trim().replace('+', '-').replace('/', '_');
            String[] parts = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8).split("\\$", 3);
            return parts.length == 3 && parts[0].equals(appId) && parts[1].equals(appSecret);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static JSONObject error(String type, String subType) throws JSONException {
        return new JSONObject().put("type", type).put("subType", subType).put("shouldRetry", false).put("extraInfo", new JSONArray());
    }

    /** Computes the answer of one call into its echoed params; returns the call's error, or null. */
    private JSONObject answer(String method, String installId, JSONObject header, JSONObject params, JSONArray results) throws JSONException {
        switch (method) {
            case "getEnvars":
                JSONObject clientFp = header.optJSONObject("envarsFp");
                if (clientFp == null || !envarsFp.optString("v").equals(clientFp.optString("v"))) {
                    JSONObject fp = new JSONObject().put("new", envarsFp);
                    if (clientFp != null) {
                        fp.put("old", clientFp);
                    }
                    params.put("envars", Mailbox.copy(envars)).put("envarsFp", fp);
                }
                results.put(new JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("method", "configSseApiConnector")
                        .put("params", new JSONObject().put("channels", sseChannels(installId))));
                return null;
            case "configSseApiConnector":
                params.put("channels", sseChannels(installId));
                return null;
            case "reportEvents":
                storeEvents(installId, params.optJSONArray("events"));
                return null;
            case "setInstallReferrer":
                referrers.put(installId, Mailbox.copy(params));
                params.put("stored", true);
                return null;
            case "findApp":
                JSONObject app = apps.optJSONObject(params.optString("appId"));
                if (app == null) {
                    return error("APP_ERROR", "NOT_FOUND");
                }
                params.put("app", Mailbox.copy(app));
                return null;
            case "iapBeginTx":
                return beginTransaction(installId, params);
            case "iapEndTx":
                return endTransaction(params);
            case "iapAckEndTx":
                JSONObject tx = transactions.get(params.optString("txId"));
                if (tx != null) {
                    tx.put("state", "closed");
                }
                return null;
            case "iapReportRestore":
                JSONArray restored = validReceipts(params.optJSONArray("restoreResponses"));
                for (int i = 0; i < restored.length(); i++) {
                    JSONObject grant = grantPackage(installId, restored.getJSONObject(i).optString("appSku"));
                    if (grant != null) {
                        pushResult(installId, "readMessages", new JSONObject().put("messages", new JSONArray().put(Mailbox.copy(grant))));
                    }
                }
                params.put("restoreResponses", restored);
                return null;
            case "iapReportRedeem":
                return redeem(installId, params);
            case "genAppCredits":
                return credit(installId, params);
            case "ekhoFindChannel":
                JSONObject channel = mailbox.findChannel(params.optString("channelId"));
                if (channel == null) {
                    return error("EKHO_ERROR", "TARGETID_NOTFOUND");
                }
                params.put("channel", channel);
                return null;
            case "ekhoFindChannels":
                params.put("channels", mailbox.findChannels(installId));
                return null;
            case "ekhoSubscribeChannel":
                mailbox.subscribe(installId, params.optString("channelId"));
                return null;
            case "ekhoUnsubscribeChannel":
                mailbox.unsubscribe(installId, params.optString("channelId"));
                return null;
            case "ekhoSendMessage":
                params.put("message", Mailbox.copy(mailbox.post(Mailbox.copy(params.getJSONObject("message")))));
                return null;
            case "ekhoSendAcknowledgment":
                params.put("acknowledgment", Mailbox.copy(mailbox.acknowledge(Mailbox.copy(params.getJSONObject("acknowledgment")))));
                return null;
            case "ekhoSyncMessages":
                mailbox.sync(installId, params);
                return null;
            default:
                if (PAGES.containsKey(method)) {
                    params.put("url", getBaseUrl() + "pages/" + PAGES.get(method)).put("viewType", "webview").put("enableHmi", true);
                }
                return null;
        }
    }

    private JSONObject sseChannels(String installId) throws JSONException {
        return new JSONObject().put("config", new JSONObject().put("enabled", true).put("listenUrl", getBaseUrl() + "sse/" + installId));
    }

    /** Each event (install, id, session, name) is kept once, so a batch sent again is not counted twice. */
    private void storeEvents(String installId, JSONArray batch) throws JSONException {
        if (batch == null) {
            return;
        }
        List<JSONObject> stored = events.computeIfAbsent(installId, id -> new ArrayList<JSONObject>());
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.getJSONObject(i);
            String key = installId + "\n" + event.optString("id") + "\n" + event.optString("sid") + "\n" + event.optString("ev");
            if (eventKeys.add(key)) {
                stored.add(Mailbox.copy(event));
            }
        }
    }

    private JSONObject beginTransaction(String installId, JSONObject params) throws JSONException {
        String appSku = params.optString("appSku");
        if (path(envars, "virtualstore", "packages", appSku) == null) {
            return error("VS_ERROR", "PACKAGE_NOT_FOUND");
        }
        JSONObject skus = path(envars, params.optString("plugin"), "skus");
        String appStoreSku = skus != null ? skus.optString(appSku, appSku) : appSku;
        String txId = UUID.randomUUID().toString();
        transactions.put(txId, new JSONObject()
                .put("txId", txId)
                .put("installId", installId)
                .put("appSku", appSku)
                .put("appStoreSku", appStoreSku)
                .put("state", "begun"));
        params.put("txId", txId).put("appStoreSku", appStoreSku);
        return null;
    }

    /**
     * A completed purchase is verified when its receipt is Google's purchase JSON for the transaction's
     * product with the transaction id as developer payload; the first verification grants the package.
     */
    private JSONObject endTransaction(JSONObject params) throws JSONException {
        String txId = params.optString("txId");
        JSONObject tx = transactions.get(txId);
        if (tx == null) {
            return error("VS_ERROR", "PURCHASE_FAILED");
        }
        if (!"COMPLETED".equals(params.optString("purchaseStatus"))) {
            tx.put("state", params.optString("purchaseStatus", "FAILED").toLowerCase());
            return null;
        }
        JSONObject receipt = receipt(params.optJSONObject("purchaseResponse"));
        if (receipt == null || !receipt.optString("productId").equals(tx.getString("appStoreSku"))
                || !receipt.optString("developerPayload").equals(txId)) {
            return error("VS_ERROR", "BAD_RECEIPT");
        }
        params.put("orderId", receipt.optString("orderId", txId));
        if ("begun".equals(tx.getString("state"))) {
            tx.put("state", "verified");
            grantPackage(tx.getString("installId"), tx.getString("appSku"));
        }
        return null;
    }

    /** The promo-code purchases with a well-formed receipt for a known package, each granting it once. */
    private JSONObject redeem(String installId, JSONObject params) throws JSONException {
        JSONArray valid = validReceipts(params.optJSONArray("redeemResponses"));
        for (int i = 0; i < valid.length(); i++) {
            JSONObject item = valid.getJSONObject(i);
            if (redeemed.add(receipt(item.optJSONObject("purchaseResponse")).toString())) {
                grantPackage(installId, item.optString("packageId"));
            }
        }
        params.put("redeemResponses", valid);
        return null;
    }

    /** An ad reward grants its item: the offer's itemId, else the envars default of the plugin's feature. */
    private JSONObject credit(String installId, JSONObject params) throws JSONException {
        JSONObject meta = params.optJSONObject("meta");
        String productId = meta != null && meta.has("itemId") ? meta.getString("itemId") : null;
        JSONObject reward = path(envars, params.optString("plugin"), "rewards", params.optString("feature"));
        if (productId == null && reward != null) {
            productId = reward.optString("defaultProductId", null);
        }
        if (productId != null) {
            mailbox.grant(installId, new JSONArray().put(new JSONObject().put("productId", productId).put("qty", params.optInt("qty", 1))));
        }
        return null;
    }

    private JSONObject grantPackage(String installId, String appSku) throws JSONException {
        JSONObject pkg = path(envars, "virtualstore", "packages", appSku);
        if (pkg == null) {
            return null;
        }
        JSONArray products = new JSONArray();
        JSONObject bundle = pkg.optJSONObject("bundle");
        if (bundle != null) {
            for (Iterator<String> ids = bundle.keys(); ids.hasNext(); ) {
                String productId = ids.next();
                products.put(new JSONObject().put("productId", productId).put("qty", bundle.getJSONObject(productId).optInt("qty")));
            }
        } else {
            products.put(new JSONObject().put("productId", pkg.optString("productId")).put("qty", pkg.optInt("qty")));
        }
        return mailbox.grant(installId, products);
    }

    /** The items whose receipt is purchase JSON for the item's store SKU. */
    private JSONArray validReceipts(JSONArray items) throws JSONException {
        JSONArray valid = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject receipt = item == null ? null : receipt(item.optJSONObject("purchaseResponse"));
            if (receipt != null && receipt.optString("productId").equals(item.optString("appStoreSku"))) {
                valid.put(item);
            }
        }
        return valid;
    }

    /** Google's purchase JSON out of {signedData, signature}, or null when it is not there. */
    private static JSONObject receipt(JSONObject purchaseResponse) {
        if (purchaseResponse == null || purchaseResponse.optString("signedData", null) == null) {
            return null;
        }
        try {
            return new JSONObject(purchaseResponse.getString("signedData"));
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject path(JSONObject json, String... keys) {
        for (String key : keys) {
            json = json == null ? null : json.optJSONObject(key);
        }
        return json;
    }

    private synchronized LinkedBlockingDeque<String> sseQueue(String installId) {
        return sseQueues.computeIfAbsent(installId, id -> new LinkedBlockingDeque<String>());
    }

    /**
     * The SSE stream of the install named in the path (.../sse/INSTALL_ID), else of the install that called
     * last; a new stream of an install replaces its old one.
     */
    private void serveStream(HttpExchange exchange, String path) throws IOException {
        if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String installId;
        Object stream = new Object();
        synchronized (this) {
            installId = path.contains("/sse/") ? path.substring(path.indexOf("/sse/") + "/sse/".length()) : lastInstallId;
            sseStreams.put(installId, stream);
        }
        LinkedBlockingDeque<String> queue = sseQueue(installId);
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        writeEvent(out, "retry: 5");
        try {
            while (running) {
                String data = queue.poll(SSE_PING_SECONDS, TimeUnit.SECONDS);
                synchronized (this) {
                    if (sseStreams.get(installId) != stream) {
                        if (data != null) {
                            queue.offerFirst(data);
                        }
                        return;
                    }
                }
                try {
                    writeEvent(out, data == null ? ": ping" : "data: " + data);
                } catch (IOException e) {
                    if (data != null) {
                        queue.offerFirst(data);
                    }
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void writeEvent(OutputStream out, String line) throws IOException {
        out.write((line + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** A stored file, whole or from the offset of a "Range: bytes=N-" request. */
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] content;
        synchronized (this) {
            content = files.get(name);
        }
        if (content == null) {
            respond(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String contentType = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=") || !range.endsWith("-")) {
            respond(exchange, 200, contentType != null ? contentType : "application/octet-stream", content);
            return;
        }
        int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
        if (from >= content.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            respond(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
        byte[] part = new byte[content.length - from];
        System.arraycopy(content, from, part, 0, part.length);
        exchange.getResponseHeaders().set("Content-Type", contentType != null ? contentType : "application/octet-stream");
        exchange.sendResponseHeaders(206, part.length);
        exchange.getResponseBody().write(part);
    }

    private static String readResource(String name) {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
