package com.teldevio.home.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.teldevio.home.R;

public class ToastUtil {

    public static void Show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void Show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toast for a failed request: the network message for a connection failure or timeout, else
     * the error's own message, else the general one with the HTTP status, if any.
     */
    public static void showException(Context context, VolleyError error) {
        Show(context, getErrorText(context, error));
    }

    /**
     * The same text as showException, in a dialog that stays until OK is tapped.
     */
    public static void showDialogException(Context context, VolleyError error) {
        new AlertDialog.Builder(context)
                .setMessage(getErrorText(context, error))
                .setPositiveButton(R.string.okay, null)
                .show();
    }

    private static String getErrorText(Context context, VolleyError error) {
        // NoConnectionError is a NetworkError.
        if (error instanceof NetworkError || error instanceof TimeoutError) {
            return context.getString(R.string.commonNetworkError);
        }
        if (error != null && !TextUtils.isEmpty(error.getMessage())) {
            return error.getMessage();
        }
        String code = error != null && error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "-";
        return context.getString(R.string.commonUnexpectedError, code);
    }
}
