package com.teldevio.home.exception;

import com.android.volley.VolleyError;

/**
 * An unexpected failure of the app or of the phone's network, as opposed to bad data.
 */
public class SysException extends VolleyError {

    public enum SysError {
        UnknownError(1000),
        UnexpectedNetworkError(1001);

        private final int code;

        SysError(int code) {
            this.code = code;
        }

        /** The number shown to the user in the "unexpected error" message. */
        public int getCode() {
            return code;
        }
    }

    public final SysError error;
    public final int code;

    public SysException(SysError error, int code, String message) {
        super(message);
        this.error = error;
        this.code = code;
    }

    public String description() {
        return error + "(" + code + "): " + getMessage();
    }
}
