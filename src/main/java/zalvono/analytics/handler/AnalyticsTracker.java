/*
 * Builds one JSON record per app event and hands it, URL-encoded, to an EventUploader for
 * encryption, storage and upload. getInstance lazily creates the single tracker, whose constructor
 * creates the uploader. init must then run to give the uploader the tracker, context, ids and a
 * fresh AnalyticsDatabase. trackEvent stamps the event with the current time and calls queueEvent,
 * which merges a header, event fields, saved referrer and installer values and parameters before
 * calling sendEvent.
 */
package zalvono.analytics.handler;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import data.analytics.res.ResKeys;
import storage.prefs.PrefsReader;

public class AnalyticsTracker {

    private int batchSize = 0;
    private String apiVersion = "1.0";
    private String sdkVersion = "1.0";

    private AnalyticsDatabase store;
    private EventUploader sender;
    /**
     * Shared by every instance and read by queueEvent and by the uploader's background task; each
     * getInstance or init call replaces it with the context passed in.
     */
    public static Context context;

    private static AnalyticsTracker instance;

    private AnalyticsTracker() {
        try {
            sender = new EventUploader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static AnalyticsTracker getInstance(Context context) {
        try {
            AnalyticsTracker.context = context;
            if (instance == null) {
                instance = new AnalyticsTracker();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Must run before events are tracked, because it creates the store and wires the uploader.
     */
    public void init(Context context, String appId, String deviceId) {
        try {
            AnalyticsTracker.context = context;
            // A fresh AnalyticsDatabase on each init; the uploader is pointed at the same object
            // below, so a second init swaps the store both use.
            store = new AnalyticsDatabase(context);

            sender.setTracker(this);
            sender.setContext(context);
            sender.setAppId(appId);
            sender.setDeviceId(deviceId);
            sender.setStore(store);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the store on the static context and hands it to the uploader; the uploader calls
     * this when it finds no store at send time.
     */
    public void reloadStore() {
        try {
            store = new AnalyticsDatabase(context);
            sender.setStore(store);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only key, params and timestamps reach the event: the current time goes in as seconds and as
     * milliseconds, for example 12345678 ms gives a timestamp of 12345.
     */
    public void trackEvent(String key, Map<String, Object> params, int size, double sum, Context context) {
        try {
            EventData data = new EventData();
            data.key = key;
            data.params = params;

            long currentTimeStamp = System.currentTimeMillis();
            //Store timestamp in seconds
            data.timestamp = currentTimeStamp / 1000L;
            //Store timestamp in milliseconds
            data.millis = currentTimeStamp;

            // A key matching the ignored-event resource string in any letter case is dropped
            // before queueing; a null key throws here and the catch drops that event too.
            if(key.equalsIgnoreCase(context.getResources().getString(ResKeys.ignoredEventKey))){
                return;
            }

            queueEvent(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the static context, so getInstance or init must have run first.
     */
    public void queueEvent(EventData data) {
        JSONObject json = null;
        try {
            try {
                json = new JSONObject(HeaderBuilder.build(context, false));
                json.put(context.getResources().getString(ResKeys.keyField), data.key);
                json.put(context.getResources().getString(ResKeys.timestampField), data.timestamp);
                // millis is written only when positive, so an EventData without it carries the
                // seconds timestamp alone.
                if (data.millis > 0) {
                    json.put(context.getResources().getString(ResKeys.millisField), data.millis);
                }
                try {
                    if (data.appId != null) {
                        json.put(context.getResources().getString(ResKeys.appIdField), data.appId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (PrefsReader.read(context.getResources().getString(ResKeys.referrerPrefKey), context) != null){
                        json.put(context.getResources().getString(ResKeys.referrerField), PrefsReader.read(context.getResources().getString(ResKeys.referrerPrefKey), context));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    if (PrefsReader.read(context.getResources().getString(ResKeys.installerPrefKey), context) != null){
                        json.put(context.getResources().getString(ResKeys.installerField), PrefsReader.read(context.getResources().getString(ResKeys.installerPrefKey), context));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (data.params != null) {
                    json.put(context.getResources().getString(ResKeys.paramsField), new JSONObject(data.params));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String encodedEvent = "";

            try {
                // Encoded here and decoded again in sendEvent before it goes into the payload.
                encodedEvent = URLEncoder.encode(json.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Fills any missing app or device id first; a failure is ignored and the event is
                // still sent.
                sender.ensureIds();
            } catch (Exception ignored) {

            }

            sender.sendEvent(encodedEvent, data.key);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
