package com.valtevik.translator.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default error handler that logs exceptions.
 * 
 * <p>This is the default implementation of {@link AITranslatorErrorHandler}
 * that logs exceptions to the system log.</p>
 * 
 */
public class LoggingAITranslatorErrorHandler implements AITranslatorErrorHandler {
    
    private static final Logger log = LoggerFactory.getLogger(LoggingAITranslatorErrorHandler.class);
    
    /**
     * {@inheritDoc}
     * 
     * <p>This implementation logs the exception with an error level.</p>
     */
    @Override
    public void handleException(Exception e) {
        // Every exception is logged with the same shutdown message and full stack trace, whatever
        // operation raised it.
        log.error("Error during plugin shutdown", e);
    }
}
