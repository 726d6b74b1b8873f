/*
 * Volley JSON request that tolerates plain-text replies and can attach auth headers. Volley passes
 * the raw body to parseNetworkResponse. An empty body or the text "ok" becomes a success with a
 * null object, "error" becomes a failure, and anything else is parsed as a JSONObject. getHeaders
 * adds a bearer token and the current device group id only when isCarryHeader was set.
 */
package com.teldevio.home.utils;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.CurrentDeviceGroup;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpriteJsonObjectRequest extends JsonObjectRequest {

    private static final String TAG = "SpriteJsonObjectRequest";

    /**
     * Set once by the constructor. When false, getHeaders returns an empty map, so the request
     * goes out without credentials.
     */
    private boolean isCarryHeader;

    public SpriteJsonObjectRequest(boolean isCarryHeader, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.isCarryHeader = isCarryHeader;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the response headers, falling back to UTF-8 when
            // none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            if(jsonString.length()==0) {
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }else if(jsonString.toLowerCase().equals("ok")) {
                Log.i(LogTag.DEBUG, "Non-json String returned: " + jsonString);
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }else if(jsonString.toLowerCase().equals("error")){
                Log.i(LogTag.DEBUG, "Non-json String returned: " + jsonString);
                return Response.error(new VolleyError("Get Error Status"));
            }else {
                // A body that is not a JSON object throws JSONException here, and the catch below
                // turns it into a ParseError.
                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    /**
     * Passing some request headers
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        String accessToken = ServerConnection.UserPF.readAccessToken();
        // Each header is added only if its source is present, so a missing token or no selected
        // group just leaves that header out.
        if(isCarryHeader){
            if (accessToken != null){
                headers.put("Authorization", "Bearer " + ServerConnection.UserPF.readAccessToken());
            }
            if (currentDeviceGroup != null) {
                headers.put("group-id", String.valueOf(currentDeviceGroup.id));
            }
        }
        return headers;
    }
}
