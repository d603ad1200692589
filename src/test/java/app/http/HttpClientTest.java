/*
 * Runs HttpClient against a local echo server and the Backend rule's hosts. It checks the text
 * each request returns, the stored status code and what the server received.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import support.Backend;

public class HttpClientTest {

    @Rule
    public Backend backend = new Backend();
    private HttpServer plain;
    private String plainUrl;
    private String received;

    /** A plain HTTP server that answers with what it received. */
    @Before
    public void startPlainServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
        plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received = body;
            // The echo joins method, query, X-Test header and body with spaces, then adds a
            // newline and end; for example a GET with query a=1, header h and no body gives "GET
            // a=1 h \nend".
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " " + body + "\nend").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        plain.start();
        plainUrl = "http://localhost:" + plain.getAddress().getPort() + "/echo";
    }

    @After
    public void stopPlainServer() {
        plain.stop(0);
    }

    @Test
    public void plainGetAndPost() {
        HttpClient client = new HttpClient();
        HashMap<String, String> headers = new HashMap<>(Collections.singletonMap("X-Test", "h"));
        // The second argument is appended to the URL as is, so it carries its own question mark.
        assertEquals("GET a=1 h \nend", client.sendGet(plainUrl, "?a=1", headers));
        assertEquals(200, client.getStatusCode());
        // A POST sends no query, so the echo shows null, and the final end line shows that line
        // breaks in the answer survive.
        assertEquals("POST null h x=2\nend", client.sendPost(plainUrl, "x=2", headers));
        client.sendPost(plainUrl, "{\"city\":\"Zürich\"}", headers);
        // The non-ASCII body must arrive byte for byte, so the client has to send it as UTF-8.
        assertEquals("{\"city\":\"Zürich\"}", received);
    }

    @Test
    public void tlsGetAndPost() {
        HttpClient client = new HttpClient();
        assertTrue(client.sendGet("https://backend.example/terms", "", null).contains("Terms and Conditions"));
        HashMap<String, String> headers = new HashMap<>(Collections.singletonMap("Content-Type", "application/json"));
        String answer = client.sendPost("https://rewards.example/api/rewardspaytm", "{\"contactnumber\":\"9876543210\",\"deviceid\":\"d1\"}", headers);
        assertTrue(answer, answer.contains("Created Index!"));
        // The Backend rule's server records the posted number under its device id.
        assertEquals("9876543210", backend.server.paytmNumbers.get("d1"));
    }

    @Test
    public void errorStatusGivesEmptyResultAndKeepsTheCode() {
        HttpClient client = new HttpClient();
        assertEquals("", client.sendGet("https://backend.example/missing", "", null));
        assertEquals(404, client.getStatusCode());
        // A failed connection still returns an empty string and leaves the previous request's
        // status code, 404, in place.
        assertEquals("", client.sendPost("http://localhost:1/none", "", null));
        assertEquals(404, client.getStatusCode());
    }
}
