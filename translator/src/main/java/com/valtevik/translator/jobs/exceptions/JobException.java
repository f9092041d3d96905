package com.valtevik.translator.jobs.exceptions;

/**
 * Checked base of the job exceptions, with the id of the job concerned when one is known.
 */
public class JobException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String jobId;

    public JobException(final String message) {
        this(null, message, null);
    }

    public JobException(final String jobId, final String message) {
        this(jobId, message, null);
    }

    public JobException(final String message, final Throwable cause) {
        this(null, message, cause);
    }

    public JobException(final String jobId, final String message, final Throwable cause) {
        super(message, cause);
        this.jobId = jobId;
    }

    /**
     * Null when the exception is not about one job.
     */
    public String getJobId() {
        return jobId;
    }
}
