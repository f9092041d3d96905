package com.valtevik.translator.jobs.execution;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * Stores the state of an ongoing translation job.
 */
@Slf4j
public class TranslationJobContext implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // Immutable field
    private final String jobId;
    
    // Thread-safe volatile fields (needed for multi-threaded access)
    private volatile TranslationProgressState state;
    private volatile int totalUnits;
    private volatile int translatedUnits;
    private volatile TranslationJobPhase currentPhase;
    private volatile Instant createdTime;
    private volatile Instant endTime;
    private volatile Instant lastUpdateTime;
    private volatile String lastExceptionMessage;

    // Thread-safe counters that should be serialized
    private volatile int totalChunks;
    /**
     * AtomicInteger is Serializable, so the count survives serialization.
     * incrementTranslatedChunks is atomic even with concurrent callers, while setTranslatedChunks
     * overwrites the value.
     */
    private final AtomicInteger translatedChunks = new AtomicInteger(0);
    
    // Transient fields (not serialized, must be reinitialized after deserialization)
    private transient AtomicBoolean stopped;
    protected transient TranslationEventsPublisher translationEventsPublisher;


    /**
     * Creates a new job context with the given id.
     *
     * @param jobId Unique identifier for the translation job
     */
    public TranslationJobContext(String jobId) {
        // createdTime stays null until setCreatedTime is called. The state starts as STOPPED even
        // though the stopped flag starts as false.
        this.jobId = jobId;

        this.state = TranslationProgressState.STOPPED;
        this.translatedUnits = 0;
        this.lastUpdateTime = Instant.now();
        this.currentPhase = TranslationJobPhase.STARTING;
        
        // Initialize transient fields
        initializeTransientFields();
    }
    
    /**
     * Initialize transient fields after deserialization or construction
     */
    private void initializeTransientFields() {
        // Runs from both the constructor and readObject. A deserialized context starts with the
        // flag not stopped and a new, empty publisher, so previously registered listeners are
        // gone.
        this.stopped = new AtomicBoolean(false);
        this.translationEventsPublisher = new TranslationEventsPublisher();
    }
    
    /**
     * Reinitialize transient fields after deserialization
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Deserialize non-transient fields
        in.defaultReadObject();
        
        // Reinitialize transient fields
        initializeTransientFields();
    }

    public String getJobId() {
        return jobId;
    }

    public TranslationProgressState getState() {
        return state;
    }

    /**
     * The state is updated before listeners run, so getState inside a listener returns the new
     * value. endTime is whatever was last set, so call setEndTime before setState(COMPLETED) if
     * listeners need the end time.
     */
    public void setState(TranslationProgressState state) {
        this.state = state;
        this.lastUpdateTime = Instant.now();
        translationEventsPublisher.fireJobStateChanged(state, lastUpdateTime, endTime);
    }

    public int getTranslatedUnits() {
        return translatedUnits;
    }

    public TranslationJobPhase getCurrentPhase() {
        return currentPhase;
    }

    /**
     * Listeners run before lastUpdateTime moves, so during the callback they still see the
     * previous timestamp. If a listener throws, the timestamp is not updated.
     */
    public final void updateProgress(int currentTranslatedUnits, TranslationJobPhase operation) {
        this.translatedUnits = currentTranslatedUnits;
        this.currentPhase = operation;
        translationEventsPublisher.updateProgress(currentTranslatedUnits, operation);
        lastUpdateTime = Instant.now();
    }

    public Instant getCreatedTime() {
        return createdTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    /**
     * Also sets lastUpdateTime to endTime. A null argument therefore makes lastUpdateTime null,
     * unlike setLastUpdateTime.
     */
    public void setEndTime(Instant endTime) {
        this.endTime = endTime;
        this.lastUpdateTime = endTime;
    }

    public Instant getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public String getLastExceptionMessage() {
        return this.lastExceptionMessage;
    }

    /**
     * Only the message is stored, not the Throwable. A null argument, or an exception without a
     * message, leaves it null.
     */
    public void setLastException(Throwable lastException) {
        this.lastExceptionMessage = lastException == null ? null : lastException.getMessage();
        lastUpdateTime = Instant.now();
    }

    /**
     * Checks if the job has been stopped.
     *
     * @return true if the job is stopped, false otherwise
     */
    public boolean isStopped() {
        // A missing flag is treated as not stopped.
        return stopped != null && stopped.get();
    }


    /**
     * The flag is set before setState, so shouldContinue already returns false even if a state
     * listener throws.
     */
    public void stop() {
        if (stopped == null) {
            stopped = new AtomicBoolean(false);
        }
        stopped.set(true);
        setState(TranslationProgressState.STOPPED);
    }


    /**
     * Only clears the flag. The state stays as it was, for example STOPPED, until setState is
     * called.
     */
    public void resume() {
        if (stopped == null) {
            stopped = new AtomicBoolean(false);
        }
        stopped.set(false);
    }


    // Chunk tracking methods
    // Thread-safe getters and setters for chunk tracking
    public int getTotalChunks() {
        return totalChunks;
    }
    
    public void setTotalChunks(int totalChunks) {
        this.totalChunks = totalChunks;
        this.lastUpdateTime = Instant.now();
    }
    
    public int getTranslatedChunks() {
        return translatedChunks.get();
    }
    
    public void setTranslatedChunks(int translatedChunks) {
        this.translatedChunks.set(translatedChunks);
        this.lastUpdateTime = Instant.now();
    }
    
    public void incrementTranslatedChunks() {
        this.translatedChunks.incrementAndGet();
        this.lastUpdateTime = Instant.now();
    }
    
    public boolean shouldContinue() {
        return !this.isStopped() && !this.translationEventsPublisher.isCanceled();
    }
    
    /**
     * Set the job creation time
     * 
     * @param creationTime The creation time to set
     */
    public void setCreatedTime(Instant creationTime) {
        this.createdTime = creationTime;
        this.lastUpdateTime = Instant.now();
    }

    /**
     * Sets the total number of units in the job
     * 
     * @param totalUnits The total number of units
     */
    public void setTotalUnits(int totalUnits) {
        this.totalUnits = totalUnits;
    }
    
    /**
     * Gets the total number of units in the job
     * 
     * @return The total number of units
     */
    public int getTotalUnits() {
        return totalUnits;
    }
    
    /**
     * Sets the last update time of the job context
     * 
     * @param lastUpdateTime The update time to set
     */
    public void setLastUpdateTime(Instant lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
        // If lastUpdateTime is null, set current time
        if (this.lastUpdateTime == null) {
            this.lastUpdateTime = Instant.now();
        }
    }
    
    /**
     * Resets the job context to a clean state
     */
    public void resetState() {


        // The fields are assigned directly, not through setState, so no listener is notified.
        // jobId and createdTime are kept. getLastUpdateTime returns null until the next update.
        this.state = TranslationProgressState.STOPPED;
        this.totalUnits = 0;
        this.translatedUnits = 0;
        this.currentPhase = TranslationJobPhase.STARTING;
        this.endTime = null;
        this.lastUpdateTime = null;
        this.lastExceptionMessage = null;

        this.totalChunks = 0;
        this.translatedChunks.set(0);

        // The job is left stopped: shouldContinue returns false until resume is called.
        this.stopped.set(true);
    }

}
