/*
 * Builds a single-part multipart/form-data body from a FileBean: the part header, then the file
 * bytes, then the closing boundary, with the same boundary that getBodyContentType declares. The
 * request gets one attempt of up to a minute and no caching. The reply bytes are decoded with the
 * charset from the response headers, falling back to UTF-8, and passed to the listener as text.
 */
package com.teldevio.home.serverAPI;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Uploads one file as a multipart/form-data POST and hands the reply on as text.
 */
public class PostUploadRequest extends Request<String> {

    /** Gets the reply text, or the failure. */
    public interface ResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
    }

    /**
     * Used both in the content type and in the body, so the two must match; the file bytes must
     * not contain it.
     */
    private static final String BOUNDARY = "----TeldevioUploadBoundary";
    /** A firmware upload to a device is slow: one try, a minute long. */
    private static final int TIMEOUT_MS = 60 * 1000;

    private final FileBean fileBean;
    private final ResponseListener<String> listener;

    public PostUploadRequest(String url, FileBean fileBean, ResponseListener<String> listener) {
        super(Method.POST, url, listener);
        this.fileBean = fileBean;
        this.listener = listener;
        // DefaultRetryPolicy arguments: the timeout, 0 retries and a backoff multiplier of 1.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] value = fileBean.getValue();
        // When the file can't be read, the AuthFailureError makes Volley report the failure to the
        // error listener instead of sending anything.
        if (value == null) {
            throw new AuthFailureError("Cannot read " + fileBean.getFileName());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Multipart lines end in CRLF, and a blank line separates the part headers from the
            // file bytes.
            String head = "--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + fileBean.getParamName() + "\"; filename=\"" + fileBean.getFileName() + "\"\r\n"
                    + "Content-Type: " + fileBean.getMime() + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(value);
            // The closing boundary carries a trailing "--" to mark the end of the body.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AuthFailureError(e.getMessage());
        }
        return out.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            // Uses the charset named in Content-Type, or UTF-8 when none is given.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data, StandardCharsets.UTF_8);
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Null-checked before the reply text is delivered.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
