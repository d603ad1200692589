/*
 * Helpers over Robolectric's shadows that the screen tests share. waitFor is the core: it idles
 * the main looper in a loop, so callbacks posted by network threads get run. nextStarted and
 * startedClass build on it. snackbarText, offline and freshProcess read or change device and
 * process state directly. freshProcess and uploadRunning reach SDK statics by reflection, so they
 * depend on those class and field names.
 */
package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * What the tests need of the phone that Robolectric stands for.
 */
public final class Phone {

    private Phone() {
    }

    /**
     * Runs the main looper, as the phone does, until the condition holds; fails after 20 s.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline, because the answers come from server threads rather than the
        // looper.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs the callbacks already posted before the condition is tested. The
            // condition is still checked on the pass after the deadline, before the test fails.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The short sleep lets network threads post their results between checks.
            Thread.sleep(20);
        }
    }

    /**
     * The next activity that the given one started, waiting for it.
     */
    public static Intent nextStarted(final Activity activity) throws Exception {
        // A one-element array, so the anonymous callable can hand out the intent it found.
        final Intent[] started = new Intent[1];
        waitFor("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so successive calls yield
                // successive starts and a test can assert them in order.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    public static String startedClass(Activity activity) throws Exception {
        return nextStarted(activity).getComponent().getClassName();
    }

    /**
     * The text of the snackbar the activity shows, or null.
     */
    public static String snackbarText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Searches the whole window for the Material snackbar's text view; gives null if no
        // snackbar has been shown.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    public static void offline(Context context) {
        // With no active network, the app's connectivity check sees the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Robolectric keeps one class loader for all tests: clear the SDK's process-wide state that a
     * new process would not have (an upload left running, the event store of an earlier app).
     */
    public static void freshProcess() throws Exception {
        // The uploader flag is cleared so a new upload can begin, and the store singleton is
        // dropped so it is made again for this test's application.
        setStatic("zalvono.analytics.handler.EventUploader", "running", false);
        setStatic("zalvono.analytics.handler.EventStore", "instance", null);
    }

    public static boolean uploadRunning() throws Exception {
        // Reads the private static flag the same way setStatic writes it.
        Field field = Class.forName("zalvono.analytics.handler.EventUploader").getDeclaredField("running");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    /**
     * Sets a private static field by class and field name; it throws if either cannot be found.
     */
    private static void setStatic(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
