/*
 * Captures a translation job's identity, state, phase, counters, limits and input file locations
 * in a plain Jackson-serializable object. fromJob reads the job and its TranslationJobContext,
 * converts the job's XLIFF and memory paths into strings relative to the persistence folder, and
 * packs unit and chunk counters into TUStats and input references into UserInput. The no-argument
 * constructors and Lombok setters let Jackson rebuild a snapshot from JSON, and the JSON keys are
 * fixed by the JsonProperty annotations rather than by the field names.
 */
package com.valtevik.translator.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.translator.jobs.execution.TranslationJob;
import com.valtevik.translator.jobs.execution.TranslationJobContext;
import com.valtevik.translator.jobs.execution.TranslationJobPhase;
import com.valtevik.translator.jobs.execution.TranslationProgressState;

import java.nio.file.Path;
import java.time.Instant;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
@NoArgsConstructor
public class JobSnapshot {

	@JsonProperty("jobId")
	String jobId;
	@JsonProperty("jobName")
	String jobName;
	@JsonProperty("state")
	TranslationProgressState state;
	@JsonProperty("currentPhase")
	TranslationJobPhase currentPhase;
	@JsonProperty("tuStats")
	TUStats tuStats;
	@JsonProperty("creationTime")
	Instant creationTime;
	@JsonProperty("endTime")
	Instant endTime;
	@JsonProperty("lastUpdateTime")
	Instant lastUpdateTime;
	@JsonProperty("lastError")
	String lastError;
	@JsonProperty("maxTransUnitsPerChunk")
	int maxTransUnitsPerChunk;
	@JsonProperty("maxTokensLimit")
	long maxTokensLimit;
	@JsonProperty("estimatedTokens")
	long estimatedTokens;
	@JsonProperty("userInput")
	UserInput userInput;
	
	/**
	 * The parameter order differs from the field order: userInput comes before lastError, and the
	 * name parameter is stored as jobName, so positional callers must follow this signature.
	 */
	public JobSnapshot(String jobId, String name, TranslationProgressState state, TranslationJobPhase currentPhase,
			TUStats statistics, Instant creationTime,
			Instant endTime, Instant lastUpdateTime, UserInput userInput, String lastError,
			int maxTransUnitsPerChunk, long maxTokensLimit, long estimatedTokens) {
		this.jobId = jobId;
		this.jobName = name;
		this.state = state;
		this.currentPhase = currentPhase;
		this.tuStats = statistics;
		this.creationTime = creationTime;
		this.endTime = endTime;
		this.lastUpdateTime = lastUpdateTime;
		this.userInput = userInput;
		this.lastError = lastError;
		this.maxTransUnitsPerChunk = maxTransUnitsPerChunk;
		this.maxTokensLimit = maxTokensLimit;
		this.estimatedTokens = estimatedTokens;
	}
	
	/**
	 * Factory method to create a JobSnapshot from a job, with paths relative to the persistence folder.
	 */
	public static JobSnapshot fromJob(TranslationJob job,  Path persistenceFolder) {

		// The context holds the runtime values (state, phase, counters, timestamps, last error),
		// while the job itself supplies the paths and limits.
		TranslationJobContext context = job.getContext();
		
		String lastError = context.getLastExceptionMessage();
		String xliffPath = null;
		String memoryPath = null;
		int maxTransUnitsPerChunk  = 20;
        String translationSettingsID = null;


		// Path.relativize throws IllegalArgumentException when one path has a root and the other
		// does not, so both sides are made absolute against the working directory first.
		Path  persistenceFolderAbs = persistenceFolder;
		if(!persistenceFolder.isAbsolute()) {
			persistenceFolderAbs = persistenceFolder.toAbsolutePath();
		}
		Path xliffPathAbs = 	job.getXliffPath();
		if(xliffPathAbs != null) {
			if(!xliffPathAbs.isAbsolute()) {
				xliffPathAbs = xliffPathAbs.toAbsolutePath();
			}
			// For example, folder /data/jobs and file /data/jobs/j1/in.xlf give "j1/in.xlf"; a
			// file outside the folder gives a path starting with "..".
			xliffPath =  persistenceFolderAbs.relativize(xliffPathAbs).toString();
		}else {
			// A missing XLIFF path is only logged, and the snapshot is still built with a null
			// xliffPath.
			log.error("XLIFF path is null for job {}", job.getJobId());
		}
		// The memory path is optional; when it is null, memoryPath stays null and nothing is
		// logged.
		Path memoryPathAbs = job.getMemoryPath();
		if(memoryPathAbs != null) {
			if(!memoryPathAbs.isAbsolute()) {
				memoryPathAbs = memoryPathAbs.toAbsolutePath();
			}
			memoryPath = persistenceFolderAbs.relativize(memoryPathAbs).toString();
		}
		maxTransUnitsPerChunk = job.getMaxTransUnitsPerChunk();
		translationSettingsID = job.getTranslationSettingsID();
		

		// The three initial file paths are passed through unchanged and are not made relative to
		// the persistence folder.
		UserInput userInput = new UserInput(xliffPath,   job.getOrigXliffFileName(), memoryPath, translationSettingsID,
				job.getInitialXliffFilePath(),
				job.getInitialMemoryFilePath(),
				job.getInitialUserPromptFilePath()
				);
		TUStats  tuStats = new TUStats(context.getTranslatedUnits(), context.getTotalUnits(), context.getTotalChunks(), context.getTranslatedChunks());
		return new JobSnapshot(
				job.getJobId(),
				job.getJobName(),
				context.getState(),
				context.getCurrentPhase(),
				tuStats,
				context.getCreatedTime(),
				context.getEndTime(),
				context.getLastUpdateTime(),
				userInput,
				lastError,
				maxTransUnitsPerChunk ,
				job.getMaxTokensLimit(),
				job.getEstimatedTokens()
				);
	}
	
