package com.velrazo.croberts.mantis.util;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Posts a JSON body and hands the JSON reply to callback. A path is appended to url, or to
 * baseUrl when url is not set; a path that is a whole URL is used as it is.
 */
public class ApiRequest extends ServerRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public String url;

    public void post(String path, JSONObject body) {
        // With no connection, the callback gets the no-internet object right away.
        if (!isNetworkAvailable()) {
            if (callback != null) callback.onResponse(noInternetResponse());
            return;
        }

        String requestUrl;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            requestUrl = path;
        } else {
            requestUrl = (url != null ? url : baseUrl) + path;
        }

        Request request = new Request.Builder()
                .url(requestUrl)
                .post(RequestBody.create(JSON, body.toString()))
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        enqueue(client, request);
    }
}
