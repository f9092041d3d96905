package com.valtevik.translator.jobs.exceptions;

/**
 * Exception thrown when job scheduling is canceled because the JobManager is shutting down
 * or its ExecutorService has been terminated.
 */
public class JobManagerShutdownException extends JobException {
    private static final long serialVersionUID = 2613667657352145232L;
    
    /**
     * No job id is recorded here. The message refers to the executor service as a whole, not to
     * one job.
     */
    public JobManagerShutdownException() {
        super("Job executor service is shutting down");
    }
    
    public JobManagerShutdownException(final String message) {
        super(message);
    }
}
