package com.valtevik.translator.plugin.ui.monitoring;

import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.jobs.events.EndBatchTranslationUnitsEvent;
import com.valtevik.translator.jobs.events.EndTranslationUnitEvent;
import com.valtevik.translator.jobs.events.StartChunksTranslationEvent;
import com.valtevik.translator.jobs.events.StartFileChunkTranslationEvent;
import com.valtevik.translator.jobs.events.StartRetranslationEvent;
import com.valtevik.translator.jobs.events.StartTranslationUnitsEvent;
import com.valtevik.translator.jobs.events.StartValidationUnitsEvent;
import com.valtevik.translator.jobs.events.TranslationCompletedEvent;
import com.valtevik.translator.jobs.events.TranslationEvent;
import com.valtevik.translator.jobs.exceptions.JobNotFoundException;
import com.valtevik.translator.jobs.exceptions.TokenConsumptionException;
import com.valtevik.translator.jobs.execution.TranslationJobPhase;
import com.valtevik.translator.jobs.execution.TranslationProgressState;
import com.valtevik.translator.jobs.monitor.TranslationMonitor;
import com.valtevik.translator.plugin.ui.components.TUTimeAverage;
import com.valtevik.translator.plugin.ui.components.UITranslationJobProgressState;
import com.valtevik.translator.plugin.ui.panels.TranslationTasksPanel;
import com.valtevik.translator.plugin.ui.util.TextUtil;
import com.valtevik.translator.plugin.ui.util.TokenConfirmationHelper;
import com.valtevik.translator.util.ExceptionHandlerUtil;

import java.time.Instant;

import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Implementation of {@link TranslationMonitor} that updates the UI state.
 */
@Slf4j
public class UITranslationMonitor implements TranslationMonitor {
  
  /**
   * The panel that displays translation tasks.
   */
  private final TranslationTasksPanel tasksPanel;
  
  /**
   * The state of the job being monitored: the object the task list shows.
   */
  private volatile UITranslationJobProgressState jobState;
  
  /**
   * The translator access for job management.
   */
  private final AITranslatorAccess translatorAccess;
  
  /**
   * Helper to calculate average time per unit for estimation.
   */
  private TUTimeAverage translationTimeAverage = new TUTimeAverage();
  
  /**
   * Timestamp when batch translation started.
   */
  private long batchStartTime;
  
  /**
   * Constructs a UITranslationMonitor.
   *
   * @param jobState       State of the job to monitor
   * @param tasksPanel     Panel to update when state changes
   * @param translatorAccess Access to translator for job management
   */
  public UITranslationMonitor(
      UITranslationJobProgressState jobState,
      TranslationTasksPanel tasksPanel,
      AITranslatorAccess translatorAccess) {
    this.jobState = jobState;
    this.tasksPanel = tasksPanel;
    this.translatorAccess = translatorAccess;
  }

  /**
   * Sets the state object that the task list shows for the job after a refresh.
   *
   * @param jobState the new state of the job
   */
  public void setJobState(UITranslationJobProgressState jobState) {
    this.jobState = jobState;
  }

