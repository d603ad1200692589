/*
 * Records app events in three places. logEvent stores each event as an EventRecord in EventStore,
 * forwards named events to Firebase Analytics through dispatchEvent, and then hands the event to
 * AnalyticsTracker. initialize gives AnalyticsTracker the app id from the manifest metadata and
 * the device id. dispatchEvent matches the event name, ignoring case, against resource strings and
 * literals, copies the matching branch's JSON fields into a Bundle and logs it under a fixed name.
 * Names that match no branch are not sent to Firebase.
 */
package zalvono.analytics.handler;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.json.JSONObject;

import data.analytics.res.ResKeys;
import internal.app.util.AppInfoProvider;
import zalvono.sdk.Api;

public class EventLogger {

    /**
     * Each logEvent call increments this twice and adds it to the clock. With the clock at 1000
     * and counter at 0, the stored record gets 1001 and the string timestamp gets 1002; a second
     * call in the same millisecond gives 1003 and 1004.
     */
    private static int counter;
    public static void initialize(Context context) {

        try {
            // Read the app id from the manifest metadata
            String appId = "";

            try {
                // metaData is null when the manifest declares no meta-data; the resulting
                // NullPointerException is caught and appId stays empty. A missing key instead
                // yields null from getString.
                appId = AppInfoProvider.getApplicationInfo(context).metaData.getString("in.zalvono.appid");
            }catch (NullPointerException nullE)
            {

            }
            // Add DeviceId
            String deviceId = "";
            try {
                // Any failure leaves deviceId empty, so the tracker is still initialised.
                deviceId = Api.getDeviceId(context);
            }catch (Exception e)
            {

            }
            // Initialize our Tracker
            AnalyticsTracker.getInstance(context).init(context, appId, deviceId);
        } catch (Exception ex) {
        }
    }

