/*
 * Gson fills status and message from the send-OTP answer; absent keys stay null.
 */
package app.response;

public class SendOtpResponse {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
