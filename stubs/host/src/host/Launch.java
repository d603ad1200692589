package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Phone;

/**
 * Robolectric, standing for the phone, creates the manifest's Application (MainApplication) and
 * starts its launcher activity; this prints the screen that the splash routes to.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = open(launcher);
        System.out.println("Started " + context.getClass().getName() + ", then " + splash.getClass().getName());
        Activity screen = open(Phone.nextStarted(splash));
        System.out.println("The splash routes to " + screen.getClass().getName() + " (" + screen.getTitle() + ")");
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