    /**
     * Order matters here. The record is stored before dispatch, so a payload that makes
     * dispatchEvent throw still leaves the stored row. In that case the outer catch ends the
     * method and AnalyticsTracker.trackEvent is skipped.
     */
    public static void logEvent(String event, Map<String, Object> dataMap,Context context){
        try {
            // Initialize FirebaseAnalytics
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);

            // Set deviceId as userId
            analytics.setUserId(Api.getDeviceId(context));


            // Get my Instance
            EventStore store = EventStore.getInstance(context);

            // Prepare Insert Event
            EventRecord eventRecord = new EventRecord();
            eventRecord.app = event;
            eventRecord.data =  new JSONObject(dataMap).toString();
            eventRecord.timestamp = System.currentTimeMillis()+ ++counter;


            // The store insert runs even for a null or empty event name; only the Firebase
            // dispatch below is guarded.
            store.insert(eventRecord);

            // Generate our Timestamp
            String timestamp = String.valueOf(System.currentTimeMillis()+ ++counter);


            // Push Event
            if (event != null && !event.isEmpty()) {
                dispatchEvent(analytics, event, new JSONObject(dataMap).toString(), timestamp,context);
            }

            // Track the event
            AnalyticsTracker.getInstance(context).trackEvent(event, dataMap, 1, 1.0, context);

        }catch(Exception ex){
        }
    }

    /**
     * Each branch parses data with Gson. jsonObject.get returns null for an absent key, and
     * getAsString on it throws, as it does on a JSON null. So a missing required field aborts
     * dispatch and lands in logEvent's catch; only BRAND is tolerated. The resource-matched
     * branches fall through to the shared logEvent at the end, while AppOpened, AppClosed, Product
     * and Food log and return on their own. Setting event to the resource or literal value
     * normalises the case of the logged name.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static void dispatchEvent(FirebaseAnalytics mFirebaseAnalytics, String event,
                                     String data, String timestamp,Context context) {
        Bundle bundle;

        // Both LOGIN and REGISTER events are logged under the REGISTER string that this branch
        // assigns at its end.
        if (event.equalsIgnoreCase(context.getResources().getString(ResKeys.LOGIN)) || event.equalsIgnoreCase(context.getResources().getString(ResKeys.REGISTER))) {
            AppInfo appInfo = new AppInfo();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(data).getAsJsonObject();

            // Gender and age are read under the GENDER_KEY and AGE_KEY resource names but written
            // to the bundle under GENDER and AGE, so the input keys and output keys can differ.
            String gender = jsonObject.get(context.getResources().getString(ResKeys.GENDER_KEY)).getAsString();
            String age = jsonObject.get(context.getResources().getString(ResKeys.AGE_KEY)).getAsString();

            // appInfo holds gender in its region slot and age in its network type slot; the bundle
            // and the user property read the values back through those getters.
            appInfo.setRegion(gender);
            appInfo.setNetworkType(age);

            bundle = new Bundle();

            bundle.putString(context.getResources().getString(ResKeys.GENDER), appInfo.getRegion());
            bundle.putString(context.getResources().getString(ResKeys.AGE), appInfo.getNetworkType());

            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            // Every branch re-enables collection and sets a 5000 ms session timeout before
            // logging; both are settings on the shared FirebaseAnalytics instance.
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);

            // Set User Property
            mFirebaseAnalytics.setUserProperty("Register_User", "Gender : " + appInfo.getRegion() + ", Age : " + appInfo.getNetworkType());

            event = context.getResources().getString(ResKeys.REGISTER);
        } else if (event.equalsIgnoreCase(context.getResources().getString(ResKeys.PROFILE))) {
            AppInfo appInfo = new AppInfo();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(data).getAsJsonObject();

            // All five fields are required. CARRIER is read from the payload but written under
            // CARRIER_LABEL, while the other four keep the same key.
            String carrier = jsonObject.get(context.getResources().getString(ResKeys.CARRIER)).getAsString();
            String language = jsonObject.get(context.getResources().getString(ResKeys.LANGUAGE)).getAsString();
            String model = jsonObject.get(context.getResources().getString(ResKeys.MODEL)).getAsString();
            String packagename = jsonObject.get(context.getResources().getString(ResKeys.PACKAGE_NAME)).getAsString();
            String timeZone = jsonObject.get(context.getResources().getString(ResKeys.TIMEZONE)).getAsString();

            appInfo.setLanguage(language);
            appInfo.setModel(model);
            appInfo.setCarrier(carrier);
            appInfo.setPackageName(packagename);
            appInfo.setTimezone(timeZone);

            bundle = new Bundle();

            bundle.putString(context.getResources().getString(ResKeys.MODEL), appInfo.getModel());
            bundle.putString(context.getResources().getString(ResKeys.CARRIER_LABEL), appInfo.getCarrier());
            bundle.putString(context.getResources().getString(ResKeys.LANGUAGE), appInfo.getLanguage());
            bundle.putString(context.getResources().getString(ResKeys.PACKAGE_NAME), appInfo.getPackageName());
            bundle.putString(context.getResources().getString(ResKeys.TIMEZONE), appInfo.getTimezone());

            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);

            event = context.getResources().getString(ResKeys.PROFILE);
        } else if (event.equalsIgnoreCase(context.getResources().getString(ResKeys.PERSONAL_INFO))) {
            AppInfo appInfo = new AppInfo();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(data).getAsJsonObject();

            // OS_VERSION, CARRIER, LANGUAGE and MODEL are required here; BRAND alone is optional.
            String osVersion = jsonObject.get(context.getResources().getString(ResKeys.OS_VERSION)).getAsString();
            String brand ="";
            // An absent BRAND makes get return null and getAsString throw NullPointerException.
            // That is caught here, so brand stays empty instead of aborting the dispatch.
            try{
                brand = jsonObject.get(context.getResources().getString(ResKeys.BRAND)).getAsString();
            } catch (NullPointerException nullE)
            {

            }
            String carrier = jsonObject.get(context.getResources().getString(ResKeys.CARRIER)).getAsString();
            String language = jsonObject.get(context.getResources().getString(ResKeys.LANGUAGE)).getAsString();
            String model = jsonObject.get(context.getResources().getString(ResKeys.MODEL)).getAsString();

            appInfo.setOsVersion(osVersion);
            appInfo.setBrand(brand);
            appInfo.setLanguage(language);
            appInfo.setModel(model);
            appInfo.setCarrier(carrier);

            bundle = new Bundle();

            bundle.putString(context.getResources().getString(ResKeys.OS_VERSION), appInfo.getOsVersion());
            try{
                bundle.putString(context.getResources().getString(ResKeys.BRAND), appInfo.getBrand());
            } catch (NullPointerException nullE)
            {

            }
            bundle.putString(context.getResources().getString(ResKeys.CARRIER_LABEL), appInfo.getCarrier());
            bundle.putString(context.getResources().getString(ResKeys.LANGUAGE), appInfo.getLanguage());
            bundle.putString(context.getResources().getString(ResKeys.MODEL), appInfo.getModel());

            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);

            event = context.getResources().getString(ResKeys.PERSONAL_INFO);

        }  else if (event.equalsIgnoreCase(context.getResources().getString(ResKeys.GENERIC_EVENT)) || event.equalsIgnoreCase(context.getResources().getString(ResKeys.OTHER_EVENT)) ) {
            // The matched resource serves as both the bundle key and the event name
            int eventKey = event.equalsIgnoreCase(context.getResources().getString(ResKeys.GENERIC_EVENT)) ? ResKeys.GENERIC_EVENT : ResKeys.OTHER_EVENT;

            // The bundle's single entry maps the matched name to an empty string. data is never
            // parsed in this branch, so any payload is accepted.
            bundle = new Bundle();

            bundle.putString(context.getResources().getString(eventKey), "");

            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);

            event = context.getResources().getString(eventKey);

        } else if (event.equalsIgnoreCase(context.getResources().getString(ResKeys.TRANSACTION_EVENT))) {
            AppInfo appInfo = new AppInfo();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(data).getAsJsonObject();

            // All four fields are required. As in the other branches, CARRIER is emitted under
            // CARRIER_LABEL.
            String model = jsonObject.get(context.getResources().getString(ResKeys.MODEL)).getAsString();
            String carrier = jsonObject.get(context.getResources().getString(ResKeys.CARRIER)).getAsString();
            String appVersion = jsonObject.get(context.getResources().getString(ResKeys.APP_VERSION)).getAsString();
            String language = jsonObject.get(context.getResources().getString(ResKeys.LANGUAGE)).getAsString();


            appInfo.setModel(model);
            appInfo.setLanguage(language);
            appInfo.setAppVersion(appVersion);
            appInfo.setCarrier(carrier);

            bundle = new Bundle();

            bundle.putString(context.getResources().getString(ResKeys.MODEL), appInfo.getModel());
            bundle.putString(context.getResources().getString(ResKeys.CARRIER_LABEL), appInfo.getCarrier());
            bundle.putString(context.getResources().getString(ResKeys.APP_VERSION), appInfo.getAppVersion());
            bundle.putString(context.getResources().getString(ResKeys.LANGUAGE), appInfo.getLanguage());

            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);

            event = context.getResources().getString(ResKeys.TRANSACTION_EVENT);

        } else if (event.equalsIgnoreCase(context.getResources().getString(ResKeys.COUNTRY))) {
            AppInfo appInfo = new AppInfo();

            // The value comes from the COUNTRY resource, not from the payload, so every COUNTRY
            // event carries the same constant whatever data holds.
            appInfo.setCountry(context.getResources().getString(ResKeys.COUNTRY));

            bundle = new Bundle();

            bundle.putString(context.getResources().getString(ResKeys.COUNTRY), appInfo.getCountry());

            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);

            event = context.getResources().getString(ResKeys.COUNTRY);

        } else if (event.equalsIgnoreCase(context.getResources().getString(ResKeys.SCREEN_EVENT))) {
            // SCREEN_EVENT and the DEVICE_EVENT branch below read and emit only RESOLUTION; they
            // differ only in the logged name.
            AppInfo appInfo = new AppInfo();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(data).getAsJsonObject();


            String resolution = jsonObject.get(context.getResources().getString(ResKeys.RESOLUTION)).getAsString();


            appInfo.setResolution(resolution);

            bundle = new Bundle();
            bundle.putString(context.getResources().getString(ResKeys.RESOLUTION), appInfo.getResolution());

            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);

            event = context.getResources().getString(ResKeys.SCREEN_EVENT);

        } else if (event.equalsIgnoreCase(context.getResources().getString(ResKeys.DEVICE_EVENT))) {
            AppInfo appInfo = new AppInfo();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(data).getAsJsonObject();


            String resolution = jsonObject.get(context.getResources().getString(ResKeys.RESOLUTION)).getAsString();

            appInfo.setResolution(resolution);

            bundle = new Bundle();
            bundle.putString(context.getResources().getString(ResKeys.RESOLUTION), appInfo.getResolution());

            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);

            event = context.getResources().getString(ResKeys.DEVICE_EVENT);

        } else if (event.equalsIgnoreCase("AppOpened")) {
            // This branch and AppClosed use literal key names rather than resources. Each logs
            // itself and returns before the shared logEvent at the end.
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(data).getAsJsonObject();


            String app = jsonObject.get("App").getAsString();
            String openDate = jsonObject.get("OpenDate").getAsString();
            String openTime = jsonObject.get("OpenTime").getAsString();
            bundle = new Bundle();
            bundle.putString("App", app);
            bundle.putString("OpenDate", openDate);
            bundle.putString("OpenTime", openTime);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);
            event = "AppOpened";
            mFirebaseAnalytics.logEvent(event, bundle);
            return;

        } else if (event.equalsIgnoreCase("AppClosed")) {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(data).getAsJsonObject();


            String app = jsonObject.get("App").getAsString();
            String closedDate = jsonObject.get("ClosedDate").getAsString();
            String closedTime = jsonObject.get("ClosedTime").getAsString();
            // The payload key Total Duration contains a space, while the bundle key TotalDuration
            // has none.
            String totalDuration =  jsonObject.get("Total Duration").getAsString();
            bundle = new Bundle();
            bundle.putString("App", app);
            bundle.putString("ClosedDate", closedDate);
            bundle.putString("ClosedTime", closedTime);
            bundle.putString("TotalDuration", totalDuration);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);
            event = "AppClosed";
            mFirebaseAnalytics.logEvent(event, bundle);
            return;

        } else if (event.equalsIgnoreCase("Product")) {
            AppInfo appInfo = new AppInfo();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(data).getAsJsonObject();


            String model = jsonObject.get(context.getResources().getString(ResKeys.MODEL)).getAsString();
            // Model and the payload's own timestamp entry are required; the timestamp is carried
            // through appInfo's session id slot.
            String eventTime = jsonObject.get("timestamp").getAsString();


            appInfo.setModel(model);
            appInfo.setSessionId(eventTime);

            bundle = new Bundle();

            bundle.putString(context.getResources().getString(ResKeys.MODEL), appInfo.getModel());
            bundle.putString("timestamp", appInfo.getSessionId());
            // Only the first present key among Product, Search, Category, Ad, Cart and Order is
            // copied, in that order. A payload with both Search and Cart yields only Search, and
            // if none is present the bundle holds just model and timestamp.
            if(jsonObject.has("Product")){
                String product = jsonObject.get("Product").getAsString();
                appInfo.setUserId(product);

                bundle.putString("Product", appInfo.getUserId());

            }else if(jsonObject.has("Search")){
                String search = jsonObject.get("Search").getAsString();

                appInfo.setUserId(search);

                bundle.putString("Search", appInfo.getUserId());

            }else if(jsonObject.has("Category")){

                String category = jsonObject.get("Category").getAsString();

                appInfo.setUserId(category);

                bundle.putString("Category", appInfo.getUserId());

            }else if(jsonObject.has("Ad")){

                String ad = jsonObject.get("Ad").getAsString();

                appInfo.setUserId(ad);

                bundle.putString("Ad", appInfo.getUserId());

            }else if(jsonObject.has("Cart")){

                String cart = jsonObject.get("Cart").getAsString();

                appInfo.setUserId(cart);

                bundle.putString("Cart", appInfo.getUserId());

            }else if(jsonObject.has("Order")){

                String order = jsonObject.get("Order").getAsString();

                appInfo.setUserId(order);

                bundle.putString("Order", appInfo.getUserId());

            }
             // Rewriting event to the literal means a name sent as product still logs as Product.
             event = "Product";


            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);
            mFirebaseAnalytics.logEvent(event, bundle);
            return;
        }else if (event.equalsIgnoreCase("Food")) {
            AppInfo appInfo = new AppInfo();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(data).getAsJsonObject();


            String model = jsonObject.get(context.getResources().getString(ResKeys.MODEL)).getAsString();
            String eventTime = jsonObject.get("timestamp").getAsString();


            appInfo.setModel(model);
            appInfo.setSessionId(eventTime);

            bundle = new Bundle();

            bundle.putString(context.getResources().getString(ResKeys.MODEL), appInfo.getModel());
            bundle.putString("timestamp", appInfo.getSessionId());
            // Food has the same shape as Product with its own priority: RestaurantName, Search,
            // Category, Order, Cart, Membership. Order is checked before Cart here, the reverse of
            // Product.
            if(jsonObject.has("RestaurantName")){
                String restaurantName = jsonObject.get("RestaurantName").getAsString();
                appInfo.setUserId(restaurantName);

                bundle.putString("RestaurantName", appInfo.getUserId());

            }else if(jsonObject.has("Search")){
                String search = jsonObject.get("Search").getAsString();

                appInfo.setUserId(search);

                bundle.putString("Search", appInfo.getUserId());

            }else if(jsonObject.has("Category")){

                String category = jsonObject.get("Category").getAsString();

                appInfo.setUserId(category);

                bundle.putString("Category", appInfo.getUserId());

            }else if(jsonObject.has("Order")){

                String order = jsonObject.get("Order").getAsString();

                appInfo.setUserId(order);

                bundle.putString("Order", appInfo.getUserId());

            }else if(jsonObject.has("Cart")){

                String cart = jsonObject.get("Cart").getAsString();

                appInfo.setUserId(cart);

                bundle.putString("Cart", appInfo.getUserId());

            }else if(jsonObject.has("Membership")){

                String membership = jsonObject.get("Membership").getAsString();

                appInfo.setUserId(membership);

                bundle.putString("Membership", appInfo.getUserId());

            }

            event = "Food";
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.setSessionTimeoutDuration(5000);
            mFirebaseAnalytics.logEvent(event, bundle);
            return;
        }
        else {
            // Unknown events are not forwarded
            return;
        }
        // Reached only by the resource-matched branches, each of which assigns bundle before
        // falling through.
        mFirebaseAnalytics.logEvent(event, bundle);
    }

}