  @Override
  public void handleTranslationEvent(TranslationEvent event) {
    log.debug("Translation event received for job {}: {}", jobState.getJobId(), event);
    // State is updated on the calling thread. A refresh is queued on the EDT after every event,
    // including unhandled types.
    switch (event.getEventType()) {
      case TRANSLATION_UNIT_COMPLETED: {
        // Update UI counters
        jobState.setTranslatedUnits(jobState.getTranslatedUnits() + 1);
        log.debug("Translation unit completed for job {} - {}: {}",
            jobState.hashCode(), jobState.getJobId(), jobState.getTranslatedUnits());

        // Only consider non-cached translations for time estimation
        EndTranslationUnitEvent endUnitEvent = (EndTranslationUnitEvent) event;
        // Cached units finish almost instantly. Averaging them in would push the remaining-time
        // estimate too low, but they still count toward the translated units.
        if (!endUnitEvent.isCachedTranslation()) {
          translationTimeAverage.addData(endUnitEvent.getTranslationTime());
        }

        updateEstimatedTranslationTime();
        break;
      }
      case START_BATCH_TRANSLATION_UNITS: {
        // Record start time for batch
        batchStartTime = System.currentTimeMillis();
        break;
      }
      case END_BATCH_TRANSLATION_UNITS: {
        // Process completed batch
        EndBatchTranslationUnitsEvent endBatchEvent = (EndBatchTranslationUnitsEvent) event;
        // This relies on a START_BATCH_TRANSLATION_UNITS event having set batchStartTime for this
        // batch first.
        long batchDuration = System.currentTimeMillis() - batchStartTime;
        int batchSize = endBatchEvent.getBatchSize();

        // This guards against division by zero. An empty batch still refreshes the estimate from
        // earlier data.
        if (batchSize > 0) {
          // Calculate and record time per unit
          long durationPerUnit = batchDuration / batchSize;
          log.debug(
              "Batch translation completed. {} units in {} ms ({} ms/unit), total translated: {}",
              batchSize, batchDuration, durationPerUnit, jobState.getTranslatedUnits());
          translationTimeAverage.addData(durationPerUnit);
        } else {
          log.warn("Batch translation completed with zero batch size");
        }
        updateEstimatedTranslationTime();
        break;
      }
      case START_FILE_CHUNK_TRANSLATION: {
        // Update current file and phase
        StartFileChunkTranslationEvent startFileChunkEvent = (StartFileChunkTranslationEvent) event;
        jobState.setCurrentTranslatedFileName(startFileChunkEvent.getOriginalFileName());
        jobState.setCurrentPhase(TranslationJobPhase.TRANSLATING_CHUNK);
        break;
      }
      case START_RETRANSLATION: {
        // Set action for retranslation
        StartRetranslationEvent startRetranslationEvent = (StartRetranslationEvent) event;
        // Retries and validation carry no file name, so the shorter message format is used.
        setAction("Retrying_Translation_Units", startRetranslationEvent.getTuCount(), null);
        break;
      }
      case START_TRANSLATION_UNITS: {
        // Set action for new translation
        StartTranslationUnitsEvent startTranslationUnitEvent = (StartTranslationUnitsEvent) event;
        setAction("Translating_Units", startTranslationUnitEvent.getBatchSize(),
            jobState.getCurrentTranslatedFileName());
        break;
      }
      case START_VALIDATION_UNITS: {
        // Set action for validation
        StartValidationUnitsEvent startValidationUnitEvent = (StartValidationUnitsEvent) event;
        setAction("Validating_Units", startValidationUnitEvent.getBatchSize(), null);
        break;
      }
      case END_FILE_CHUNK_TRANSLATION:
        // Update translated chunks count
        jobState.setTranslatedChunks(jobState.getTranslatedChunks() + 1);
        jobState.setTranslatedUnits(jobState.getTranslatedUnits()); // Keep units in sync
        break;
      case START_CHUNKS_TRANSLATION: {
        // Initialize totals at start
        StartChunksTranslationEvent startChunksEvent = (StartChunksTranslationEvent) event;
        // The total set here is the baseline that updateEstimatedTranslationTime subtracts
        // translated units from.
        jobState.setTotalUnits(startChunksEvent.getTotalTranslationUnits());
        jobState.setTotalChunks(startChunksEvent.getTotalChunks());
        break;
      }
      case TRANSLATION_COMPLETED:
        // Set final state details
        TranslationCompletedEvent translationCompletedEvent = (TranslationCompletedEvent) event;
        jobState.setEndTime(translationCompletedEvent.getEndTime());
        jobState.setTranslationDuration(translationCompletedEvent.getTranslationDuration());
        break;
      default:
        // Other event types don't require special handling
        break;
    }

    // Refresh UI on EDT
    SwingUtilities.invokeLater(() -> tasksPanel.refreshTask(jobState.getJobId(), jobState));
  }

  /**
   * Calculates and updates the estimated remaining translation time.
   */
  private void updateEstimatedTranslationTime() {
    final long averageTimePerUnit = translationTimeAverage.getAverage();
    // A value of -1 means "no estimate yet". It stays -1 until the average has at least one
    // sample.
    long estimatedTranslationTime = -1;

    if (averageTimePerUnit != -1) {
      // Calculate based on remaining units and average translation time
      final int remainingUnits = jobState.getTotalUnits() - jobState.getTranslatedUnits();
      // The multiplication is done in long and then truncated to whole seconds. For example, an
      // 800 ms average with 50 remaining units gives 40000 / 1000 = 40 s.
      estimatedTranslationTime = (averageTimePerUnit * remainingUnits) / 1000; // Convert ms to seconds
      log.debug("Estimated translation time: {} seconds. Remaining units: {}",
          estimatedTranslationTime, remainingUnits);
    }
    jobState.setEstimatedTranslationTime(estimatedTranslationTime);
  }
  
