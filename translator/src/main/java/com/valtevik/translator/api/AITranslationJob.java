package com.valtevik.translator.api;

import com.valtevik.translator.jobs.execution.TranslationJobPhase;
import com.valtevik.translator.jobs.execution.TranslationProgressState;

import java.time.Instant;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Represents a translation job with all its details and state information.
 * 
 * <p>
 * This class contains comprehensive information about a translation job
 * including progress tracking, timing information, and configuration details.
 * It is used to convey job status and results to external systems.
 * </p>
 *
 */
@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class AITranslationJob {

  private String jobId;
  private String jobName;
  private TranslationProgressState state;
  private TranslationJobPhase currentPhase;
  private int translatedUnits;
  private int totalUnits;
  private int totalChunks;
  private int translatedChunks;
  private Instant createdTime;
  private Instant endTime;
  private Instant lastUpdateTime;
  private String lastExceptionMessage;
  private String currentTranslatedFileName;
  private String origXliffFileName;
  /**
   * The builder leaves this at 0 when no duration is supplied.
   */
  @Builder.Default private long translationDuration = 0L;
  private String configurationName;
  private String initialXliffFilePath;
  private String initialMemoryFilePath;
  private String initialUserPromptFilePath;
  private String translationSettingsID;
  private String xliffPath;
  private String memoryPath;
  private String taskUserInstructionsPath;
  private long maxTokensLimit;
  private long estimatedTokens;

  /**
   * These state checks are false when state is null, and at most one of them is true at a time.
   */
  public boolean isRunning() {
    return state == TranslationProgressState.RUNNING;
  }

  public boolean isCompleted() {
    return state == TranslationProgressState.COMPLETED;
  }

  public boolean isFailed() {
    return state == TranslationProgressState.FAILED;
  }

  public boolean isStopped() {
    return state == TranslationProgressState.STOPPED;
  }

  /**
   * Checks if this job is equal to another object.
   * 
   * @param obj The object to compare with.
   * @return true if the objects are equal, false otherwise.
   */
  @Override
  public boolean equals(Object obj) {
    // Identity rests on jobId alone, so two snapshots of the same job taken at different progress
    // points compare equal.
    if (this == obj)
      return true;
    // Comparing exact classes means a subclass instance never equals an instance of this class.
    if (obj == null || getClass() != obj.getClass())
      return false;

    AITranslationJob other = (AITranslationJob) obj;
    return Objects.equals(jobId, other.jobId);
  }

  @Override
  public int hashCode() {
    // Hashes only jobId to stay consistent with equals. Jobs whose jobId is null all share one
    // hash bucket.
    return Objects.hash(jobId);
  }

  /**
   * Gets the translation duration in milliseconds.
   * 
   * @return The duration in milliseconds, or 0 if not set.
   */
  public long getTranslationDuration() {
    // Declared explicitly, so Lombok generates no getter for this field.
    return translationDuration;
  }

  /**
   * Returns a string representation of this job.
   * 
   * @return A string representation of this job.
   */
  @Override
  public String toString() {
    // Only the id and name are printed, so logging a job does not expose file paths or error text.
    return String.format("AITranslationJob {jobId='%s', jobName='%s'}", jobId, jobName);
  }
}
