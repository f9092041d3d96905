/*
 * Reports a failed job deletion, passing the job id and message to JobException.
 */
package com.valtevik.translator.jobs.exceptions;

public class JobDeletionException extends JobException {
    private static final long serialVersionUID = -983009559919621000L;
    
    public JobDeletionException(final String jobId, final String message) {
        super(jobId, message);
    }
}
