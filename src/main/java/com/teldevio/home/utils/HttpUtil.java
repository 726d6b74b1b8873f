package com.teldevio.home.utils;

import com.teldevio.home.serverAPI.ServerConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers for the app's own web pages.
 */
public class HttpUtil {

    /** The account's access token as a Bearer Authorization header. */
    public static Map<String, String> addTokenToHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + ServerConnection.UserPF.readAccessToken());
        return headers;
    }
}
