package com.teldevio.home.exception;

import com.android.volley.VolleyError;

/**
 * A failure found by the app itself (validation, missing input). It travels through the same
 * Volley error listeners as network errors, so getMessage() is what screens show.
 */
public class SpriteException extends VolleyError {

    public SpriteException(String message) {
        super(message);
    }

    public String description() {
        return getClass().getSimpleName() + ": " + getMessage();
    }
}
