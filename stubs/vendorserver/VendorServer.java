/*
 * Stand-in for the vendor's REST server, which can't be had here: a small working replacement that
 * tests and the example start in-process on a free loopback port (or `main` starts by hand). It
 * keeps accounts, session keys and a ledger of payments and refunds, checks each request's "sig",
 * and answers every reply as {"error": code, "message": text, "data": ...}.
 */
package vendorserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class VendorServer {
    /** The key both sides sign with; the library's Consts.PRIVAT_KEY. */
    public static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";
    public static final int SESSION_EXPIRED = 401;
    public static final int REFUSED = 2;

    /** One server method: the account that called it, its parameters; gives the reply's data. */
    public interface Method {
        Object handle(Account account, Map<String, String> params) throws Refusal;
    }

    /** A refused request: its code and message go back to the caller. */
    public static class Refusal extends Exception {
        final int code;

        public Refusal(String message) {
            this(REFUSED, message);
        }

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A merchant's account: its login, and the company name and INN that its replies carry. */
    public static class Account {
        final String login;
        final String password;
        final String companyName;
        final String inn;
        public final Ledger ledger = new Ledger();

        Account(String login, String password, String companyName, String inn) {
            this.login = login;
            this.password = password;
            this.companyName = companyName;
            this.inn = inn;
        }
    }

    /** Each request served, as its method and the code answered, such as "auth/login 0". */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Each request's address as it came, its query included. */
    public final List<String> addresses = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer http;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    /** Starts on the given loopback port, 0 for a free one. */
    public VendorServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v1/", this::serveMethod);
        http.createContext("/files/", this::serveFile);
        register("payment/listEx", (account, params) -> account.ledger.list(params));
        DatecsMethods.register(this);
        IngenicoMethods.register(this);
        DspreadMethods.register(this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        VendorServer server = new VendorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i + 3 < args.length; i += 4) {
            server.addAccount(args[i], args[i + 1], args[i + 2], args[i + 3]);
        }
        System.out.println("Server stand-in at " + server.getAddress());
    }

    /** The address the library's server-address setting takes, such as http://127.0.0.1:1234. */
    public String getAddress() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Account addAccount(String login, String password, String companyName, String inn) {
        Account account = new Account(login, password, companyName, inn);
        accounts.put(login, account);
        return account;
    }

    public void register(String name, Method method) {
        methods.put(name, method);
    }

    /** Serves bytes at /files/name; gives the address they are fetched from. */
    public String putFile(String name, byte[] content) {
        files.put(name, content);
        return getAddress() + "/files/" + name;
    }

    public String newKey(int bytes) {
        byte[] key = new byte[bytes];
        random.nextBytes(key);
        return String.format("%0" + bytes * 2 + "X", new BigInteger(1, key));
    }

    /** The reader's data, a JSON object of EMV tags and names to their values. */
    @SuppressWarnings("unchecked")
    static Map<String, String> dol(Map<String, String> params) {
        return new Gson().fromJson(params.get("dol"), Map.class);
    }

    /** An EMV amount (9F02, twelve digits of minor units) as the ledger takes it. */
    static String minorUnits(String amount) {
        return new BigDecimal(amount).movePointLeft(2).toPlainString();
    }

    /** The key check value: the first three bytes of zeros 3DES-encrypted under the key. */
    static String kcv(String key) {
        return HexFormat.of().withUpperCase().formatHex(des3(key, new byte[8], Cipher.ENCRYPT_MODE)).substring(0, 6);
    }

    /** 3DES (ECB, no padding) under a double-length key given in hex. */
    static byte[] des3(String key, byte[] data, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(HexFormat.of().parseHex(key + key.substring(0, 16)), "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** md5 of the key=value pairs in key order, "sig" left out, followed by the private key. */
    static String sign(Map<String, String> params) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            if (!key.equals("sig")) {
                text.append(key).append('=').append(params.get(key));
            }
        }
        return md5(text + PRIVATE_KEY);
    }

    private void serveMethod(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/v1/".length());
        addresses.add(exchange.getRequestURI().toString());
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            Map<String, String> params = readParams(exchange);
            reply.put("data", call(name, params));
            reply.put("error", 0);
            reply.put("message", "");
        } catch (Refusal refusal) {
            reply.put("error", refusal.code);
            reply.put("message", refusal.getMessage());
        }
        log.add(name + " " + reply.get("error"));
        send(exchange, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private Object call(String name, Map<String, String> params) throws Refusal {
        Method method = methods.get(name);
        if (method == null && !name.equals("auth/login")) {
            throw new Refusal(404, "Неизвестный метод " + name);
        }
        if (!sign(params).equals(params.get("sig"))) {
            throw new Refusal(3, "Неверная подпись запроса");
        }
        if (name.equals("auth/login")) {
            Account account = accounts.get(String.valueOf(params.get("login")));
            if (account == null || !account.password.equals(params.get("password"))) {
                throw new Refusal(REFUSED, "Неверный логин или пароль");
            }
            String sessionKey = newKey(16);
            sessions.put(sessionKey, account);
            Map<String, String> authorization = new HashMap<>();
            authorization.put("session_key", sessionKey);
            return authorization;
        }
        Account account = params.get("session_key") == null ? null : sessions.get(params.get("session_key"));
        if (account == null) {
            throw new Refusal(SESSION_EXPIRED, "Сессия завершена");
        }
        synchronized (account) {
            return method.handle(account, params);
        }
    }

    /** GET takes the query, POST a flat JSON object; each value as its text. */
    private Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (exchange.getRequestMethod().equals("GET")) {
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonNull()) {
                    params.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return params;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] content = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (content == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, content);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
