package host;

import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The app's start off a phone: the backend replacement (stubs/backend) in a process of its own, then
 * the app under Robolectric, which stands for the phone (Launch).
 */
public class Start {

    public static void main(String[] args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        for (String name : new String[]{"backend.keystore", "backend.storepass", "backend.bearer"}) {
            command.add("-D" + name + "=" + System.getProperty(name));
        }
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("backend.BackendServer");
        Process backend = new ProcessBuilder(command).inheritIO().start();
        Result result;
        try {
            waitForBackend();
            result = JUnitCore.runClasses(Launch.class);
        } finally {
            backend.destroy();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void waitForBackend() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the backend replacement did not start");
    }
}
