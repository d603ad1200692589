/*
 * Drives the analytics path end to end under Robolectric: events tagged through ContextSdk are
 * checked in the app's SQLite tables, in the log lines the FirebaseAnalytics stub writes, and in
 * what the backend rule's server received after decrypting the upload. Where an upload is
 * expected, a test first gives the device and the server the same salt, since the server builds
 * its decryption key from it. Helpers read row counts straight from the database files, so
 * queued() tells whether an upload removed its row. Install referrals arrive as broadcasts handled
 * once the main looper is idled.
 */
package zalvono.analytics.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import data.analytics.res.ResKeys;
import storage.prefs.PrefsReader;
import support.Backend;
import support.Phone;
import zalvono.sdk.Api;
import zalvono.sdk.ContextSdk;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Gives the tests the server whose salts they set and whose received events they read;
     * refusedOrFailedUploadKeepsTheRow stops it partway through.
     */
    @Rule
    public Backend backend = new Backend();
    private Context context;

    @Before
    public void setUp() throws Exception {
        Phone.freshProcess();
        context = RuntimeEnvironment.getApplication();
        // Log entries are kept across tests unless cleared, so without this firebaseLog() could
        // see an earlier test's logEvent lines.
        ShadowLog.clear();
    }

    /** As the OTP screen leaves it: the backend has issued the device's salt. */
    private void registerDevice(String serverSalt) {
        // The same salt must sit in the app's prefs and in the server's map under this device id,
        // because the server looks the salt up by that id to rebuild the AES key; with different
        // values the upload no longer decrypts.
        PrefsReader.putString("SaltKey", "0123456789abcdef", context);
        backend.server.salts.put(Api.getDeviceId(context), serverSalt);
    }

    private int rows(String database, String sql) {
        // Opens the file read-only for each count and closes it in finally, so no handle stays
        // open against the app's own writes; the result is the number of rows the query returns.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }

    /**
     * Rows still waiting in the CONNECTIONS table of ContextAnalytics: an upload the server
     * accepts leaves no row, while a refused or failed one keeps its row.
     */
    private int queued() {
        return rows("ContextAnalytics", "SELECT ID FROM CONNECTIONS");
    }

    private String firebaseLog() {
        StringBuilder log = new StringBuilder();
        // Only entries under the stub's tag count, one line per call, such as logEvent followed by
        // its bundle.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    private static Map<String, Object> registration(boolean withGender) {
        Map<String, Object> data = new HashMap<>();
        data.put("age", "30");
        if (withGender) {
            data.put("gender", "Female");
        }
        return data;
    }

    private JsonObject uploadedEvent() throws Exception {
        // Waits until the server holds exactly one event and the local queue is empty, so the
        // upload has both arrived and been cleared; the inner event is then parsed from the JSON
        // text in the envelope's events field.
        Phone.waitFor("the upload", () -> backend.server.events.size() == 1 && queued() == 0);
        return JsonParser.parseString(backend.server.events.get(0).get("events").getAsString()).getAsJsonObject();
    }

    @Test
    public void appStartMakesTheDeviceIdOnceAndStartsTheTracker() {
        // The device id must already exist before startContext runs, and the call must leave that
        // same id in place.
        String deviceId = PrefsReader.read("sdkDeviceId", context);
        assertNotNull(deviceId);
        Api.startContext(context);
        assertEquals(deviceId, Api.getDeviceId(context));
        assertTrue(context.getDatabasePath("ContextAnalytics").exists());
    }

    @Test
    public void loggedEventIsStoredDispatchedAndUploadedEncrypted() throws Exception {
        registerDevice("0123456789abcdef");
        ContextSdk.tagEventObj("app_register", registration(true), context);

        assertEquals(1, rows("appdata.db", "SELECT _id FROM appdata WHERE app = 'app_register'"));
        // Cuts the log at the app_register call so the checks read that call's bundle, where the
        // keys appear capitalised as Gender and Age.
        String dispatched = firebaseLog().substring(firebaseLog().indexOf("logEvent app_register"));
        assertTrue(dispatched.contains("Gender=Female") && dispatched.contains("Age=30"));
        JsonObject event = uploadedEvent();
        JsonObject envelope = backend.server.events.get(0);
        // The envelope carries the app id and the plain device id beside the decrypted event,
        // whose params keep the lower-case names.
        assertEquals("meter-app-001", envelope.get("app_id").getAsString());
        assertEquals(Api.getDeviceId(context), envelope.get("device_id").getAsString());
        assertEquals("app_register", event.get("key").getAsString());
        assertEquals("Female", event.getAsJsonObject("params").get("gender").getAsString());
    }

    @Test
    public void ignoredUnknownAndIncompleteEvents() throws Exception {
        registerDevice("0123456789abcdef");
        // The key marked as ignored in resources never reaches the queue.
        ContextSdk.tagEventObj(context.getString(ResKeys.ignoredEventKey), new HashMap<String, Object>(), context);
        assertEquals(0, queued());

        // Without gender, app_register is dropped entirely: nothing is queued and nothing is
        // logged to Firebase.
        ContextSdk.tagEventObj("app_register", registration(false), context);
        assertEquals(0, queued());
        assertFalse(firebaseLog().contains("logEvent"));

        // page_view is uploaded even though it is never dispatched to Firebase.
        ContextSdk.tagEventObj("page_view", new HashMap<String, Object>(), context);
        assertEquals("page_view", uploadedEvent().get("key").getAsString());
        assertFalse(firebaseLog().contains("logEvent"));
    }

    @Test
    public void refusedOrFailedUploadKeepsTheRow() throws Exception {
        // A server salt that differs from the app's makes decryption or parsing fail; the server
        // then answers failure and the row stays queued.
        registerDevice("another salt");
        ContextSdk.tagEventObj("page_view", new HashMap<String, Object>(), context);
        Phone.waitFor("the refused upload", () -> !Phone.uploadRunning());
        assertEquals(1, queued());

        // With the server stopped, the request itself fails. Its row is kept as well, which gives
        // two queued rows and nothing received.
        backend.server.stop();
        ContextSdk.tagEventObj("page_view", new HashMap<String, Object>(), context);
        Phone.waitFor("the failed upload", () -> !Phone.uploadRunning());
        assertEquals(2, queued());
        assertTrue(backend.server.events.isEmpty());
    }

    @Test
    public void uploadAnswerThatIsNotSuccessEndsTheDrain() throws Exception {
        registerDevice("0123456789abcdef");
        for (String answer : new String[]{"{}", "accepted"}) {
            // Each answer is a 200 status with something other than the success result. Exactly
            // one request is made per round, so the drain stops at the first such answer and keeps
            // the row, leaving two rows after both rounds.
            AtomicInteger requests = backend.answerAll(200, answer);
            ContextSdk.tagEventObj("page_view", new HashMap<String, Object>(), context);
            Phone.waitFor("the upload to end", () -> !Phone.uploadRunning());
            assertEquals(1, requests.get());
        }
        assertEquals(2, queued());
    }

    private void referral(String referrer) {
        // The broadcast is addressed to the app's own package, and idling the main looper runs the
        // receiver before the caller reads the stored referrer.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installReferralIsStoredAndCarriedByLaterEvents() throws Exception {
        registerDevice("0123456789abcdef");
        referral("utm_source=shop");
        assertEquals("utm_source=shop", ContextSdk.getReferrer(context));

        ContextSdk.tagEventObj("page_view", new HashMap<String, Object>(), context);
        JsonObject event = uploadedEvent();
        assertEquals("utm_source=shop", event.get("referrer").getAsString());
        // A referral taken by broadcast records the installer as self, and both values travel with
        // each later uploaded event.
        assertEquals("self", event.get("installer").getAsString());
    }

    @Test
    public void repeatedReferralOverwritesNothing() {
        String installerKey = context.getString(ResKeys.installerPrefKey);
        referral("utm_source=shop");
        PrefsReader.putString(installerKey, "store", context);

        // A referrer that differs only in case, and an empty one, change neither the stored
        // referrer nor the installer written in between.
        referral("UTM_SOURCE=SHOP");
        referral("");
        assertEquals("utm_source=shop", ContextSdk.getReferrer(context));
        assertEquals("store", PrefsReader.read(installerKey, context));

        // A genuinely different referrer replaces the stored one and resets the installer to self.
        referral("utm_source=ad");
        assertEquals("utm_source=ad", ContextSdk.getReferrer(context));
        assertEquals("self", PrefsReader.read(installerKey, context));
    }
}
