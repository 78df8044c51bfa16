/*
 * Subclasses build an OkHttp request and hand it to enqueue, which turns every outcome into one
 * JSONObject for callback. On success that object is the parsed server body; otherwise it is one
 * of the error objects built here. Those error objects hold a localized "error" text fetched
 * through DisplayUtil, plus a "response" detail for I/O errors. isNetworkAvailable lets a subclass
 * answer with noInternetResponse without making a call.
 */
package com.velrazo.croberts.mantis.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for API requests. Every outcome reaches callback as a JSONObject, and failures become an
 * object with a localized "error" string. The server's address is the "server_url" preference,
 * the app's own server when it is not set (a test or a start command points it elsewhere).
 */
public abstract class ServerRequest {
    private String logTag = "ServerRequest";
    public static final String SERVER_URL_KEY = "server_url";
    /**
     * Read once when the instance is created, so changing the preference affects only requests
     * made afterwards. Paths are appended directly, so the value needs its trailing slash.
     */
    public String baseUrl = AppPreferences.getString(SERVER_URL_KEY, "https://api.targetly.example/");

    public interface ResponseCallback {
        void onResponse(JSONObject response);
    }

    /**
     * Optional, and each reply is dropped when it is null. With OkHttp's enqueue it runs on a
     * background thread, not the UI thread.
     */
    public ResponseCallback callback;

    /**
     * False when DataController has no context yet, when there is no active network, or when that
     * network is not connected.
     */
    public static boolean isNetworkAvailable() {
        Context context = DataController.getInstance().context;
        if (context != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            }
        }

        return false;
    }

    protected JSONObject ioErrorResponse(String detail) {
        JSONObject errorJson = new JSONObject();
        String error = DisplayUtil.getString(R.string.io_error);
        try {
            errorJson.put("error", error);
            errorJson.put("response", detail);
        } catch (JSONException e) {
            Logger.logError(logTag, "" + e, e);
        }

        return errorJson;
    }

    protected void enqueue(OkHttpClient client, Request request) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures such as timeouts or unreachable hosts arrive here, and the
                // exception text is passed as the "response" detail.
                if (callback != null) callback.onResponse(ioErrorResponse(e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Stays -1 only if reading the code itself fails; otherwise an error reading the
                // body reports the real code, such as "http code: 500".
                int httpCode = -1;
                try {
                    httpCode = response.code();
                    // The body is parsed as JSON whatever the HTTP status. A 4xx or 5xx reply with
                    // a JSON body reaches callback unchanged, while an HTML error page fails to
                    // parse and becomes serverErrorResponse.
                    String body = response.body().string();

                    if (callback != null) callback.onResponse(new JSONObject(body));
                } catch (JSONException e) {
                    Logger.logError(logTag, "" + e, e);
                    if (callback != null) callback.onResponse(serverErrorResponse());
                } catch (OutOfMemoryError e) {
                    Logger.logInfo(logTag, "OUT OF MEMORY");
                    if (callback != null) callback.onResponse(outOfMemoryResponse());
                } catch (IOException e) {
                    Logger.logError(logTag, "" + e, e);
                    if (callback != null) callback.onResponse(ioErrorResponse("http code: " + httpCode));
                } catch (Exception e) {
                    Logger.logError(logTag, "" + e, e);
                    if (callback != null) callback.onResponse(serverErrorResponse());
                }
            }
        });
    }

    protected JSONObject noInternetResponse() {
        JSONObject errorJson = new JSONObject();
        String error = DisplayUtil.getString(R.string.no_internet);
        try {
            errorJson.put("error", error);
        } catch (JSONException e) {
            Logger.logError(logTag, "" + e, e);
        }

        return errorJson;
    }

    protected JSONObject outOfMemoryResponse() {
        JSONObject errorJson = new JSONObject();
        String error = DisplayUtil.getString(R.string.out_of_memory);
        try {
            errorJson.put("error", error);
        } catch (JSONException e) {
            Logger.logError(logTag, "" + e, e);
        }

        return errorJson;
    }

    protected JSONObject serverErrorResponse() {
        JSONObject errorJson = new JSONObject();
        String error = DisplayUtil.getString(R.string.server_connection_error);
        try {
            errorJson.put("error", error);
        } catch (JSONException e) {
            Logger.logError(logTag, "" + e, e);
        }

        return errorJson;
    }
}
