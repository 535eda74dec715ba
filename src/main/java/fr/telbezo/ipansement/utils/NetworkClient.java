/*
 * Wraps the app's HTTP calls to one base URL and reports each outcome to a RequestListener as
 * either a parsed JSONObject or a failure. GET, POST, PUT and DELETE build an AQuery AjaxCallback
 * that carries the shared User-Agent and secret-key headers. Each is then dispatched with ajax,
 * which returns at once, or sync, which blocks the caller. Those AQuery paths count a status from
 * 200 to 305 with a non-null JSON result as success and everything else as failure. Multipart
 * uploads go through OkhttpMultipart instead, and downloads pair a callback from
 * prepareFileDownload with one of the requestDownload overloads.
 */
package fr.telbezo.ipansement.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.listeners.FileRequestListener;
import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.utils.volley.OkhttpMultipart;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkClient {
	
	Context context;
	private String		   	baseUrl;
	/**
	 * Filled once in the constructor from App.userAgent and App.userApiKey, so reassigning those
	 * App fields later does not change the headers this instance sends.
	 */
	HashMap<String, String> commonHeader;
	public AQuery           aq;
	
	public NetworkClient(Context context, String baseUrl){
		aq = new AQuery(context);
		this.context = context;
		this.baseUrl = baseUrl;
		
		commonHeader = new HashMap<String, String>();
		commonHeader.put("User-Agent", App.userAgent);
		commonHeader.put("X-ePansement-Secret-Key", App.userApiKey);
	}
	
	/**
	 * Form-encodes a value for use in a query string, so "a b&c" becomes "a+b%26c"; if UTF-8 is
	 * reported unsupported, the raw param comes back unchanged.
	 */
	public static String encodeUrl(String param) {
		try {
			return URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return param;
	}
	
	/**
	 * data is appended after "?" exactly as given, so the caller must pre-encode it, e.g. with
	 * encodeUrl; base "B/", api "patients" and data "id=3" give "B/patients?id=3". An empty data
	 * still leaves a trailing "?".
	 */
	public void requestGet(boolean async, boolean cache, long expire, final String api, String data, final RequestListener listener){
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// 304 falls inside this range and counts as success when a JSON object is present;
				// a 404, or a null json with any status, goes to onRequestFailed.
				if(status.getCode() >= 200 && status.getCode() <= 305 && json != null){
					if(listener != null) listener.onRequestCompleted(json);
					Log.d("NetworkClient", "GET Response => " + url + " ; data => " + json.toString());
				}
				else {
					Log.i("NetworkClient", "GET error => " + url + " ; data => " + status.getCode() + " " + status.getMessage());
					if(listener != null) listener.onRequestFailed();
				}
			}
		};
		cb.url(baseUrl + api + "?" + data).timeout(5000).type(JSONObject.class).method(AQuery.METHOD_GET);
		for(Map.Entry<String, String> h : commonHeader.entrySet()) cb.header(h.getKey(), h.getValue());
		if(cache) cb.fileCache(true);
		// AQuery reads -1 as "always refresh" and 0 as "cached file never expires".
		if(expire != 0) cb.expire(expire);
		
		Log.d("NetworkClient", "GET Request => " + api + " ; " + data);
		// With async false, sync blocks the calling thread until the callback has run, so the
		// listener fires before this method returns.
		if(async) aq.ajax(cb);
		else aq.sync(cb);
	}
	

	/**
	 * Sends data as a raw JSON body with a 30-second timeout, longer than the 5 seconds used by
	 * the other JSON requests.
	 */
	public void requestPost(boolean async, final String api, JSONObject data, final RequestListener listener){
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(status.getCode() >= 200 && status.getCode() <= 305 && json != null){
					if(listener != null) listener.onRequestCompleted(json);
					Log.d("NetworkClient", "POST Response => " + url + " ; data => " + json.toString());
				}
				else {
					Log.i("NetworkClient", "POST error => " + url + " ; " + status.getCode() + " " + status.getMessage());
					if(listener != null) listener.onRequestFailed();
				}
			}
		};
		// Works on a copy so the per-request Content-Type never enters commonHeader, which GET,
		// DELETE and PUT reuse.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.putAll(commonHeader);
		headers.put("Content-Type", "application/json");

        // Only header names are logged, values include the secret key
        Log.w("HEADERS", headers.keySet().toString());
		try {
			StringEntity body = new StringEntity(data.toString(), "UTF-8");
	        Map<String, StringEntity> entity = new HashMap<String, StringEntity>();
	        // AQuery treats the "%entity" key as the whole request body rather than as a form
	        // field, so the server receives the JSON text itself.
	        entity.put("%entity", body);
	        
	        cb.url(baseUrl + api).params(entity).timeout(30000).type(JSONObject.class).method(AQuery.METHOD_POST);
	        for(Map.Entry<String, String> h : headers.entrySet()) cb.header(h.getKey(), h.getValue());
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		
		Log.d("NetworkClient", "POST Request => " + api + " ; data => " + data);
		if(async) aq.ajax(cb);
		else aq.sync(cb);
	}

	/**
	 * Same request as requestPost, but the response is read as a UTF-8 String and parsed here. A
	 * body that is not a JSON object then reaches onRequestFailed instead of being dropped as
	 * null.
	 */
	public void requestPostCompat(boolean async, final String api, JSONObject data, final RequestListener listener){
		AjaxCallback<String> cb = new AjaxCallback<String>(){
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if(status.getCode() >= 200 && status.getCode() <= 305 && json != null){
					// This null check guards the whole try block, so with no listener the body is
					// neither parsed nor reported; the log line below still runs.
					if(listener != null) 
                        try {
                            listener.onRequestCompleted(new JSONObject(json));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parsing failed after a 2xx or 3xx status, so the caller sees a
                            // failure even though the HTTP exchange itself succeeded.
                            listener.onRequestFailed();
                        }
					Log.d("NetworkClient", "POST Response => " + url + " ; data => " + json);
				}
				else {
					Log.i("NetworkClient", "POST error => " + url + " ; " + status.getCode() + " " + status.getMessage());
					if(listener != null) listener.onRequestFailed();
				}
			}
		};

        HashMap<String, String> headers = new HashMap<String, String>();
		headers.putAll(commonHeader);
		headers.put("Content-Type", "application/json");

        // Only header names are logged, values include the secret key
        Log.w("HEADERS", headers.keySet().toString());
		try {
			StringEntity body = new StringEntity(data.toString(), "UTF-8");
	        Map<String, StringEntity> entity = new HashMap<String, StringEntity>();
	        entity.put("%entity", body);
	        
	        cb.url(baseUrl + api).params(entity).timeout(5000).type(String.class).encoding("UTF-8").method(AQuery.METHOD_POST);
	        for(Map.Entry<String, String> h : headers.entrySet()) cb.header(h.getKey(), h.getValue());
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		
		Log.d("NetworkClient", "POST Request => " + api + " ; data => " + data);
		if(async) aq.ajax(cb);
		else aq.sync(cb);
	}

    /**
     * Matches requestPost except for a 5-second timeout and an explicit UTF-8 response encoding;
     * AQuery parses the JSON, so an unparsable body arrives as a null json and fails.
     */
    public void requestPostCompatJSON(boolean async, final String api, JSONObject data, final RequestListener listener){
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if(status.getCode() >= 200 && status.getCode() <= 305 && json != null){
                    if(listener != null)
                            listener.onRequestCompleted(json);
                    Log.d("NetworkClient", "POST Response => " + url + " ; data => " + json);
                }
                else {
                    Log.i("NetworkClient", "POST error => " + url + " ; " + status.getCode() + " " + status.getMessage());
                    if(listener != null) listener.onRequestFailed();
                }
            }
        };
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.putAll(commonHeader);
        headers.put("Content-Type", "application/json");

        // Only header names are logged, values include the secret key
        Log.w("HEADERS", headers.keySet().toString());
        try {
            StringEntity body = new StringEntity(data.toString(), "UTF-8");
            Map<String, StringEntity> entity = new HashMap<String, StringEntity>();
            entity.put("%entity", body);

            cb.url(baseUrl + api).params(entity).timeout(5000).type(JSONObject.class).encoding("UTF-8").method(AQuery.METHOD_POST);
            for(Map.Entry<String, String> h : headers.entrySet()) cb.header(h.getKey(), h.getValue());
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }

        Log.d("NetworkClient", "POST Request => " + api + " ; data => " + data);
        if(async) aq.ajax(cb);
        else aq.sync(cb);
    }
	
	/**
	 * Uploads the file as a multipart part named "picture" with only the common headers. A
	 * response is parsed in an AsyncTask and reported from onPostExecute, while onFailure calls
	 * the listener directly in whatever thread invokes it.
	 */
	public void requestPostMultipart(final String api, File data, final RequestListener listener){
		Log.d("NetworkClient", "POST Multipart Request => " + api + " ; data => " + data);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.putAll(commonHeader);
		final OkhttpMultipart mp = new OkhttpMultipart(baseUrl + api, headers);
		mp.addFilePart("picture", data);

		mp.sendRequest(new Callback() {
           
			@Override
			public void onFailure(Request request, IOException e) {
				if(listener != null)
					listener.onRequestFailed();
				Log.d("NetworkClient", "POST Multipart Response => " + api + " ; data => " + e.getMessage());
			}

			@Override
			public void onResponse(final Response response) throws IOException {				
				new AsyncTask<Void, Void, Void>() {
					
					// Starts as an empty object and is replaced by the parse result in
					// doInBackground.
					JSONObject content = new JSONObject();
					@Override
					protected Void doInBackground(Void... params) {
						
						// The body is parsed for error statuses too, so the log below shows the
						// server's reply even when the listener is told the call failed.
						content = mp.parseResponseToJson(response);
						
						return null;
					}
		            @Override
		            protected void onPostExecute(Void c) {
		            	// An error status goes to onRequestFailed, as in requestPostMultipartSync.
		            	if(listener != null && !response.isSuccessful())
							listener.onRequestFailed();
		            	else if(listener != null)
							listener.onRequestCompleted(content);
						Log.d("NetworkClient", "POST Multipart Response => " + api + " ; data => " + content);
		            }
		        }.execute();
			}
        }, context);
		
	}
	

	/**
	 * Blocking version of requestPostMultipart: the upload and both listener calls happen on the
	 * calling thread, and the body is parsed only when the response is successful.
	 */
	public void requestPostMultipartSync(String api, File data, RequestListener listener){
		Log.d("NetworkClient", "POST Multipart Sync Request => " + api + " ; data => " + data);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.putAll(commonHeader);
		OkhttpMultipart mp = new OkhttpMultipart(baseUrl + api, headers);
		mp.addFilePart("picture", data);
		
		Response response = mp.sendRequest();
		if (response.isSuccessful()) {
			JSONObject content = mp.parseResponseToJson(response);			
			if(listener != null)
				listener.onRequestCompleted(content);
		} else {			
			Log.i("NetworkClient", "POST Multipart error => " + api + " : rep => " + response.message());
			if(listener != null)
				listener.onRequestFailed();
		}
	}
	
	/**
	 * data is appended straight after api with no separator, so it must carry its own, e.g. api
	 * "patients" and data "/12" give "B/patients/12". No body or Content-Type is sent.
	 */
	public void requestDelete(boolean async, final String api, String data, final RequestListener listener){
		Log.d("NetworkClient", "DELETE Request => " + api + " ; data => " + data);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(status.getCode() >= 200 && status.getCode() <= 305 && json != null){
					Log.d("NetworkClient", "DELETE Response => " + url + " ; data => " + json.toString());
					if(listener != null) listener.onRequestCompleted(json);
				}
				else {
					Log.i("NetworkClient", "DELETE error => " + url + " ; " + status.getCode() + " " + status.getMessage());
					if(listener != null) listener.onRequestFailed();
				}
			}
		};
		cb.url(baseUrl + api + data).timeout(5000).type(JSONObject.class).method(AQuery.METHOD_DELETE);
		for(Map.Entry<String, String> h : commonHeader.entrySet()) cb.header(h.getKey(), h.getValue());
		
		if(async) aq.ajax(cb);
		else aq.sync(cb);
	}
	
	public void requestPut(boolean async, final String api, JSONObject data, final RequestListener listener){	
		Log.d("NetworkClient", "PUT Request => " + api + " ; data => " + data);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(status.getCode() >= 200 && status.getCode() <= 305 && json != null){
					Log.d("NetworkClient", "PUT Response => " + url + " ; data => " + json.toString());
					if(listener != null) listener.onRequestCompleted(json);
				}
				else {
					Log.i("NetworkClient", "PUT error => " + url + " ; " + status.getCode() + " " + status.getMessage());
					if(listener != null) listener.onRequestFailed();
				}
			}
		};
		// The common headers are attached before the body is built, so they are set even if the
		// entity cannot be created; Content-Type is added only inside the try, with the URL and
		// body.
		for(Map.Entry<String, String> h : commonHeader.entrySet()) cb.header(h.getKey(), h.getValue());
		
		try {
			StringEntity body = new StringEntity(data.toString(), "UTF-8");
	        Map<String, StringEntity> entity = new HashMap<String, StringEntity>();
	        entity.put("%entity", body);
	        
	        cb.url(baseUrl + api).params(entity).timeout(5000).type(JSONObject.class).method(AQuery.METHOD_PUT).header("Content-Type", "application/json");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		
		if(async) aq.ajax(cb);
		else aq.sync(cb);
	}
    
	/**
	 * path is used as given, and dialog is shown as AQuery's progress indicator during the
	 * download. The same callback is returned so the caller can keep a handle on it.
	 */
	public AjaxCallback<File> requestDownload(Dialog dialog, AjaxCallback<File> file_cb, String url, String path){
        File f = new File(path);
        aq.progress(dialog).download(url, f, file_cb);
		return file_cb;
	}

    /**
     * path is resolved under the external storage root, e.g. "docs/a.pdf" becomes that root plus
     * "/docs/a.pdf". No progress dialog is attached.
     */
    public AjaxCallback<File> requestDownload(AjaxCallback<File> file_cb, String url, String path){
        File publicDir = Environment.getExternalStorageDirectory();
        File f = new File(publicDir, path);
        aq.download(url, f, file_cb);
        return file_cb;
    }

    /**
     * Builds the callback to hand to requestDownload. listener must not be null, since it is
     * called without a check, and success is judged only by whether a File arrived, not by the
     * status code.
     */
    public AjaxCallback<File> prepareFileDownload(final FileRequestListener listener){
        AjaxCallback<File> cb = new AjaxCallback<File>() {
            @Override
            public void callback(String url, File f, AjaxStatus status) {
                if(f != null){
                    Log.i("NetworkClient", "File downloaded : " + f.getAbsolutePath());
                    listener.onRequestCompleted(f);
                } else {
                    Log.e("NetworkClient", "Error while dowloading file : " + url + "; msg = " + status.getMessage());
                    listener.onRequestFailed();
                }
            }
        };
        // File caching lets a repeated URL be served from AQuery's cache; the timeout is 6
        // seconds.
        cb.fileCache(true).timeout(6000);

        return cb;
    }
}
