/*
 * Keeps the device id in the shared preferences: startContext creates a random UUID once,
 * getDeviceId reads it as "" until then, and a device counts as registered only when it also has a
 * stored salt key.
 */
package zalvono.sdk;

import android.content.Context;

import java.util.UUID;

import storage.prefs.PrefsReader;

public class Api {

    /**
     * Makes the device id once and keeps it under "sdkDeviceId".
     */
    public static void startContext(Context context) {
        // Only an empty id is replaced, so later calls keep the first UUID.
        if (getDeviceId(context).isEmpty()) {
            PrefsReader.putString("sdkDeviceId", UUID.randomUUID().toString(), context);
        }
    }

    public static String getDeviceId(Context context) {
        return PrefsReader.getString("sdkDeviceId", context);
    }

    /**
     * A device is registered once the backend has issued its salt key.
     */
    public static boolean isDeviceRegistered(Context context) {
        return !getDeviceId(context).isEmpty() && !PrefsReader.getString("SaltKey", context).isEmpty();
    }
}
