/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package com.valtevik.translator.jobs;

public class LoadPersistenceJobException extends Exception {
    public LoadPersistenceJobException(String message) {
        super(message);
    }

    public LoadPersistenceJobException(String message, Throwable cause) {
        super(message, cause);
    }
}
