package com.valtevik.translator.api;

/**
 * Interface for handling exceptions.
 * 
 * <p>Implementations of this interface can provide custom error handling logic
 * such as logging, user notifications, or error recovery.</p>
 * 
 */
public interface AITranslatorErrorHandler {
    
    /**
     * Handles an exception that occurred during translator operations.
     * 
     * @param e The exception that occurred
     */
    void handleException(Exception e);
}
