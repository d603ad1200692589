/*
 * Encrypts tracked events, stores them as query strings in an AnalyticsDatabase and drains that
 * store to a remote endpoint in the background. sendEvent wraps one event with ids, times and
 * saved city, country and coordinate values, encrypts the JSON with a key made from the reversed
 * device id plus a saved salt, stores the query string and calls startUpload. A static running
 * flag allows one UploadTask at a time, which posts stored rows one by one and deletes each only
 * after a success reply.
 */
package zalvono.analytics.handler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Iterator;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpClient;
import core.app.util.Logger;
import storage.prefs.PrefsReader;
import zalvono.sdk.Api;
import zalvono.sdk.ContextSdk;
import zalvono.sdk.Crypto;

class EventUploader {

    private AnalyticsDatabase store;

    private String appId;

    private String deviceId;

    private AnalyticsTracker tracker;

    /**
     * Static, so shared by all uploaders; set in startUpload and cleared only in onPostExecute.
     */
    private static boolean running;

    private Context context;

    /**
     * Only null or empty ids are replaced, so ids given to init are kept; new values come from a
     * ContextSdk on the stored context.
     */
    public void ensureIds() {
        try {
            ContextSdk sdk = new ContextSdk(context);

            if (appId == null || appId.length() <= 0) {
                appId = sdk.getAppId();
            }

            if (deviceId == null || deviceId.length() <= 0) {
                deviceId = sdk.getDeviceId();
            }
        } catch (Exception ignored) {
        }
    }

    public void sendEvent(String event, String key) {
        try {

            // Two clocks feed the payload: timestamp comes from currentTimeMillis, while
            // mtimestamp and uptimestamp share the Calendar reading; each is whole seconds, for
            // example 12345678 ms becomes 12345.
            long currentTimeStamp = System.currentTimeMillis();
            Calendar rightNow = Calendar.getInstance();
            long nowSeconds = (long) (rightNow.getTimeInMillis() / 1000.0);

            JSONObject payload = new JSONObject();
            try {
                payload.put("app_id", this.appId);
                payload.put("device_id", this.deviceId);
                payload.put("timestamp", Long.toString((long) (currentTimeStamp / 1000.0)));
                payload.put("mtimestamp", Long.toString(nowSeconds));
                try {
                    // Decoding reverses the encoding done in queueEvent, so events holds the event
                    // JSON as a string value rather than a nested object.
                    payload.put("events", URLDecoder.decode(event, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                payload.put("uptimestamp", Long.toString(nowSeconds));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder data = new StringBuilder();

            try {
                // Each saved value is added only when present, and each read failure is caught on
                // its own so the others still run.
                if (PrefsReader.read("City", context) != null) {
                    payload.put("city", PrefsReader.read("City", context));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (PrefsReader.read("Country", context) != null) {
                    payload.put("country", PrefsReader.read("Country", context));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (PrefsReader.read("Latitude", context) != null) {
                    payload.put("latitude", PrefsReader.read("Latitude", context));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (PrefsReader.read("Longitude", context) != null) {
                    payload.put("longitude", PrefsReader.read("Longitude", context));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Crypto crypto = new Crypto();
                // Key example: a device id of abc123 reverses to 321cba, and the key is 321cba
                // followed by the saved SaltKey value.
                StringBuffer reversedId = new StringBuffer(Api.getDeviceId(context));
                reversedId = reversedId.reverse();
                String encryptionKey = reversedId.toString();
                encryptionKey = encryptionKey.concat(PrefsReader.read("SaltKey", context));
                String encrypted = crypto.encrypt(payload.toString(), encryptionKey);
                // The query string has three parts: the reversed device id in Base64, the
                // encrypted payload in Base64 and a fixed package name; NO_WRAP keeps both Base64
                // values free of line breaks.
                data.append("deviceId=");
                String encodedDeviceId = Base64.encodeToString(reversedId.toString().getBytes(), Base64.NO_WRAP);

                data.append(encodedDeviceId);
                data.append("&data=");
                String encodedData = Base64.encodeToString(encrypted.getBytes(), Base64.NO_WRAP);

                data.append(encodedData);
                data.append("&app_package=");

                data.append("com.video.meter");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return;
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }


            try{
                // A missing store is rebuilt through the tracker, which works only after init has
                // set the tracker.
                if (store == null && tracker != null) {
                    tracker.reloadStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The row is stored before any upload, so an event outlasts a failed or offline
                // attempt and is sent by a later task.
                store.insertConnection(data.toString());
            } catch (Exception ignored) {

            }

            startUpload();

        } catch (InternalError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once while a task runs, so rows stored meanwhile go out only if that task reaches
     * them, or else with the next task.
     */
    private void startUpload() {
        try {
            if (running) {
                return;
            }
            running = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AsyncTask<Void, Void, Void> uploadTask = new UploadTask();
            // From Honeycomb on, the thread-pool executor runs the task alongside other AsyncTasks
            // instead of queueing it behind them on the serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                uploadTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStore(AnalyticsDatabase store) {
        this.store = store;
    }

    class UploadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // No store or an empty table means nothing to send, so the task ends at once.
                if (store == null) {
                    return null;
                }
                if (store.isConnectionTableEmpty()) {
                    return null;
                }
                uploadPending();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Does nothing without a network; otherwise it checks device registration, then loops over
         * stored rows until one fails or none remain.
         */
        private void uploadPending() {
            try {
                if (!Logger.isNetworkAvailable(AnalyticsTracker.context)) {
                    return;
                }
                Api.isDeviceRegistered(AnalyticsTracker.context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                new ContextSdk(context);
            } catch (Exception ignored) {
            }

            try {
                while (true) {
                    // Element 0 is the row id used for deletion and element 1 the stored query
                    // string; a null query string means the store is drained.
                    String[] data = store.getLastConnection();

                    String id = data[0];

                    String url = data[1];

                    if (url == null) {
                        return;
                    }

                    // The stored string becomes the URL's query, and the POST body is empty.
                    url = "https://a.analytics.example/api/eventDataV4?" + url;

                    String result = "";

                    HttpClient http = null;
                    try {
                        http = new HttpClient();
                        result = http.sendPost(url, "", null);

                    } catch (InternalError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Only an HTTP 200 reply is parsed; any other status, or no client, ends
                        // the drain and keeps the row for a later task.
                        if (http != null && http.getStatusCode() == HttpURLConnection.HTTP_OK) {

                            try {
                                JSONObject json = new JSONObject(result);
                                Iterator<?> keys = json.keys();

                                // This loop runs at most once. Only a "result" of "success", in
                                // any case, deletes the row. Anything else, an empty object or a
                                // body that is not JSON included, stops the drain.
                                if (!keys.hasNext()) {
                                    return;
                                }
                                while (keys.hasNext()) {

                                    String success = json.optString("result");
                                    if (success == null || success.length() <= 0 || !success.equalsIgnoreCase("success")) {
                                        return;
                                    }

                                    // Deleting before the next fetch is what advances the loop;
                                    // the one-second sleep spaces out successive posts.
                                    store.deleteConnection(id);

                                    try {
                                        Thread.sleep(1000);
                                    } catch (InternalError e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }

                            } catch (InternalError e) {
                                e.printStackTrace();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            return;
                        }
                    } catch (InternalError e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            } catch (InternalError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the drain; clearing the flag lets the next sendEvent
            // start a new task.
            running = false;
            Runtime.getRuntime().gc();
        }
    }

    public void setAppId(String appId) {

        this.appId = appId;

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDeviceId(String deviceId) {

        this.deviceId = deviceId;

    }

    public void setTracker(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }
}
