package com.teldevio.home.exception;

/**
 * A data item that fails its checks, or that Cache does not hold. code tells the failing check
 * apart within its error kind.
 */
public class DataException extends SpriteException {

    public enum DataError {
        InvalidPropertyError,
        InvalidCollectionPropertyError,
        ModifyReadOnlyFieldError,
        NonExistError
    }

    public final DataError error;
    public final int code;

    public DataException(DataError error, int code, String message) {
        super(message);
        this.error = error;
        this.code = code;
    }

    @Override
    public String description() {
        return error + "(" + code + "): " + getMessage();
    }
}
