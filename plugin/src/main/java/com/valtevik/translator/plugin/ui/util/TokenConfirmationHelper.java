package com.valtevik.translator.plugin.ui.util;

import com.valtevik.translator.aitranslator.TranslationReportBuilder;
import com.valtevik.translator.api.AITranslationJob;
import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.jobs.exceptions.JobNotFoundException;
import com.valtevik.translator.jobs.execution.TranslationJobPhase;
import com.valtevik.translator.plugin.internationalization.Translator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Utility class for handling token estimation confirmation dialogs and job confirmation tracking.
 * <p>
 * Provides functionality to show token estimation confirmation dialogs before job execution,
 * track confirmed jobs in Oxygen's option storage, and manage token threshold adjustments
 * when limits are exceeded.
 * </p>
 * <p>
 * All confirmed job IDs are stored in Oxygen's persistent storage under the key
 * "oxygen.ai.translator.confirmed.jobs" as a comma-separated list.
 * </p>
 */
@Slf4j
public final class TokenConfirmationHelper {
  
  /** Translator for internationalized messages */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  
  /** The delimiter used for joining job IDs in option storage */
  private static final String JOB_ID_DELIMITER = ",";
  
  /** Token threshold increase factor for recovery scenarios (multiply by 2) */
  private static final double THRESHOLD_INCREASE_FACTOR = 2.0;
  
  /**
   * Private constructor to prevent instantiation of this utility class.
   */
  private TokenConfirmationHelper() {
    // Throwing, not just being private, also blocks instantiation through reflection.
    throw new UnsupportedOperationException("Utility class cannot be instantiated");
  }

  /**
   * Shows a token estimation confirmation dialog for a starting job and marks it as confirmed.
   * <p>
   * This method displays a token consumption estimation for jobs in the STARTING phase only.
   * For jobs in other phases, it shows a dialog asking whether the token limit should be increased.
   * </p>
   * 
   * @param jobId the job ID
   * @param translatorAccess the translator access for retrieving job information
   * @return true if the job should proceed, false if it should be cancelled
   */
  public static boolean showTokenConfirmationAndMarkJob(String jobId, AITranslatorAccess translatorAccess) {
    try {
      AITranslationJob jobDetails = translatorAccess.getJobDetails(jobId);
      if (jobDetails == null) {
        log.error("Job details not found for job: {}", jobId);
        // Paths that proceed without a dialog do not call markJobAsConfirmed, so isJobConfirmed
        // stays false for such jobs.
        return true; // Proceed without confirmation if job details not found
      }
      
      // If job is not in STARTING phase, ask the user whether to increase the token limit
      if (jobDetails.getCurrentPhase() != TranslationJobPhase.STARTING) {
        // Any phase other than STARTING is treated as a limit hit. The job's current max limit is
        // passed as the new threshold, and the dialog shows half of it as the old one; for
        // example, 200000 is shown as 100000 going to 200000.
        return showThresholdExceededDialog(jobDetails.getJobName(), jobId, jobDetails.getMaxTokensLimit());
      }
      
      // For starting jobs, show token estimation as usual
      String xliffPath = jobDetails.getInitialXliffFilePath();
      // A null or empty path is handled the same as a file that does not exist.
      Path xliffFile = (xliffPath != null && !xliffPath.isEmpty()) ? Paths.get(xliffPath) : null;
      
      if (xliffFile == null || !Files.exists(xliffFile)) {
        log.warn("XLIFF file not found for job: {}", jobId);
        return true; // Proceed without confirmation if file not found
      }
      
      // Format the estimated tokens using short format (K, M) for better readability
      String formattedTokens = TranslationReportBuilder.formatCharsNumbersShort(jobDetails.getEstimatedTokens());
      String configInfo = buildConfigurationInfo(jobDetails);
      
      String message = TextUtil.formatText(TRANSLATOR.getTranslation("Token_Estimation_Message"), formattedTokens, configInfo);
      int result = PluginWorkspaceProvider.getPluginWorkspace().showConfirmDialog(
          TRANSLATOR.getTranslation("Token_Estimation_Title"),
          message,
          new String[]{TRANSLATOR.getTranslation("Start"), TRANSLATOR.getTranslation("Cancel")},
          new int[]{1, 0} // OK=1, Cancel=0
      );
      
      // Only 1, the Start button, continues. Any other result, including values the button array
      // does not define, cancels.
      if (result != 1) { // Cancel was pressed
        return false;
      }
      
      // User confirmed, mark job as confirmed
      markJobAsConfirmed(jobId);
      return true;
      
    } catch (JobNotFoundException ex) {
      log.error("Failed to get job details for token estimation: {}", jobId, ex);
      return true; // Proceed without confirmation if job details not found
    }
  }
  
