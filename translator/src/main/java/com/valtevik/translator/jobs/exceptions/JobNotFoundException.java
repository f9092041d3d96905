package com.valtevik.translator.jobs.exceptions;

/**
 * Exception thrown when a job with the given id is not found
 */
public class JobNotFoundException extends JobException {
    private static final long serialVersionUID = 320237653642081922L;
    
    public JobNotFoundException(final String jobId) {
        // The id is stored and also built into the message. A null id shows up as "null".
        super(jobId, "Job not found for the given id: " + jobId);
    }
}
