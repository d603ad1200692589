/*
 * Gathers device, network, locale and app details into an AppInfo, then copies them into a JSON
 * object and returns its text. The values come from the display metrics, the default locale and
 * time zone, the telephony and connectivity services, the Build fields and the stored device id,
 * so the header reflects the moment of the call. Each call with the session flag makes a fresh
 * random id, so a caller that wants one session per run must keep the first header rather than
 * build a new one.
 */
package zalvono.analytics.handler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import zalvono.sdk.Api;

/**
 * Header of every event: the device and app attributes of AppInfo, as JSON text.
 */
public class HeaderBuilder {

    /**
     * withSession adds a new session id.
     */
    public static String build(Context context, boolean withSession) throws JSONException {
        AppInfo info = new AppInfo();
        if (withSession) {
            info.setSessionId(UUID.randomUUID().toString());
        }
        info.setAppVersion(getAppVersion(context));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width, then height, in pixels for the current orientation; for example 1080 by 2340
        // gives "1080x2340".
        info.setResolution(metrics.widthPixels + "x" + metrics.heightPixels);
        info.setLanguage(Locale.getDefault().getLanguage());
        info.setCountry(Locale.getDefault().getCountry());
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, carrier and region are never set; network type below is
        // likewise unset when no network is active.
        if (telephony != null) {
            info.setCarrier(telephony.getNetworkOperatorName());
            info.setRegion(telephony.getNetworkCountryIso());
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        if (network != null) {
            info.setNetworkType(network.getTypeName());
        }
        info.setBrand(Build.BRAND);
        info.setModel(Build.MODEL);
        info.setTimezone(TimeZone.getDefault().getID());
        info.setUserId(Api.getDeviceId(context));
        info.setOsVersion(Build.VERSION.RELEASE);
        info.setPackageName(context.getPackageName());

        JSONObject header = new JSONObject();
        // org.json drops a key whose value is null, so if a getter returns null for an unset
        // value, as with the session id when the flag is false, that key is absent from the text.
        header.put("session_id", info.getSessionId());
        header.put("app_version", info.getAppVersion());
        header.put("resolution", info.getResolution());
        header.put("language", info.getLanguage());
        header.put("carrier", info.getCarrier());
        header.put("brand", info.getBrand());
        header.put("model", info.getModel());
        header.put("network_type", info.getNetworkType());
        header.put("region", info.getRegion());
        header.put("country", info.getCountry());
        header.put("timezone", info.getTimezone());
        header.put("user_id", info.getUserId());
        header.put("os_version", info.getOsVersion());
        header.put("package_name", info.getPackageName());
        return header.toString();
    }

    /**
     * The manifest's versionName, or "" when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            // Any failure, such as a missing package entry, gives "" instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
