// Plain stand-in for the cloud REST service (not the real service): an error reply.
package com.teldevio.stub.server;

/** Thrown by a handler; the server answers with the status and {"error": code, "message": message}. */
class ApiError extends RuntimeException {
    final int status;
    final String code;

    ApiError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
