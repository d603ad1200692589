package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, which can't be had here: a small HTTPS server
 * (com.sun.net.httpserver) that does the backend's work for the tests and the README's start.
 * Its stores are in memory; each stored item is logged.
 */
public class BackendServer {

    public final Map<String, String> sentCodes = new ConcurrentHashMap<>();
    public final Map<String, String> salts = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();
    public final Map<String, String> surveys = new ConcurrentHashMap<>();
    public final Map<String, String> paymentOptions = new ConcurrentHashMap<>();
    public final Map<String, String> paytmNumbers = new ConcurrentHashMap<>();
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();

    private final int port;
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private ExecutorService executor;

    /** A request the server refuses with this status and answer. */
    private static class Refusal extends Exception {
        final int status;
        final JsonObject answer;

        Refusal(int status, JsonObject answer) {
            this.status = status;
            this.answer = answer;
        }
    }

    private interface Endpoint {
        JsonObject answer(HttpExchange exchange) throws Exception;
    }

    public BackendServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("backend.port", 443);
        new BackendServer(port).start();
        System.out.println("Backend replacement listening on " + port);
    }

    public void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        post("/api/sendOtp", this::sendOtp);
        post("/api/verifyOtp", this::verifyOtp);
        post("/api/register", this::register);
        post("/api/saveSurveyResponse", this::saveSurvey);
        post("/api/paymentOption", this::paymentOption);
        post("/api/rewardspaytm", this::rewardsPaytm);
        post("/api/eventDataV4", this::eventData);
        server.createContext("/terms", this::terms);
        server.createContext("/", exchange -> send(exchange, 404, "text/plain", "Not found"));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** The server side of TLS for the code's own host names, from the key store the build made. */
    public static SSLContext tls() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("backend.storepass").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        // Under Robolectric, Conscrypt comes first; the server then has to use it too.
        SSLContext tls = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private JsonObject sendOtp(HttpExchange exchange) throws Exception {
        if (!System.getProperty("backend.bearer").equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Refusal(401, result("status", "failure", "message", "Unauthorized"));
        }
        JsonObject body = jsonBody(exchange);
        String mobile = text(body, "mobile");
        if (!mobile.matches("[6-9][0-9]{9}")) {
            return result("status", "failure", "message", "Invalid mobile number");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        sentCodes.put(mobile, code);
        System.out.println("backend: SMS to " + mobile + ": your code is " + code);
        return result("status", "success", "message", "OTP sent");
    }

    private JsonObject verifyOtp(HttpExchange exchange) throws Exception {
        JsonObject body = jsonBody(exchange);
        String mobile = text(body, "mobile");
        String deviceId = text(body, "device_id");
        if (deviceId.isEmpty() || !text(body, "otp").equals(sentCodes.get(mobile))) {
            return result("status", "failure", "message", "Invalid OTP");
        }
        sentCodes.remove(mobile);
        byte[] saltBytes = new byte[8];
        random.nextBytes(saltBytes);
        StringBuilder salt = new StringBuilder();
        for (byte b : saltBytes) {
            salt.append(String.format("%02x", b));
        }
        salts.put(deviceId, salt.toString());
        System.out.println("backend: salt issued to device " + deviceId);
        JsonObject answer = result("status", "success", "message", "Verified");
        answer.addProperty("salt_key", salt.toString());
        return answer;
    }

    private JsonObject register(HttpExchange exchange) throws Exception {
        JsonObject fields = new JsonObject();
        for (Map.Entry<String, String> field : pairs(body(exchange)).entrySet()) {
            fields.addProperty(field.getKey(), field.getValue());
        }
        String deviceId = text(fields, "device_id");
        if (deviceId.isEmpty()) {
            throw badRequest();
        }
        if (registrations.putIfAbsent(deviceId, fields) != null) {
            return result("result", "Already Registered");
        }
        System.out.println("backend: registered " + fields);
        return result("result", "Successfully Registered");
    }

    private JsonObject saveSurvey(HttpExchange exchange) throws Exception {
        JsonObject body = jsonBody(exchange);
        String answers = text(body, "survey_response");
        try {
            JsonParser.parseString(answers).getAsJsonArray();
        } catch (RuntimeException e) {
            throw badRequest();
        }
        surveys.put(text(body, "device_id"), answers);
        System.out.println("backend: survey of " + text(body, "device_id") + ": " + answers);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 200);
        answer.addProperty("message", "Survey saved");
        return answer;
    }

    private JsonObject paymentOption(HttpExchange exchange) throws Exception {
        JsonObject body = jsonBody(exchange);
        paymentOptions.put(text(body, "device_id"), text(body, "payment_option"));
        System.out.println("backend: payment option " + body);
        return statusCode200("message", "Payment option saved");
    }

    private JsonObject rewardsPaytm(HttpExchange exchange) throws Exception {
        JsonObject body = jsonBody(exchange);
        paytmNumbers.put(text(body, "deviceid"), text(body, "contactnumber"));
        System.out.println("backend: Paytm number " + body);
        return statusCode200("status", "Created Index!");
    }

    /**
     * deviceId is the Base64 of the reversed device id; data is Base64 of the Base64 text of IV and
     * AES/CBC cipher text, whose key is the SHA-256 of the reversed id and the device's salt.
     */
    private JsonObject eventData(HttpExchange exchange) {
        try {
            Map<String, String> query = pairs(exchange.getRequestURI().getRawQuery());
            String reversedId = new String(Base64.getDecoder().decode(query.get("deviceId")), StandardCharsets.UTF_8);
            String salt = salts.get(new StringBuilder(reversedId).reverse().toString());
            if (salt == null) {
                throw new IllegalStateException("no salt issued to this device");
            }
            byte[] sealed = Base64.getDecoder().decode(new String(Base64.getDecoder().decode(query.get("data")), StandardCharsets.UTF_8));
            byte[] key = MessageDigest.getInstance("SHA-256").digest((reversedId + salt).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(sealed, 16)));
            String event = new String(cipher.doFinal(sealed, 16, sealed.length - 16), StandardCharsets.UTF_8);
            JsonObject stored = JsonParser.parseString(event).getAsJsonObject();
            events.add(stored);
            System.out.println("backend: event " + stored);
            return result("result", "success");
        } catch (Exception e) {
            System.out.println("backend: event refused: " + e);
            return result("result", "failure");
        }
    }

    private void terms(HttpExchange exchange) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Terms and Conditions</h1>"
                + "<p>Panel members share their viewing data for research and receive rewards.</p></body></html>");
    }

    private void post(String path, final Endpoint endpoint) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "text/plain", "Method not allowed");
                    return;
                }
                try {
                    sendJson(exchange, 200, endpoint.answer(exchange));
                } catch (Refusal refusal) {
                    sendJson(exchange, refusal.status, refusal.answer);
                } catch (Exception e) {
                    sendJson(exchange, 400, result("status", "failure", "message", "Bad request"));
                }
            }
        });
    }

    private static Refusal badRequest() {
        return new Refusal(400, result("status", "failure", "message", "Bad request"));
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(body(exchange)).getAsJsonObject();
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    /** name=value pairs split at the first '=', decoded as a form. */
    private static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                String name = pair.substring(0, equals);
                String value = pair.substring(equals + 1);
                pairs.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return pairs;
    }

    private static JsonObject result(String... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    private static JsonObject statusCode200(String name, String value) {
        JsonObject object = result(name, value);
        object.addProperty("statusCode", 200);
        return object;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", answer.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
