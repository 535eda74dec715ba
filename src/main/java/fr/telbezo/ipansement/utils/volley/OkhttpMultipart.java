package fr.telbezo.ipansement.utils.volley;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * multipart/form-data POST of files with OkHttp (2.x, despite the package name).
 */
public class OkhttpMultipart {

    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

    private final String url;
    private final HashMap<String, String> headers;
    private final MultipartBuilder multipart = new MultipartBuilder().type(MultipartBuilder.FORM);
    private final OkHttpClient client = new OkHttpClient();

    public OkhttpMultipart(String url, HashMap<String, String> headers) {
        this.url = url;
        this.headers = headers;
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(60, TimeUnit.SECONDS);
        client.setWriteTimeout(60, TimeUnit.SECONDS);
    }

    public void addFilePart(String field, File file) {
        multipart.addFormDataPart(field, file.getName(), RequestBody.create(MEDIA_TYPE_JPEG, file));
    }

    private Request buildRequest() {
        Request.Builder builder = new Request.Builder().url(url).post(multipart.build());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null)
                builder.header(header.getKey(), header.getValue());
        }
        return builder.build();
    }

    /**
     * Asynchronous: the callback runs on an OkHttp thread.
     */
    public void sendRequest(Callback callback, Context context) {
        client.newCall(buildRequest()).enqueue(callback);
    }

    /**
     * Blocking, so not on the main thread. A network failure comes back as an unsuccessful
     * response (code 0) carrying the error message, never as null.
     */
    public Response sendRequest() {
        Request request = buildRequest();
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            Log.w("OkhttpMultipart", "Request failed : " + e.getMessage());
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                    .code(0).message(String.valueOf(e.getMessage())).build();
        }
    }

    /**
     * The body as JSON; an empty object when it is missing or is not JSON.
     */
    public JSONObject parseResponseToJson(Response response) {
        if (response.body() == null)
            return new JSONObject();
        try {
            return new JSONObject(response.body().string());
        } catch (IOException | JSONException e) {
            Log.w("OkhttpMultipart", "Unreadable response : " + e.getMessage());
            return new JSONObject();
        }
    }
}
