/*
 * Runs the number and OTP screens against the Backend rule's server. enter builds
 * MobileNumberActivity, types a number and submits it. For a valid number, the server records a
 * code in sentCodes and the screen starts OtpVerificationActivity, passing the trimmed number. The
 * OTP test reads that recorded code to answer correctly, after first sending a different code to
 * see the refusal.
 */
package com.android.vtionmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.video.meter.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.prefs.PrefsReader;
import support.Backend;
import support.Phone;
import zalvono.sdk.Api;

/**
 * The mobile number, the OTP request and its verification, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public Backend backend = new Backend();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns right after the click while the request may still be running, so callers wait
     * through Phone helpers.
     */
    private MobileNumberActivity enter(String number) {
        MobileNumberActivity screen = Robolectric.buildActivity(MobileNumberActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edt_Number)).setText(number);
        screen.findViewById(R.id.txt_numberSubmit).performClick();
        return screen;
    }

    @Test
    public void validNumberGetsAnOtpAndOpensItsScreen() throws Exception {
        // The spaces around the number are trimmed both in what is sent and in the mobile extra.
        Intent next = Phone.nextStarted(enter(" 9876543210 "));
        assertEquals(OtpVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9876543210", next.getStringExtra("mobile"));
        assertTrue(backend.server.sentCodes.containsKey("9876543210"));
    }

    @Test
    public void numberRejectionsAndOffline() {
        assertEquals(context.getString(R.string.error_number), Phone.snackbarText(enter("")));
        // Each of these four is refused on the screen with error_valid_number. The number is the
        // assertion message, so a failure names it.
        for (String number : new String[]{"987654321", "+919876543210", "5999999998", "98765-4321"}) {
            assertEquals(number, context.getString(R.string.error_valid_number), Phone.snackbarText(enter(number)));
        }
        // Offline, even a valid number sends nothing, and sentCodes stays empty.
        Phone.offline(context);
        assertEquals(context.getString(R.string.no_internet_connection), Phone.snackbarText(enter("9876543210")));
        assertTrue(backend.server.sentCodes.isEmpty());
    }

    @Test
    public void serverRefusalShowsItsMessage() throws Exception {
        // The snackbar shows the server's refusal text; waitFor idles the looper until that answer
        // has arrived.
        final MobileNumberActivity screen = enter("59999999999");
        Phone.waitFor("the refusal", () -> "Invalid mobile number".equals(Phone.snackbarText(screen)));
    }

    @Test
    public void otpVerificationStoresTheSaltAndOpensMain() throws Exception {
        Intent otpScreen = Phone.nextStarted(enter("9876543210"));
        final OtpVerificationActivity otp = Robolectric.buildActivity(OtpVerificationActivity.class, otpScreen).setup().get();
        String code = backend.server.sentCodes.get("9876543210");
        EditText input = otp.findViewById(R.id.edt_otp);

        // Chooses a code sure to differ from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        input.setText(code.equals("000000") ? "111111" : "000000");
        otp.findViewById(R.id.txt_otpSubmit).performClick();
        Phone.waitFor("the refusal", () -> "Invalid OTP".equals(Phone.snackbarText(otp)));
        // A refused code stores no SaltKey.
        assertEquals("", PrefsReader.getString("SaltKey", context));

        // The right code starts MainActivity and stores both the salt the server made for this
        // device id and the mobile number.
        input.setText(code);
        otp.findViewById(R.id.txt_otpSubmit).performClick();
        assertEquals(MainActivity.class.getName(), Phone.startedClass(otp));
        assertEquals(backend.server.salts.get(Api.getDeviceId(context)), PrefsReader.read("SaltKey", context));
        assertEquals("9876543210", PrefsReader.read("mobileNumber", context));
    }
}