  /**
   * Updates translation progress for a single operation.
   *
   * @param tuTranslated Number of translation units processed
   * @param operation    Current operation phase
   */
  public void updateProgress(int tuTranslated, TranslationJobPhase operation) {
    log.debug("Progress update for job {}: {} units translated, phase: {}",
        jobState.getJobId(), tuTranslated, operation);
    jobState.setTranslatedUnits(tuTranslated);
    jobState.setCurrentPhase(operation);
    // Unlike event handling, this refreshes every task row, not only this job's row.
    SwingUtilities.invokeLater(() -> tasksPanel.refreshTasks());
  }

  /**
   * Handles exceptions during translation.
   *
   * @param e Exception that occurred
   */
  public void handleException(Throwable e) {
    // Token-limit failures never reach the error dialog. Instead the limit is raised and the job
    // is resumed.
    if (e instanceof TokenConsumptionException) {
      handleTokenConsumptionException((TokenConsumptionException) e);
      return;
    }

    // Check if exception should be shown to user
    final boolean shouldShowException = ExceptionHandlerUtil.shouldShowErrorMessage(e);

    // Both branches store the message in the job state, and only errors meant for the user are
    // logged at error level.
    if (shouldShowException) {
      log.error("Translation exception occurred for job {}: {}",
          jobState.getJobId(), e.getMessage(), e);
    } else {
      log.debug("Translation exception occurred for job {}: {}",
          jobState.getJobId(), e.getMessage(), e);
    }

    // Store exception message and update UI
    jobState.setLastExceptionMessage(e.getMessage());
    // Swing components are only touched on the EDT. The list is refreshed before any error dialog
    // appears.
    SwingUtilities.invokeLater(() -> {
      tasksPanel.refreshTasks();
      if (shouldShowException) {
        PluginWorkspaceProvider.getPluginWorkspace()
            .showErrorMessage(e.getMessage(), e);
      }
    });
  }

  /**
   * Handles token consumption exceptions by adjusting limits and allowing retry.
   *
   * @param e Token consumption exception
   */
  private void handleTokenConsumptionException(TokenConsumptionException e) {
    // If the job is unknown, nothing is changed: the limit stays, no resume is queued and the
    // error is only logged.
    try {
      // Store exception message
      jobState.setLastExceptionMessage(e.getMessage());

      // Increase token threshold to allow more tokens
      translatorAccess.setMaxTokensLimit(getJobId(),
          TokenConfirmationHelper
              .calculateIncreasedThreshold(
                  translatorAccess.getJobDetails(getJobId()).getMaxTokensLimit()));
      
      // Prepare for resumption by clearing confirmation flags
      TokenConfirmationHelper.removeConfirmedJob(getJobId());

      // Update UI and trigger resumption
      SwingUtilities.invokeLater(() -> {
        tasksPanel.refreshTasks();
        // The resume is queued on the EDT after the refresh, so it runs after this method returns.
        tasksPanel.triggerResume(getJobId());
      });
    } catch (JobNotFoundException ex) {
      log.error(ex.getMessage());
    }
  }

  /**
   * Gets the job ID associated with this monitor.
   *
   * @return The unique identifier for the translation job
   */
  public String getJobId() {
    // The ID comes from the job state supplied at construction, so this monitor reports on a
    // single job only.
    return jobState.getJobId();
  }
  
  /**
   * Called when translation job state changes.
   *
   * @param state          New job state
   * @param lastUpdateTime Last update timestamp
   * @param endTime        End timestamp if completed
   */
  public void onJobStateChanged(TranslationProgressState state, Instant lastUpdateTime, Instant endTime) {
    // No UI refresh is queued here, so the change shows up on the next refresh.
    jobState.setState(state);
    jobState.setLastUpdateTime(lastUpdateTime);
    jobState.setEndTime(endTime);
  }
  
  /**
   * Sets the current action display text.
   *
   * @param tagKey     Resource key for the action text
   * @param count      Number of units involved
   * @param fileName   Current file name being processed
   */
  private void setAction(String tagKey, Number count, String fileName) {
    String text;
    // A null fileName selects the format without a file argument, so the resource text must match
    // the argument count.
    text = (fileName != null)
            ? TextUtil.formatText(tagKey, count, fileName)
            : TextUtil.formatText(tagKey, count);
    jobState.setCurrentTranslationAction(text);
  }
}
