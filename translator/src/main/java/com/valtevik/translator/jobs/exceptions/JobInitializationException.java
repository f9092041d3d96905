/*
 * Reports a failed job initialization. Its four constructors pair the message with an optional job
 * id and an optional cause, and pass them unchanged to the matching JobException constructor.
 */
package com.valtevik.translator.jobs.exceptions;

/**
 * Exception thrown when a job initialization fails
 */
public class JobInitializationException extends JobException {
    private static final long serialVersionUID = -3298475829374659182L;
    
    public JobInitializationException(final String message) {
        super(message);
    }
    
    public JobInitializationException(final String jobId, final String message) {
        super(jobId, message);
    }
    
    /**
     * Keeps the underlying failure as the cause so its stack trace stays attached.
     */
    public JobInitializationException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    public JobInitializationException(final String jobId, final String message, final Throwable cause) {
        super(jobId, message, cause);
    }
}