	@Override
	public String toString() {
		// Replaces the Lombok-generated toString with a short form; 15 of 40 units gives
		// "progress=15/40", and a null tuStats, as after no-argument construction, gives
		// "progress=0/0".
		return String.format("JobSnapshot{jobId='%s', jobName='%s', state=%s, progress=%d/%d, phase=%s}",
				jobId, jobName, state,
				tuStats != null ? tuStats.translatedUnits : 0,
						tuStats != null ? tuStats.totalUnits : 0,
								currentPhase);
	}
	
	/**
	 * Unit and chunk progress counters copied from the job context at the moment of the snapshot.
	 */
	@Data
	@NoArgsConstructor
	public
	static class TUStats{
		
		@JsonProperty("translatedUnits")
		int translatedUnits;
		@JsonProperty("totalUnits")
		int totalUnits;
		@JsonProperty("totalChunks")
		int totalChunks;
		@JsonProperty("translatedChunks")
		int translatedChunks;
		
		public TUStats(int translatedUnits, int totalUnits, int totalChunks, int translatedChunks) {
			this.translatedUnits = translatedUnits;
			this.totalUnits = totalUnits;
			this.totalChunks = totalChunks;
			this.translatedChunks = translatedChunks;
		}
		
	}
	
	/**
	 * File references and the settings ID that describe the job's input; the JSON key
	 * "translationSettings" holds the job's translation settings ID.
	 */
	@Data
	@NoArgsConstructor
	public
	static class UserInput{
		@JsonProperty("xliffPath")
		String xliffPath;

		@JsonProperty("origXliffFileName")
		String origXliffFileName;

		@JsonProperty("memoryPath")
        String memoryPath;

		@JsonProperty("translationSettings")
        String translationSettings;

		@JsonProperty("initialXliffFilePath")
		String initialXliffFilePath;

		@JsonProperty("initialMemoryFilePath")
		String initialMemoryFilePath;

		@JsonProperty("initialUserPromptFilePath")
		String initialUserPromptFilePath;

		/**
		 * Leaves the three initial file path fields null.
		 */
		public UserInput(String xliffPath, String origXliffFileName, String memoryPath, String translationSettings) {
			this.xliffPath = xliffPath;
			this.origXliffFileName = origXliffFileName;
			this.memoryPath = memoryPath;
			this.translationSettings = translationSettings;
		}

		public UserInput(String xliffPath, String origXliffFileName, String memoryPath, String translationSettings,
				String initialXliffFilePath, String initialMemoryFilePath, String initialUserPromptFilePath) {
			this.xliffPath = xliffPath;
			this.origXliffFileName = origXliffFileName;
			this.memoryPath = memoryPath;
			this.translationSettings = translationSettings;
			this.initialXliffFilePath = initialXliffFilePath;
			this.initialMemoryFilePath = initialMemoryFilePath;
			this.initialUserPromptFilePath = initialUserPromptFilePath;
		}
	}

}
