/*
 * Gson fills result from the register answer; it is null when the key is absent.
 */
package app.response;

public class CheckRegistrationResponse {

    private String result;

    public String getResult() {
        return result;
    }
}
