/*
 * Declares the backend calls as Retrofit methods; ApiFactory's instance creates the
 * implementation, and each returned Call runs once through enqueue or execute.
 */
package com.android.apiInterface;

import com.google.gson.JsonObject;

import app.response.CheckRegistrationResponse;
import app.response.SendOtpResponse;
import app.response.SurveyResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ApiService {

    /**
     * Sends the JSON body with the given Authorization value as is, so the caller must supply any
     * scheme prefix itself.
     */
    @POST("api/sendOtp")
    Call<SendOtpResponse> sendOtp(@Header("Authorization") String bearer, @Body JsonObject body);

    /**
     * Answers status, message and, on success, salt_key.
     */
    @POST("api/verifyOtp")
    Call<JsonObject> verifyOtp(@Body JsonObject body);

    /**
     * Form-encoded: each argument becomes a field of the POST body, and Retrofit leaves out a
     * field whose value is null.
     */
    @FormUrlEncoded
    @POST("api/register")
    Call<CheckRegistrationResponse> register(@Field("gender") String gender, @Field("age") String age,
                                             @Field("device_id") String deviceId, @Field("education") String education,
                                             @Field("ownership") String ownership, @Field("mobile") String mobile,
                                             @Field("app_package") String appPackage);

    @POST("api/saveSurveyResponse")
    Call<SurveyResponse> saveSurveyResponse(@Body JsonObject body);
}
