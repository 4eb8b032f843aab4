/*
 * Sends the device's push token to a per-user update endpoint. execute takes the shared HTTP
 * client from Pridatec on first use, and when a user id is known it runs post on the io scheduler.
 * post builds a JSON body holding the token and a "firebase" source, sends it with the api token
 * header and returns the response text, which is kept in stream.
 */
package com.pridatec.android.sdk.services;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;

import executors.AppExecutors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import io.reactivex.Single;

public class PridatecTokenUpdateService {

    private static String TAG = PridatecTokenUpdateService.class.getSimpleName();
    /**
     * Holds the latest post result, or null when the call threw; it is written on an io thread.
     */
    public String stream = null;
    private String deviceToken;
    private OkHttpClient client;

    public PridatecTokenUpdateService(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * Posts the device token to the given url
     *
     * @param postUrl      url to post to
     * @param deviceToken  device token
     * @param apiToken     api token sent as header
     * @return the response body, an empty string if there is none, or an error payload
     */
    private String post(String postUrl, String deviceToken, String apiToken) {
        // Exceptions inside post never reach execute; they become the fixed error text returned
        // below.
        try {
            JSONObject obj = new JSONObject();
            obj.put("token", deviceToken);
            obj.put("source", "firebase");

            RequestBody body = RequestBody.create(Pridatec.JSON, obj.toString());
            Request request = new Request.Builder()
                    .url(postUrl)
                    .post(body)
                    .addHeader("api_token", apiToken)
                    .build();

            // The call runs synchronously through the Firebase performance wrapper, blocking the
            // io thread until the response arrives.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

            ResponseBody responseBody = response.body();
            if(responseBody != null) {
                String result = responseBody.string();
                LogUtils.d(TAG, "ret value:" + result);

                responseBody.close();
                return result;
            }
            return "";

        } catch (Exception e) {
            e.printStackTrace();
            return "{\"message\":\"Error occurred while connecting to the network...\"}";
        }

    }

    public void execute() {
        // The client is fetched once and reused for later calls on this instance.
        if (client == null)
            client = Pridatec.getOkHttpClient();

        // The user id forms the endpoint path, so without one nothing is sent.
        if (!StringUtils.isEmpty(Pridatec.getUserId())) {

            Single.fromCallable(() -> {

                // Example: a user id of u1 posts to the configured base URL followed by "/u1".
                String tokenUpdateUrl = BuildConfig.UPDATE_USER_TOKEN_URL + "/" + Pridatec.getUserId();

                try {

                    String apiToken = Pridatec.getApiToken();

                    stream = post(tokenUpdateUrl, deviceToken, apiToken);

                } catch (Exception e) {
                    e.printStackTrace();
                    stream = null;
                }
                return stream;
            }).subscribeOn(AppExecutors.io())
                    .observeOn(AppExecutors.io())
                    .subscribe(o -> LogUtils.d(TAG, "postback payload from PridatecTokenUpdateService: " + o),
                            t -> {
                                LogUtils.d(TAG, "error occurred while registering the device token...");
                            });
        } else {
            LogUtils.d(TAG, "ignoring update request as no userId found on device");
        }
    }
}
