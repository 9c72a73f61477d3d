package gateway;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.OneTimePassword;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the EzToken gateway server: a small HTTP server on 127.0.0.1 serving what the app
 * calls. It issues activation codes and activates the tokens they name (actmp), registers push
 * tokens (regPushAppDevOpen), hands out the transactions it was asked to push to a token that
 * proves itself with its one-time password (secpulldetail), checks the OCRA signature of an
 * approval (secapproval) and binds biometric hashes to tokens (secsavetkbinddata). Every answer is
 * computed from the request and what the gateway has recorded.
 */
public class StandInGateway {

    /** A token the gateway activated. */
    public static final class Token {
        public final String serial;
        public final byte[] seed;
        public final String uid;
        public final String gid;
        public volatile String bioHash;

        Token(String serial, byte[] seed, String uid, String gid) {
            this.serial = serial;
            this.seed = seed;
            this.uid = uid;
            this.gid = gid;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> activationCodes = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> transactions = new ConcurrentHashMap<>();
    /** Push registrations: app push id to device token. */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    /** Decided transactions: reference to action, 1 approve and 2 reject. */
    public final Map<String, Integer> decisions = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Starts serving on a free port of 127.0.0.1. */
    public synchronized StandInGateway start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Token token(String serial) {
        return tokens.get(serial);
    }

    public List<Token> tokensOf(String uid, String gid) {
        List<Token> found = new ArrayList<>();
        for (Token token : tokens.values()) {
            if (token.uid.equalsIgnoreCase(uid) && token.gid.equals(gid)) {
                found.add(token);
            }
        }
        return found;
    }

    /**
     * Issues an activation code for the user and returns the QR code text that carries it:
     * Base64 of {tac, uid, gid, gnm, gatewayUrl, accessControlType, numOfTokens}.
     */
    public String issueActivation(String uid, String gid, String serviceName, int numberOfTokens, int accessControlType) {
        try {
            String tac = Long.toString(Math.abs(random.nextLong()), 36);
            JSONObject qr = new JSONObject().put("tac", tac).put("uid", uid).put("gid", gid).put("gnm", serviceName)
                    .put("gatewayUrl", url()).put("accessControlType", String.valueOf(accessControlType))
                    .put("numOfTokens", String.valueOf(numberOfTokens));
            activationCodes.put(tac, qr);
            return Base64.encodeToString(qr.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records a transaction for the user's tokens and returns the push message that announces it:
     * {uid, gid, ref, snos}. Each map of details is one transaction of label/value rows.
     */
    @SafeVarargs
    public final String pushTransaction(String uid, String gid, int authType, int requestType, Map<String, String>... details) {
        try {
            String ref = UUID.randomUUID().toString();
            JSONArray rows = new JSONArray();
            for (Map<String, String> transaction : details) {
                rows.put(new JSONObject(transaction));
            }
            transactions.put(ref, new JSONObject().put("uid", uid).put("gid", gid).put("ref", ref)
                    .put("authType", authType).put("reqType", requestType).put("details", rows));
            JSONArray serials = new JSONArray();
            for (Token token : tokensOf(uid, gid)) {
                serials.put(token.serial);
            }
            return new JSONObject().put("uid", uid).put("gid", gid).put("ref", ref).put("snos", serials).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            if (path.endsWith("/softtk/m/actmp")) {
                reply = activate(body);
            } else if (path.endsWith("/push/amazon/regPushAppDevOpen")) {
                reply = register(new JSONObject(body));
            } else if (path.endsWith("/auth/tx/secpulldetail")) {
                reply = pull(new JSONObject(body));
            } else if (path.endsWith("/auth/tx/secapproval")) {
                reply = approve(new JSONObject(body));
            } else if (path.endsWith("/softtk/m/secsavetkbinddata")) {
                reply = bind(body);
            } else {
                send(exchange, 404, "{}");
                return;
            }
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            send(exchange, 400, "{\"rc\":-9,\"returnCode\":-9,\"code\":\"ERR_BAD_REQUEST\",\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
            return;
        }
        send(exchange, 200, reply);
    }

    /** actmp: the "enc{…}" request names an issued activation code; each code is used once. */
    private String activate(String body) throws JSONException {
        if (!body.startsWith("enc{") || !body.endsWith("}")) {
            return error("rc", -1, "malformed request");
        }
        JSONObject request = new JSONObject(new String(Base64.decode(body.substring(4, body.length() - 1), Base64.NO_WRAP), StandardCharsets.UTF_8));
        JSONObject issued = activationCodes.get(request.optString("tac"));
        if (issued == null || request.optString("pushId").isEmpty()
                || !issued.getString("uid").equals(request.optString("uid"))
                || !issued.getString("gid").equals(request.optString("gid"))) {
            return error("rc", -3, "unknown activation code");
        }
        activationCodes.remove(request.getString("tac"));
        JSONArray activated = new JSONArray();
        for (int i = 0; i < issued.getInt("numOfTokens"); i++) {
            StringBuilder serial = new StringBuilder();
            for (int d = 0; d < 16; d++) {
                serial.append(random.nextInt(10));
            }
            byte[] seed = new byte[20];
            random.nextBytes(seed);
            Token token = new Token(serial.toString(), seed, issued.getString("uid"), issued.getString("gid"));
            tokens.put(token.serial, token);
            activated.put(new JSONObject().put("sn", token.serial).put("seed", Base64.encodeToString(seed, Base64.NO_WRAP)));
        }
        return new JSONObject().put("rc", 0).put("uid", issued.get("uid")).put("gid", issued.get("gid"))
                .put("gnm", issued.get("gnm")).put("gatewayUrl", issued.get("gatewayUrl")).put("accessControlType", issued.getInt("accessControlType"))
                .put("tokens", activated).toString();
    }

    private String register(JSONObject request) throws JSONException {
        String pushId = request.optString("appPushId");
        String deviceToken = request.optString("deviceToken");
        if (pushId.isEmpty() || deviceToken.isEmpty() || !"Android".equals(request.optString("deviceType"))) {
            return new JSONObject().put("code", "ERR_INVALID_REQUEST").toString();
        }
        registrations.put(pushId, deviceToken);
        return new JSONObject().put("code", "SUCCESS_OK").toString();
    }

    /** secpulldetail: the transaction, for one of its user's tokens with a current code. */
    private String pull(JSONObject request) throws JSONException, GeneralSecurityException {
        Token token = tokens.get(request.optString("sn"));
        JSONObject transaction = transactions.get(request.optString("ref"));
        if (token == null || transaction == null || !token.uid.equalsIgnoreCase(transaction.getString("uid"))
                || !token.gid.equals(transaction.getString("gid"))) {
            return error("rc", -2, "unknown transaction");
        }
        if (!currentCode(token, request.optString("otp"))) {
            return error("rc", -4, "wrong code");
        }
        return transaction.toString();
    }

    private boolean currentCode(Token token, String otp) throws GeneralSecurityException {
        long now = System.currentTimeMillis();
        for (long step = -1; step <= 1; step++) {
            if (OneTimePassword.totp(token.seed, now + step * 30000L, 6, 30, "HmacSHA1").equals(otp)) {
                return true;
            }
        }
        return false;
    }

    /** secapproval: rc 0 when the signature is the token's over the transaction, else negative. */
    private String approve(JSONObject request) throws JSONException, GeneralSecurityException {
        Token token = tokens.get(request.optString("sn"));
        JSONObject transaction = transactions.get(request.optString("ref"));
        if (token == null || transaction == null || !token.uid.equalsIgnoreCase(transaction.getString("uid"))) {
            return error("rc", -2, "unknown transaction");
        }
        int action = request.getInt("action");
        String challenge;
        try {
            challenge = EzTokenSDK.transactionChallenge(transaction.getString("ref") + "|" + action,
                    EzTokenSDK.getTransactionDetails(transaction.toString(), false), request.optString("bioHash", null));
        } catch (Exception e) {
            return error("rc", -1, "malformed transaction");
        }
        String expected = OneTimePassword.ocra(OneTimePassword.TRANSACTION_SUITE, token.seed, challenge);
        if (!expected.equals(request.optString("signature"))) {
            return error("rc", -5, "bad signature");
        }
        decisions.put(transaction.getString("ref"), action);
        transactions.remove(transaction.getString("ref"));
        return new JSONObject().put("rc", 0).toString();
    }

    /**
     * secsavetkbinddata: the payload (raw or as form field data) is Base64 of
     * {app, pushId, snos, status, hash}; FV binds the hash to the tokens, N unbinds it.
     */
    private String bind(String body) throws JSONException {
        String payload = body.startsWith("data=") ? urlDecode(body.substring(5)) : body;
        JSONObject request = new JSONObject(new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8));
        String status = request.optString("status");
        JSONArray serials = request.optJSONArray("snos");
        if (serials == null || serials.length() == 0 || !(status.equals("FV") || status.equals("N"))
                || (status.equals("FV") && request.optString("hash").isEmpty())) {
            return error("returnCode", -1, "malformed binding");
        }
        for (int i = 0; i < serials.length(); i++) {
            if (!tokens.containsKey(serials.getString(i))) {
                return error("returnCode", -2, "unknown token");
            }
        }
        for (int i = 0; i < serials.length(); i++) {
            tokens.get(serials.getString(i)).bioHash = status.equals("FV") ? request.getString("hash") : null;
        }
        return new JSONObject().put("returnCode", 0).toString();
    }

    private static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String codeName, int code, String message) throws JSONException {
        return new JSONObject().put(codeName, code).put("msg", message).toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
