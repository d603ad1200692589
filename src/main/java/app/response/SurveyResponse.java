/*
 * Gson fills this from the survey upload answer; status is numeric, so an absent key leaves 0.
 */
package app.response;

public class SurveyResponse {

    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
