/*
 * JUnit rule around a local HTTPS server on port 443. before starts a BackendServer, and after
 * stops whatever is running. answerAll first stops the current server, because only one can hold
 * the port, then binds a server that gives every request the same status and body. It uses
 * BackendServer's TLS setup, so the app's handshake still completes.
 */
package support;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;

import backend.BackendServer;

/**
 * Starts the backend replacement (stubs/backend) on 127.0.0.1:443 for each test; the hosts file
 * and trust store given to the JVM send the code's own URLs there.
 */
public class Backend extends ExternalResource {

    /**
     * Public so tests can read what it recorded: registrations, sentCodes, salts and surveys.
     */
    public BackendServer server;
    /**
     * Set only by answerAll; stop checks it for null.
     */
    private HttpsServer other;

    @Override
    protected void before() throws Throwable {
        server = new BackendServer(443);
        server.start();
    }

    /**
     * Puts in the backend's place a server that answers every request with this status and body;
     * returns the count of requests it gets.
     */
    public AtomicInteger answerAll(final int status, String body) throws Exception {
        stop();
        // Incremented on the server's handler thread and read by the test thread, hence atomic.
        final AtomicInteger requests = new AtomicInteger();
        final byte[] answer = body.getBytes(StandardCharsets.UTF_8);
        other = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        other.setHttpsConfigurator(new HttpsConfigurator(BackendServer.tls()));
        other.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The request body is read fully before the answer, so the client's upload completes.
            exchange.getRequestBody().readAllBytes();
            // The length given here must be the UTF-8 byte count of the body, not its character
            // count.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        other.start();
        return requests;
    }

    @Override
    protected void after() {
        stop();
    }

    /** No server answers any more. */
    public void stop() {
        // Called by answerAll and again by after, so it can run twice in one test.
        server.stop();
        if (other != null) {
            other.stop(0);
        }
    }
}
