/*
 * Wraps an SDK failure message, optionally with its underlying cause, in a checked exception that
 * callers must handle.
 */
package com.telrinia.sdk.eztoken.exception;

/**
 * Checked failure of an EzTokenSDK operation: a malformed code or reply, an unknown account, a
 * wrong PIN or a keystore error.
 */
public class EzException extends Exception {

    public EzException(String message) {
        super(message);
    }

    public EzException(String message, Throwable cause) {
        super(message, cause);
    }
}
