package com.valtevik.translator.cache;

/**
 * Checked, so callers must handle a failure to set up the AI reply cache.
 */
public class CacheException extends Exception {
    private static final long serialVersionUID = 1L;

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
