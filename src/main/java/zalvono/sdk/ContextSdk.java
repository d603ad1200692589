/*
 * Gives the SDK one entry point to its stored values and to event logging: the app id from
 * manifest meta-data, the device id from Api, the referrer and installer stored in the shared
 * preferences under keys from ResKeys strings, and events passed on to EventLogger.
 */
package zalvono.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Map;

import data.analytics.res.ResKeys;
import internal.app.util.AppInfoProvider;
import storage.prefs.PrefsReader;
import zalvono.analytics.handler.EventLogger;

public class ContextSdk {

    private final Context context;

    public ContextSdk(Context context) {
        this.context = context;
    }

    /**
     * The app id of the manifest's meta-data in.zalvono.appid.
     */
    public String getAppId() throws PackageManager.NameNotFoundException {
        // Returns null when the meta-data has no such key; lookup failures are thrown.
        return AppInfoProvider.getApplicationInfo(context).metaData.getString("in.zalvono.appid");
    }

    public String getDeviceId() {
        return Api.getDeviceId(context);
    }

    public static String getReferrer(Context context) {
        // Uses read, so this is null until setReferrer has stored a value, unlike the "" that
        // getString would give.
        return PrefsReader.read(context.getString(ResKeys.referrerPrefKey), context);
    }

    public static void setReferrer(String referrer, Context context) {
        PrefsReader.putString(context.getString(ResKeys.referrerPrefKey), referrer, context);
    }

    public static void setInstaller(String installer, Context context) {
        PrefsReader.putString(context.getString(ResKeys.installerPrefKey), installer, context);
    }

    public static void tagEventObj(String event, Map<String, Object> attributes, Context context) {
        EventLogger.logEvent(event, attributes, context);
    }
}
