package com.teldevio.home.serverAPI;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.teldevio.home.app.UserPF;
import com.teldevio.home.utils.SpriteJsonObjectRequest;
import com.teldevio.home.utils.VolleyUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's HTTP requests through the Volley queue of VolleyUtil. Bodies are JSON object
 * strings; a reply is handed on whole, as a JSONObject (null for an empty or "ok" body).
 */
public class ServerConnection {

    /** The account's stored login (token, expiry, name, password); ready after initConnection. */
    public static UserPF UserPF = new UserPF();

    public static void initConnection(Context context) {
        VolleyUtil.initialize(context);
        UserPF.init(context);
    }

    /** A request to the app's server, carrying the account's token and current group. */
    public static void makeJsonObjectRequest(int method, String url, String body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        sendJson(true, method, url, body, listener, errorListener);
    }

    /** A request to a device's own HTTP server (or another host) without the account headers. */
    public static void makeDeviceOrSensorRequest(int method, String url, String body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        sendJson(false, method, url, body, listener, errorListener);
    }

    /**
     * A request to an outside service whose reply need not be a JSON object: any successful reply
     * counts, and the listener gets it as a JSONObject when it is one, else null.
     */
    public static void makeNoCheckDataTypeRequest(int method, String url, String body, final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        final byte[] bytes = body == null ? null : body.getBytes();
        StringRequest request = new StringRequest(method, url, text -> {
            JSONObject reply = null;
            try {
                reply = new JSONObject(text);
            } catch (JSONException e) {
                // not a JSON object: success without data
            }
            if (listener != null) {
                listener.onResponse(reply);
            }
        }, withServerMessage(errorListener)) {
            @Override
            public byte[] getBody() {
                return bytes;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        add(request);
    }

    /** Posts the file as the multipart part "file"; the listener gets the reply text. */
    public static void uploadFile(File file, String url, PostUploadRequest.ResponseListener<String> listener) {
        add(new PostUploadRequest(url, new FileBean(file, "application/octet-stream", "file"), listener));
    }

    private static void sendJson(boolean carryHeader, int method, String url, String body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Response.ErrorListener onError = withServerMessage(errorListener);
        JSONObject json = null;
        if (body != null) {
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                onError.onErrorResponse(new VolleyError("Request body is not a JSON object: " + e.getMessage()));
                return;
            }
        }
        Response.Listener<JSONObject> onResponse = reply -> {
            if (listener != null) {
                listener.onResponse(reply);
            }
        };
        add(new SpriteJsonObjectRequest(carryHeader, method, url, json, onResponse, onError));
    }

    private static void add(Request<?> request) {
        request.setShouldCache(false);
        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * Never null, so requests may be given a null error listener. A failure reply whose body is a
     * JSON object with "message" or "error" is passed on with that text as its message (so a
     * login refused with "... update your APP ..." reaches the screens); other errors pass as
     * they are.
     */
    private static Response.ErrorListener withServerMessage(final Response.ErrorListener errorListener) {
        return error -> {
            if (errorListener != null) {
                errorListener.onErrorResponse(serverError(error));
            }
        };
    }

    static VolleyError serverError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null || response.data == null || response.data.length == 0) {
            return error;
        }
        try {
            JSONObject body = new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            String message = body.optString("message");
            if (TextUtils.isEmpty(message)) {
                message = body.optString("error");
            }
            return TextUtils.isEmpty(message) ? error : new VolleyError(message);
        } catch (JSONException | UnsupportedEncodingException e) {
            return error;
        }
    }
}
