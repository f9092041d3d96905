package com.valtevik.translator.jobs.exceptions;

/**
 * Exception thrown when an operation is invalid for the current job state
 */
public class JobStateException extends JobException {
    private static final long serialVersionUID = -5239847593829471827L;
    
    /**
     * Both the job id and a message describing the rejected operation are required.
     */
    public JobStateException(final String jobId, final String message) {
        super(jobId, message);
    }
}