  /**
   * Checks if a job has been confirmed by the user in previous interactions.
   * 
   * @param jobId the job ID to check
   * @return true if the job has been confirmed, false otherwise
   */
  public static boolean isJobConfirmed(String jobId) {
    if (jobId == null || jobId.isEmpty()) {
      return false;
    }
    
    // The same option key is repeated in three methods and must stay identical in each. The value
    // is a comma-joined set of IDs in no defined order.
    String confirmedJobsStr = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(
        "oxygen.ai.translator.confirmed.jobs", "");
    if (confirmedJobsStr.isEmpty()) {
      return false;
    }
    
    Set<String> confirmedJobs = parseConfirmedJobs(confirmedJobsStr);
    return confirmedJobs.contains(jobId);
  }
  
  /**
   * Removes a job ID from the confirmed jobs list.
   * 
   * @param jobId the job ID to remove
   */
  public static void removeConfirmedJob(String jobId) {
    if (jobId == null || jobId.isEmpty()) {
      return;
    }
    
    String confirmedJobsStr = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(
        "oxygen.ai.translator.confirmed.jobs", "");
    if (confirmedJobsStr.isEmpty()) {
      return;
    }
    
    Set<String> confirmedJobs = parseConfirmedJobs(confirmedJobsStr);
    confirmedJobs.remove(jobId);
    
    // Removing the last ID writes an empty string instead of deleting the option. Readers treat
    // that the same as an absent option.
    String updatedStr = confirmedJobs.isEmpty() ? "" : String.join(JOB_ID_DELIMITER, confirmedJobs);
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setOption(
        "oxygen.ai.translator.confirmed.jobs", updatedStr);
  }

  /**
   * Parses the comma-separated confirmed jobs string into a set.
   * 
   * @param confirmedJobsStr the comma-separated string of job IDs
   * @return a set containing all job IDs
   */
  private static Set<String> parseConfirmedJobs(String confirmedJobsStr) {
    if (confirmedJobsStr == null || confirmedJobsStr.isEmpty()) {
      return new HashSet<>();
    }
    
    // Job IDs must not contain commas, or they are split into separate entries. Trailing empty
    // fields are dropped by split; an inner ",," yields an empty ID.
    String[] jobIds = confirmedJobsStr.split(JOB_ID_DELIMITER);
    return new HashSet<>(Arrays.asList(jobIds));
  }
  
  /**
   * Builds configuration info string from job details.
   * 
   * @param jobDetails the job details
   * @return formatted configuration info with quotes around the configuration name
   */
  private static String buildConfigurationInfo(AITranslationJob jobDetails) {
    String configName = jobDetails != null ? jobDetails.getConfigurationName() : null;
    if (configName == null || configName.trim().isEmpty()) {
      configName = TRANSLATOR.getTranslation("Unknown_Configuration");
    }
    
    return "\"" + configName + "\"";
  }
  
  /**
   * Marks a job as confirmed in the option storage.
   * 
   * @param jobId the job ID to mark as confirmed
   */
  static void markJobAsConfirmed(String jobId) {
    if (jobId == null || jobId.isEmpty()) {
      return;
    }

    String confirmedJobsStr = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(
                                                                                                         "oxygen.ai.translator.confirmed.jobs", "");

    // Going through the set means a repeated confirmation adds no duplicate. The rewritten string
    // follows HashSet order, not insertion order.
    Set<String> confirmedJobs = parseConfirmedJobs(confirmedJobsStr);
    confirmedJobs.add(jobId);

    String updatedStr = String.join(JOB_ID_DELIMITER, confirmedJobs);
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setOption(
                                                                               "oxygen.ai.translator.confirmed.jobs", updatedStr);
  }

