package fr.telbezo.ipansement.utils;

import android.app.Activity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * REST client to send a call-back request.
 */
public class CallMeBackClient {

    /**
     * Send the HTTP POST and report the result to the callback.
     *
     * @param activity the activity that creates the client.
     * @param json     the json body of the request.
     * @param callback notified once the request has been answered.
     */
    public static void sendRequest(Activity activity, JSONObject json, final RequestCallback callback) {

        AQuery aq = new AQuery(activity);

        // The response body is parsed as a JSONObject but never read; only the status code decides
        // which callback runs.
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                // Only codes 200 through 204 count as sent. Any other code, including a request
                // that got no HTTP answer, goes to onRequestFailed.
                if (status.getCode() >= 200 && status.getCode() <= 204) {
                    callback.onRequestSent();

                } else {
                    callback.onRequestFailed();
                }
            }
        };
        try {
            cb.url("https://callback.example/api/v1/event/call_me").type(JSONObject.class).method(AQuery.METHOD_POST)
                    .param("%entity", new StringEntity(json.toString(), "UTF-8")).header("Content-Type", "application/json");
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        aq.ajax(cb);
    }

    /**
     * Callback interface to simplify feedback option.
     */
    public interface RequestCallback {
        void onRequestSent();

        void onRequestFailed();
    }
}
