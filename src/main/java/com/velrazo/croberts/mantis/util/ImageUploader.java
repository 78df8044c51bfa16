/*
 * Sends a Bitmap to the server as a multipart form POST, reusing ServerRequest for the base URL,
 * the network check and callback handling. Callers set the image and the form field name first,
 * then call upload with a path relative to baseUrl. The server's reply or an error object arrives
 * through callback.
 */
package com.velrazo.croberts.mantis.util;

import android.graphics.Bitmap;

import com.velrazo.croberts.mantis.heatmap.Account;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ImageUploader extends ServerRequest {
    private Bitmap image;
    private String imageName;

    public void upload(String path, JSONObject body) {
        // Without a network no request is built, and the callback, if set, gets the localized
        // no-internet error at once.
        if (!isNetworkAvailable()) {
            if (callback != null) callback.onResponse(noInternetResponse());
            return;
        }

        String uploadUrl = baseUrl + path;
        MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 85 of 100, and the whole encoded image is held in memory
        // before sending.
        image.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        byte[] byteArray = stream.toByteArray();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // The form field is named by setImageName, and the file name is a fresh IdGenerator id
        // with a .jpg suffix.
        builder.addFormDataPart(imageName, IdGenerator.nextId() + ".jpg", RequestBody.create(MEDIA_TYPE_JPEG, byteArray));
        Account account = Account.getInstance();
        // Anonymous accounts send only the image; signed-in accounts add their user key and secret
        // key as form fields.
        if (!account.isAnonymous()) {
            builder.addFormDataPart("user_pk", "" + account.getUserPk());
            builder.addFormDataPart("user_secret_key", account.getSecretKey());
        }
        MultipartBody postBody = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(uploadUrl);
        requestBuilder.post(postBody);
        Request request = requestBuilder.build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Connect, read and write each get 30 seconds before the call fails through enqueue's
        // error path.
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        enqueue(client, request);
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
