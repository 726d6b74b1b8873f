package com.teldevio.home.serverAPI;

import com.android.volley.Response;

/**
 * The class FlavorWebAPI.
 * Functional/Summary brief: Define functions that differ between build flavors.
 */
public class FlavorWebAPI {
    /**
     * In this flavor, reportLog calls neither listener nor errResp, so callers get no callback on
     * success or failure.
     */
    private static final String TAG = "ChinaWebAPI";

    /**
     * Log reporting; does nothing in this flavor.
     *
     * @param caller    Action class name.
     * @param content   Content string to be reported as log.
     * @param listener  Callback if success.
     * @param errResp   Callback if failed.
     */
    public static void reportLog(String caller, String content, Response.Listener<Void> listener, Response.ErrorListener errResp) {
    }
}
