/*
 * Lifecycle states of a job; a new TranslationJobContext starts as STOPPED.
 */
package com.valtevik.translator.jobs.execution;

public enum TranslationProgressState {
    RUNNING,
    STOPPED,
    COMPLETED,
    FAILED,
    QUEUED;
}
