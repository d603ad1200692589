package support;

import org.junit.rules.ExternalResource;

import backend.BackendServer;

/**
 * Starts the backend replacement (stubs/backend) on 127.0.0.1:443 for each test; the hosts file
 * and trust store given to the JVM send the code's own URLs there.
 */
public class Backend extends ExternalResource {

    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = new BackendServer(443);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
