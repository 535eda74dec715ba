package fr.telbezo.ipansement.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Http Request handler to deliver and request responses over the web. <br>
 * Powered by AndroidQuery class this encapsulate an advanced http request
 * call with introspection to be more accurate with response handlers.
 */
public class ISUHttpAQRequest {

    AQuery aq;
    OnRequestCompleted listener;
    String contentResponse;
    String url;
    /**
     * Stays 0 unless setExpirationCache is called.
     */
    int expiration;

    JSONObject responseJSO;

    JSONArray responseJSA;

    String responseSTR;

    XmlPullParser responseXML;

    Bitmap responseBMP;

    File responseFIL;

    InputStream responseINS;

    /**
     * Build the HTTP request handler with an internal {@link AQuery}.
     * @param ctx context used by the internal {@link AQuery}
     */
    public ISUHttpAQRequest(Context ctx){
        aq = new AQuery(ctx);
    }

    /**
     * Define the HTTP request Url to be used for sending your message.
     * @param url input an url in the form of String with the following format <br>
     *            "http://server.example/api/sampleresource"
     */
    public void setUrl(String url){
        this.url = url;
    }

    /**
     * Register a single Listener for your HTTP request message.
     * @param listener a {@link OnRequestCompleted}
     */
    public void setOnRequestCompleted(OnRequestCompleted listener){
        this.listener = listener;
    }

    /**
     * Define how long the cached response of this request stays valid. <br>
     * Define it wisely, if your data must be updated each operation then this
     * value is to be <b>zero</b> or <b>any minus value (-1)</b>.
     * @param milliseconds The number of millisecond when this caller expires.
     * <br>E.g:<br>86400000 milliseconds for a day of persistence. <br>
     *             3600000 milliseconds for a hour of persistence.
     */
    public void setExpirationCache(int milliseconds){
        expiration = milliseconds;
    }

    /**
     * Clear all formats of response to be ready again for the next request.
     */
    private void clearResponses(){
        // Resetting before each send means a getter never returns the previous response while a
        // new request is pending or after it fails.
        this.responseJSO = null;
        this.responseJSA = null;
        this.responseSTR = null;
        this.responseXML = null;
        this.responseBMP = null;
        this.responseFIL = null;
        this.responseINS = null;
        // A missing url only logs a warning; the request is still sent.
        if(this.url == null){
            Log.w("ISUHttpAQRequest", " #!# url is NULL, you must set an url before send any request.");
        }
    }

    public void sendRequestForInputStream(){
        clearResponses();
        // The listener is read when the answer arrives, so a listener set after sending is still
        // notified.
        aq.ajax(this.url, InputStream.class, expiration, new AjaxCallback<InputStream>() {
            @Override
            public void callback(String url, InputStream stream, AjaxStatus status) {
                // A null stream is the only failure test. The status is passed to the listener but
                // its code is not checked here.
                if(stream == null){
                    if(listener != null){
                        listener.onRequestFailed(status);
                    }
                }else{
                    responseINS = stream;
                    if(listener != null){
                        listener.onRequestSucceed();
                    }
                }
            }
        }.memCache(true).fileCache(true));
    }

    /**
     * Null until a request succeeds, and reset again when the next request starts.
     */
    public InputStream getInputStreamResponse(){
        return responseINS;
    }

    /**
     * Definitions listener for Http Requests sent.
     */
    public interface OnRequestCompleted{

        void onRequestSucceed();

        void onRequestFailed(AjaxStatus status);
    }
}
