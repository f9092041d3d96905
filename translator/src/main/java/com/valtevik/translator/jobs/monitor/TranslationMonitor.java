package com.valtevik.translator.jobs.monitor;

import com.valtevik.translator.jobs.events.TranslationEvent;
import com.valtevik.translator.jobs.execution.TranslationJobPhase;
import com.valtevik.translator.jobs.execution.TranslationProgressState;

import java.time.Instant;
import java.util.EventListener;

/**
 * Interface for monitoring translation process events.
 * Implementations of this interface can be used to monitor the progress and state 
 * of a translation job, handle translation events, and respond to job state changes.
 * 
 * The interface defines methods for:
 * - Handling translation events
 * - Updating and tracking progress
 * - Managing exceptions
 * - Responding to job state changes
 */
public interface TranslationMonitor extends EventListener  {

    /**
     * Handles specific translation events.
     * @param event The event to process
     */
  void handleTranslationEvent(TranslationEvent event);

    /**
     * Updates the progress of the translation operation.
     *
     * @param value The number of translated units
     * @param phase The current phase of the job
     */
    void updateProgress(int value, TranslationJobPhase phase);

    /**
     * Handles exceptions that occur during translation.
     */
    void handleException(Throwable e);

    /**
     * Handles changes in the translation job state.
     *
     * @param state Current state of the translation job
     * @param lastUpdateTime Time of the last update
     * @param endTime End time
     */
    void onJobStateChanged(
        TranslationProgressState state, Instant lastUpdateTime, Instant endTime);
}
