package com.valtevik.translator.plugin.ui.components;

import com.valtevik.translator.api.AITranslationJob;
import com.valtevik.translator.jobs.execution.TranslationJobPhase;
import com.valtevik.translator.jobs.execution.TranslationProgressState;

import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Mutable through the setters. Avoid changing jobId while an instance is in a hash-based
 * collection, since the hash depends on it.
 */
@Getter
@Setter
@Builder
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class UITranslationJobProgressState {

	/**
	 * Equality and hash code use jobId only, so two snapshots of the same job with different
	 * progress compare equal.
	 */
	@EqualsAndHashCode.Include
	private String jobId;

	private String jobName;

	private TranslationProgressState state;

	private TranslationJobPhase currentPhase; // Current translation phase

	// Unit progress (translation units within XLIFF files)
	private int translatedUnits;
	private int totalUnits;
	
	// Chunk progress (groups of units sent to AI service)
	private int totalChunks;
	private int translatedChunks;
	
	private String currentTranslatedFileName;

	private String lastExceptionMessage;

	// Time-related fields
	private Instant startTime;       // When translation started
	private Instant createdTime;     // When job was created
	private Instant endTime;         // When job was completed/cancelled/failed
	private Instant lastUpdateTime;  // Last time state was updated

	private String origXliffFileName;

	private long estimatedTranslationTime;

	private long translationDuration;
	
	private String configurationName;
	
	private String currentTranslationAction;

	/**
	 * Create a UITranslationJobProgressState from an AITranslationJob
	 * 
	 * @param job The AITranslationJob to convert
	 * @return A new UITranslationJobProgressState populated with data from the job
	 */
	public static UITranslationJobProgressState from(AITranslationJob job) {
		// job must not be null. startTime and createdTime both take job.getCreatedTime().
		// estimatedTranslationTime and currentTranslationAction are not set here, so they keep 0
		// and null.
		return UITranslationJobProgressState.builder()
				.jobId(job.getJobId())
				.jobName(job.getJobName())
				.state(job.getState())
				.currentPhase(job.getCurrentPhase())
				.translatedUnits(job.getTranslatedUnits())
				.totalUnits(job.getTotalUnits())
				.totalChunks(job.getTotalChunks())
				.translatedChunks(job.getTranslatedChunks())
				.currentTranslatedFileName(job.getCurrentTranslatedFileName())
				.lastExceptionMessage(job.getLastExceptionMessage())
				.origXliffFileName(job.getOrigXliffFileName())
				.startTime(job.getCreatedTime())
				.createdTime(job.getCreatedTime())
				.endTime(job.getEndTime())
				.lastUpdateTime(job.getLastUpdateTime())
				.translationDuration(job.getTranslationDuration())
				.configurationName(job.getConfigurationName())
				.build();
	}
}
