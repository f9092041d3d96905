/*
 * Persists a job whenever a chunk finishes translating or progress is reported during the
 * TRANSLATING_CHUNK phase, by calling saveJob with the job ID fixed at construction. Exceptions
 * and state changes are ignored, so they trigger no save here.
 */
package com.valtevik.translator.jobs;

import com.valtevik.translator.jobs.events.TranslationEvent;
import com.valtevik.translator.jobs.execution.TranslationJobPhase;
import com.valtevik.translator.jobs.execution.TranslationProgressState;
import com.valtevik.translator.jobs.monitor.TranslationMonitor;

import java.time.Instant;

public class SaveJobStateMonitor implements TranslationMonitor {
	
	private TranslationJobPersistence persistence;
	private String jobId;
	
	public SaveJobStateMonitor(TranslationJobPersistence persistence, String jobId) {
		this.persistence = persistence;
		this.jobId = jobId;
	}

	@Override
	public void handleTranslationEvent(TranslationEvent event) {
		// Every other event type is ignored.
		if (event.getEventType() == TranslationEvent.TranslationEventType.END_FILE_CHUNK_TRANSLATION) {
			persistence.saveJob(jobId);
		}
	}
	
	@Override
	public void updateProgress(int tuTranslated, TranslationJobPhase operation) {
		if (operation == TranslationJobPhase.TRANSLATING_CHUNK) {
			persistence.saveJob(jobId);
		}
	}
	
	/**
	 * Intentionally empty, so a failure by itself does not save the job.
	 */
	@Override
	public void handleException(Throwable t) {
		
	}

	@Override
	public void onJobStateChanged(TranslationProgressState state, Instant lastUpdateTime, Instant endTime) {
		// Do nothing
	}

}