  /**
   * Shows a dialog informing the user about token limit exceeded and asks for confirmation
   * to increase the token limit for the affected job.
   * 
   * @param jobName the name of the job that exceeded the limit
   * @param jobId the ID of the job to mark as confirmed if user agrees
   * @param newThreshold the new threshold value after doubling
   * @return true if user confirmed to increase the limit and continue, false otherwise
   */
  private static boolean showThresholdExceededDialog(String jobName, String jobId, long newThreshold) {
    try {
      // Format the threshold values using short format (K, M) for better readability
      String formattedCurrentTokens = TranslationReportBuilder.formatCharsNumbersShort(calculateDecreasedThreshold(newThreshold));
      String formattedNewTokens = TranslationReportBuilder.formatCharsNumbersShort(newThreshold);
      
      // Build the localized message
      String message = TextUtil.formatText(TRANSLATOR.getTranslation("Token_Limit_Exceeded_Message"), jobName, formattedCurrentTokens, formattedNewTokens);
      
      int result = PluginWorkspaceProvider.getPluginWorkspace().showConfirmDialog(
          TRANSLATOR.getTranslation("Token_Limit_Exceeded_Title"),
          message,
          new String[]{TRANSLATOR.getTranslation("Increase_Limit"), TRANSLATOR.getTranslation("Cancel")},
          new int[]{1, 0} // OK=1, Cancel=0
      );
      
      // Only 1, Increase_Limit, confirms and marks the job. Every other result leaves storage
      // unchanged.
      boolean confirmed = result == 1; // OK was pressed
      if (confirmed) {
        // User confirmed, mark job as confirmed
        markJobAsConfirmed(jobId);
      }
      
      return confirmed;
      
    } catch (Exception e) {
      log.error("Failed to show token threshold exceeded dialog", e);
      return false;
    }
  }
  
  /**
   * Gets the current token threshold for a specific job.
   * 
   * @param jobId the job ID
   * @param translatorAccess the translator access for retrieving job information
   * @return the current token limit, or -1 if it cannot be determined
   */
  public static long getCurrentTokenThreshold(String jobId, AITranslatorAccess translatorAccess) {
    // Returns -1 both when the details are null and when JobNotFoundException is thrown.
    long currentThreshold = -1;
    try {
      AITranslationJob job = translatorAccess.getJobDetails(jobId);
      if (job == null) {
        log.warn("Job not found for ID: {}", jobId);
        return currentThreshold;
      }
      currentThreshold = job.getMaxTokensLimit();
    } catch (JobNotFoundException e) {
      log.debug("Job not found when retrieving token threshold for job: {}", jobId, e);
    }
    
    return currentThreshold;
  }
  
  /**
   * Calculates an increased threshold value by multiplying by the standard factor.
   * 
   * @param currentThreshold the current threshold
   * @return the increased threshold value
   */
  public static long calculateIncreasedThreshold(long currentThreshold) {
    // The product goes through double: 1500 gives 3000. Above 2^53 precision is lost, and results
    // beyond Long.MAX_VALUE are clamped to it by the cast.
    return (long) Math.ceil(currentThreshold * THRESHOLD_INCREASE_FACTOR);
  }
  
  /**
   * Calculates a decreased threshold value by dividing by the standard factor.
   * 
   * @param currentThreshold the current threshold
   * @return the decreased threshold value
   */
  public static long calculateDecreasedThreshold(long currentThreshold) {
    // floor rounds toward negative infinity, so 7 gives 3 and the -1 sentinel stays -1.
    return (long) Math.floor(currentThreshold / THRESHOLD_INCREASE_FACTOR);
  }
}
