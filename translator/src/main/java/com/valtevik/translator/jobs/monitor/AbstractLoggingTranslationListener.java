package com.valtevik.translator.jobs.monitor;

import com.valtevik.translator.aitranslator.TranslationResult;
import com.valtevik.translator.aitranslator.batch.validator.AIBatchValidatorResult;
import com.valtevik.translator.jobs.events.BeginTranslationEvent;
import com.valtevik.translator.jobs.events.EndBatchTranslationUnitsEvent;
import com.valtevik.translator.jobs.events.EndFileChunkTranslationEvent;
import com.valtevik.translator.jobs.events.EndMergeChunksTranslationEvent;
import com.valtevik.translator.jobs.events.EndRetranslationEvent;
import com.valtevik.translator.jobs.events.EndSplitXliffFileTranslationEvent;
import com.valtevik.translator.jobs.events.EndTranslationUnitsEvent;
import com.valtevik.translator.jobs.events.EndValidationUnitsEvent;
import com.valtevik.translator.jobs.events.StartBatchTranslationUnitsEvent;
import com.valtevik.translator.jobs.events.StartFileChunkTranslationEvent;
import com.valtevik.translator.jobs.events.StartRetranslationEvent;
import com.valtevik.translator.jobs.events.StartTranslationUnitsEvent;
import com.valtevik.translator.jobs.events.StartValidationUnitsEvent;
import com.valtevik.translator.jobs.events.TranslationCompletedEvent;
import com.valtevik.translator.jobs.events.TranslationEvent;
import com.valtevik.translator.jobs.execution.TranslationJobPhase;
import com.valtevik.translator.jobs.execution.TranslationProgressState;
import com.valtevik.translator.util.TimeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Translation monitor that provides logging functionality.
 * This class handles various translation events and writes them to a writer in a
 * structured format, separating different phases of translation with clear headers.
 *
 * <p>The log structure includes:
 * <ul>
 *   <li>Translation start and completion</li>
 *   <li>XLIFF file splitting</li>
 *   <li>Chunk translation processing</li>
 *   <li>Validation and retranslation phases</li>
 *   <li>Chunk merging</li>
 * </ul>
 *
 * <p>This class implements a standardized format for logging translation events
 * with clear section separators and timestamps for each entry. It provides:
 * <ul>
 *   <li>Error logging</li>
 *   <li>Operation status updates</li>
 *   <li>Resource cleanup</li>
 * </ul>
 *
 */
@Slf4j
public class AbstractLoggingTranslationListener extends AbstractTranslationMonitor {

  /**
   * Number of spaces used for indentation at the top level of the log
   */
  private static final int INDENTATION_LEVEL = 2;

  /**
   * Writer responsible for writing log entries to the desired output.
   */
   private PrintWriter printWriter;

  /**
   * The underlying writer the log is written to.
   */
  protected Writer logWriter;

  /**
   * Stores the last known state of the translation job to detect state changes.
   */
  private TranslationProgressState lastState = null;

  /**
   * Character repeated to build the separator for major translation phase sections
   */
  private final String TRANSLATION_SEPARATOR = "=";

  /**
   * Character repeated to build the separator for subsections of the log
   */
  private final String SUMMARY_SEPARATOR = "-";
  /**
   * Standard width for section separators
   */
  private final int TRANSLATION_SEPARATOR_COUNT = 75;


  /**
   * Constructs a new AbstractLoggingTranslationListener that writes to the given writer.
   *
   * @param logWriter The writer the log entries are written to
   */
  public AbstractLoggingTranslationListener(Writer logWriter) {
      this.logWriter = logWriter;
      // With autoflush on, println() flushes and print() does not. An open line started with
      // print() is pushed out only by the explicit flush at the end of handleTranslationEvent.
      this.printWriter = new PrintWriter(logWriter, true);
  }


  /**
   * Flag indicating whether we are waiting for a translation unit to complete
   */
  private boolean waitForTranslationUnitToBeCompleted = false;

  @Override
  public void handleTranslationEvent(TranslationEvent event) {
      // A null event is ignored silently. Nothing is written and nothing is flushed.
      if (event == null) return;
      
      // Each case casts the event to the subclass that matches its type. An event whose type and
      // class disagree throws ClassCastException.
      switch (event.getEventType()) {
          case TRANSLATION_STARTED -> {
              BeginTranslationEvent beginEvent = (BeginTranslationEvent) event;
              
              printWriter.println(getStartLogSeparator());
              printWriter.println("PHASE 1 - BEGIN TRANSLATION");
              printWriter.println();
              printWriter.print(getCurrentTime());
              printWriter.println(" " + beginEvent.getDetailedDescription());
          }
          case SPLITTING_XLIFF_STARTED -> {
              printWriter.println(getStartLogSeparator());
              printWriter.println("PHASE 2 - SPLITTING XLIFF FILE");
              printWriter.println();
              // The line stays open on purpose. SPLITTING_XLIFF_COMPLETED finishes it with "
              // done".
              printWriter.print(getCurrentTime() + " " + event.getDefaultDescription());
          }
          
          case SPLITTING_XLIFF_COMPLETED -> {
              printWriter.println(" done");
              EndSplitXliffFileTranslationEvent splitEvent = (EndSplitXliffFileTranslationEvent) event;
              Path chunkFolder = splitEvent.getChunkFolder();
              
              // The total is stored before the folder is listed, so it is still kept when listing
              // fails.
              setNumberOfTranslationUnits(splitEvent.getTotalTranslationUnits());
              
              // Files.list holds the directory open until the stream is closed, hence
              // try-with-resources.
              try (var fileStream = Files.list(chunkFolder)) {
                // Only regular files whose name starts with "file_" are counted. Sorting is by
                // path string, so "file_10" comes before "file_2".
                List<Path> files = fileStream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().startsWith("file_"))
                    .sorted()
                    .collect(Collectors.toList());
                
                int fileCount = files.size();
                int totalUnits = splitEvent.getTotalTranslationUnits();
                
                printWriter.print(getCurrentTime() + " ");
                printWriter.println(String.format("Result: %d chunks with a total of  %d translation units", fileCount, totalUnits));
                
                for (Path file : files) {
                  printWriter.println(getCurrentTime() + "   * " + file.getFileName());
                }
              } catch (IOException e) {
                // A listing failure goes to the log and to this output, then processing continues.
                // The result line and file list are skipped.
                printWriter.println(getCurrentTime() + " Error listing chunk files: " + e.getMessage());
                log.error("Failed to list files in chunk folder: " + chunkFolder, e);
              }
          }
          
          case START_CHUNKS_TRANSLATION -> {
              printWriter.println(getStartLogSeparator());
              printWriter.println("PHASE 3 - TRANSLATING CHUNKS");
              printWriter.println();
          }
          
          case START_FILE_CHUNK_TRANSLATION -> {
              logStartChunkTranslation((StartFileChunkTranslationEvent) event);
          }
          case END_FILE_CHUNK_TRANSLATION -> {
              logEndChunkTranslation((EndFileChunkTranslationEvent) event);
          }
          // This case must stay even though it writes nothing. Without it, default would print the
          // event's toString().
          case END_CHUNKS_TRANSLATION -> {
              // Not logged
          }
          case START_TRANSLATION_UNITS -> {
              logStartTranslationUnits((StartTranslationUnitsEvent) event);
          }
          case END_TRANSLATION_UNITS -> {
              logEndTranslationUnits((EndTranslationUnitsEvent) event);
          }
          case START_VALIDATION_UNITS -> {
              logStartBatchValidation((StartValidationUnitsEvent) event);
          }
          case END_VALIDATION_UNITS -> {
              logEndBatchValidation((EndValidationUnitsEvent) event);
          }
          case START_RETRANSLATION -> {
              logStartRetranslation((StartRetranslationEvent) event);
          }
          case END_RETRANSLATION -> {
              logEndRetranslation((EndRetranslationEvent) event);
          }

          
          // The unit line is left open so that TRANSLATION_UNIT_COMPLETED can append " done" to
          // it. The flag records that a line is open.
          case TRANSLATION_UNIT_STARTED -> {
              waitForTranslationUnitToBeCompleted = true;
              printWriter.print(getCurrentTime() + "   - " + event.getDefaultDescription());
          }
          case TRANSLATION_UNIT_COMPLETED -> {
              // If no open line exists, the completion is written as a full timestamped line of
              // its own.
              if (waitForTranslationUnitToBeCompleted) {
                printWriter.println(" done");
              } else {
                printWriter.println(getCurrentTime() + "     Translation unit completed successfully.");
              }
              waitForTranslationUnitToBeCompleted = false;
          }
          case TRANSLATION_INVALID, NOT_WELLFORMED_TRANSLATION, CANNOT_TRANSLATE_TU -> {
              // A pending open line is ended first, so the error message starts on its own line.
              if (waitForTranslationUnitToBeCompleted) {
                printWriter.println();
                waitForTranslationUnitToBeCompleted = false;
              }
              printWriter.println(getCurrentTime() + "     " + event.getDefaultDescription());
          }
          
          case START_MERGE_CHUNKS -> {
              printWriter.println(getStartLogSeparator());
              printWriter.println("PHASE 4 - MERGING CHUNKS");
              printWriter.println();
              // The line stays open until END_MERGE_CHUNKS appends " done".
              printWriter.print(getCurrentTime() + " " + event.getDefaultDescription());
          }
          case END_MERGE_CHUNKS -> {
              printWriter.println(" done");
              printWriter.println(getCurrentTime() + " Output file: " + 
                  ((EndMergeChunksTranslationEvent) event).getMergedFilePath());
          }
          
          case TRANSLATION_COMPLETED -> {
              printWriter.println(getStartLogSeparator());
              printWriter.println(event.getDetailedDescription());
              log.debug("Translation completed successfully");
              printWriter.println(getStartLogSeparator());

              // Write the report details separately
              printWriter.println(((TranslationCompletedEvent)event).getReport());
              // Closing the PrintWriter also closes logWriter. Output from later events, including
              // the flush below, is dropped silently, because PrintWriter does not throw on a
              // closed stream.
              close(); // Ensure everything is written
          }
          
          // These request and response events are ignored and produce no output.
          case OPENAI_REQUEST_SENT, OPENAI_RESPONSE_RECEIVED -> {
              // These events are not logged in this implementation
          }
          case START_BATCH_TRANSLATION_UNITS -> {
              logStartBatchTranslationUnits((StartBatchTranslationUnitsEvent)event);
          } 
          case END_BATCH_TRANSLATION_UNITS -> {
              logEndBatchTranslationUnits((EndBatchTranslationUnitsEvent)event);
          }
          // Any event type without its own case is written as a timestamped toString().
          default -> {
              printWriter.println(getCurrentTime() + " " + event.toString());
          }
      }
      
      // This flush is needed for entries written with print() only, which autoflush does not
      // cover.
      printWriter.flush();
  }

  private void logEndBatchTranslationUnits(EndBatchTranslationUnitsEvent event) {
    // The header is indented 2 spaces and the details 4 spaces.
    String indent = " ".repeat(INDENTATION_LEVEL);
    String contentIndent = indent + indent;

    // Single-level header with indentation
    printWriter.print(getCurrentTime() + indent);
    printWriter.println("[BATCH END]");

    // Event details
    printWriter.print(getCurrentTime() + contentIndent);
    printWriter.println("Units: " + event.getBatchSize());

    printWriter.print(getCurrentTime() + contentIndent);
    printWriter.println("Duration: " + TimeUtil.formatDurationShort(Duration.ofMillis(event.getDurationMillis())));

    printWriter.print(getCurrentTime() + contentIndent);
    printWriter.println("Translated: " + event.getTranslatedCount());

    printWriter.print(getCurrentTime() + contentIndent);
    printWriter.println("Needs Review: " + event.getNeedsReviewCount());

    printWriter.print(getCurrentTime() + contentIndent);
    // "Failed" shows the count of units that still need translation.
    printWriter.println("Failed: " + event.getNeedsTranslationCount());
  }

  private void logStartBatchTranslationUnits(StartBatchTranslationUnitsEvent event) {
    String indent = " ".repeat(INDENTATION_LEVEL);
    String contentIndent = indent + indent;

    // Single-level header with indentation
    printWriter.print(getCurrentTime() + indent);
    printWriter.println("[BATCH START]");

    // Batch details with indentation
    printWriter.print(getCurrentTime() + contentIndent);
    printWriter.println("Units: " + event.getBatchSize());
  }


  /**
   * Returns the current time in a formatted string
   * @return Formatted current time string
   */
  protected String getCurrentTime() {
    // Times are in UTC, not the local zone. The formatter is built again on each call.
    return Instant.now()
        .atZone(ZoneOffset.UTC)
        .format(DateTimeFormatter.ofPattern("[yyyy-MM-dd HH:mm:ss]"));
  }

  /**
   * This does nothing. Progress reaches the log only through events.
   */
  @Override
  public void updateProgress(int current, TranslationJobPhase operation) {
      // Logging is done via events
  }


  /**
   * Closes the printWriter and ensures all logs are written.
   */
  public void close() {
      // This also closes logWriter, which is shared with subclasses. Writes after this point are
      // lost.
      if (printWriter != null) {
          printWriter.close();
      }
  }
  /**
   * Handles unexpected exceptions during the translation process.
   * Logs the exception message to the output.
   *
   * @param e The throwable that caused the exception
   */
  @Override
  public void handleException(Throwable e) {
      // The base class records the exception as lastException before it is written here.
      super.handleException(e);
      if (printWriter != null) {
          // A unit line left open is ended first, so the error does not run onto it.
          if (waitForTranslationUnitToBeCompleted) {
            printWriter.println();
            waitForTranslationUnitToBeCompleted = false;
          }
          printWriter.println(getCurrentTime() + " Unexpected error: " + e.getMessage());
          printWriter.flush();
      }
  }

  /**
   * Handles changes in the translation job state.
   * Writes state changes to the log, avoiding duplicate state notifications.
   * Also ensures proper pending line handling.
   *
   * @param state Current state of the translation job
   * @param lastUpdateTime Time of the last update (unused in logging)
   * @param endTime End time (unused in logging)
   */
  @Override
  public void onJobStateChanged(TranslationProgressState state, Instant lastUpdateTime, Instant endTime) {
      // Output happens only when the state differs from the previous call, so repeated
      // notifications of the same state write nothing.
      if (printWriter != null && lastState != state) {
          if (waitForTranslationUnitToBeCompleted) {
            printWriter.println();
            waitForTranslationUnitToBeCompleted = false;
          }
          // COMPLETED is never written here, but it still clears an open line and becomes
          // lastState.
          if (state != TranslationProgressState.COMPLETED) {
              // Don't write state changes for completed state as it's handled differently
              printWriter.println(getCurrentTime() + " Job state changed: " + state);
          }
      }
      printWriter.flush();
      // lastState is updated even when nothing was written, so a later repeat of COMPLETED is
      // suppressed as well.
      lastState = state;
  }

  /**
   * Creates the separator line placed before major sections
   * @return Separator string
   */
  private String getStartLogSeparator() {
    return TRANSLATION_SEPARATOR.repeat(TRANSLATION_SEPARATOR_COUNT);
  }

  /**
   * Logs the start of chunk translation with a clear visual separator.
   * Displays important information about current progress and original file.
   *
   * @param event The start chunk translation event
   */
  private void logStartChunkTranslation(StartFileChunkTranslationEvent event) {
    String separator = TRANSLATION_SEPARATOR.repeat(TRANSLATION_SEPARATOR_COUNT);

    // The event index is zero-based. For example, index 0 of 5 chunks prints "Chunk 1 of 5".
    int currentChunk = event.getCurrentChunkIndex() + 1;
    int totalChunks = event.getAllChunksCount();
    String chunkFileName = event.getChunkFile().getFileName().toString();
    
    // Create basic chunk message with progress
    String chunkInfo = String.format("Chunk %d of %d: %s", 
        currentChunk, totalChunks, chunkFileName);
    
    // Add original file name for clarity
    String originalFileName = event.getOriginalFileName();
    // A null or empty original name leaves the suffix off.
    if (originalFileName != null && !originalFileName.isEmpty()) {
        chunkInfo += " (original file: " + originalFileName + ")";
    }
    
    // Write with clear formatting
    printWriter.println(separator);
    printWriter.println(chunkInfo);
    printWriter.println(separator);
}
  /**
   * Logs the results of a completed chunk translation.
   * Shows separators, title, final results statistics, and a closing separator.
   * 
   * @param event The end chunk translation event containing translation status results
   */
  private void logEndChunkTranslation(EndFileChunkTranslationEvent event) {
    // Separator lines
    String startSummarySeparator = SUMMARY_SEPARATOR.repeat(TRANSLATION_SEPARATOR_COUNT);
    // The summary is framed by "-" lines above and below its title and closed with a "=" line.
    // Each line is 75 characters wide.
    String endSeparator = TRANSLATION_SEPARATOR.repeat(TRANSLATION_SEPARATOR_COUNT);
    
    // First separator
    printWriter.println(startSummarySeparator);
    
    // Title
    printWriter.println("FINAL RESULTS");
    
    // Second separator
    printWriter.println(startSummarySeparator);
    
    // Final statistics
    TranslationResult translationStatusResult = event.getTranslationStatusResult();
    printWriter.println(getCurrentTime() + "  "
        + String.format("  Translated: %d units", translationStatusResult.translatedCount()));
    printWriter.println(getCurrentTime() + "  "
        + String.format("  Need Review: %d units", translationStatusResult.needsReviewTranslationCount()));
    printWriter.println(getCurrentTime() + "  "
        + String.format("  Failed: %d units", translationStatusResult.failedTranslationCount()));
    
    // End separator
    printWriter.println(endSeparator);
  }
  
  /**
   * Logs the start of translation units.
   * Shows basic information about the translation batch with proper indentation.
   *
   * @param event The start translation units event
   */
  private void logStartTranslationUnits(StartTranslationUnitsEvent event) {
    // Header lines are indented 2 spaces and detail lines 4 spaces. The end method uses
    // INDENTATION_LEVEL * 2, which gives the same 4 spaces.
    String indent = " ".repeat(INDENTATION_LEVEL);
    String contentIndent = indent + indent;

    // Single-level header with indentation
    printWriter.print(getCurrentTime() + indent);
    printWriter.println("[TRANSLATION]");

    // Event details with proper indentation
    printWriter.print(getCurrentTime() + contentIndent);
    printWriter.println("Model: " + event.getModel());

    printWriter.print(getCurrentTime() + contentIndent);
    printWriter.println("Units Sent: " + event.getBatchSize());
  }

  /**
   * Logs the completion of translation units with the units received, duration,
   * status and, on failure, an error message.
   *
   * @param event The end translation units event
   */
  private void logEndTranslationUnits(EndTranslationUnitsEvent event) {
    // 2 * 2 = 4 spaces matches the detail indent of logStartTranslationUnits, so start and end
    // details line up.
    String indent = " ".repeat(INDENTATION_LEVEL * 2);

    printWriter.print(getCurrentTime() + indent);
    printWriter.println("Units Received: " + event.getUnitsReceived());

    printWriter.print(getCurrentTime() + indent);
    printWriter.println("Duration: " + TimeUtil.formatDurationShort(Duration.ofMillis(event.getDuration())));

    // The status is COMPLETED only when there is no error message and every unit sent came back.
    // When both fail, the explicit message is shown rather than the count mismatch.
    if (event.getFailedTranslationMessage() == null &&
        event.getUnitsReceived() == event.getBatchSize()) {
      printWriter.print(getCurrentTime() + indent);
      printWriter.println("Status: COMPLETED");
    } else {
      printWriter.print(getCurrentTime() + indent);
      printWriter.println("Status: FAILED");
      if (event.getFailedTranslationMessage() != null) {
        printWriter.print(getCurrentTime() + indent);
        printWriter.println("Error message: " + event.getFailedTranslationMessage());
      } else {
        printWriter.print(getCurrentTime() + indent);
        printWriter.println("Error message: Units received does not match units sent");
      }
    }
  }

  /**
   * Logs the start of batch validation with model information.
   *
   * @param event The start validation units event
   */
  private void logStartBatchValidation(StartValidationUnitsEvent event) {
    String indent = " ".repeat(INDENTATION_LEVEL);
    String contentIndent = indent + indent;

    printWriter.print(getCurrentTime() + indent);
    printWriter.println("[QUALITY CHECK]");

    printWriter.print(getCurrentTime() + contentIndent);
    printWriter.println("Model: " + event.getModel());
  }

  /**
   * Logs the completion of batch validation with results and processing time.
   *
   * @param event The end validation units event
   */
  private void logEndBatchValidation(EndValidationUnitsEvent event) {
    String indent = " ".repeat(INDENTATION_LEVEL * 2);

    printWriter.print(getCurrentTime() + indent);
    printWriter.println("Duration: " + TimeUtil.formatDurationShort(Duration.ofMillis(event.getDurationMillis())));

    // A response that is not well-formed is reported first, and any evaluation that is present is
    // then ignored.
    if (!event.isWellFormed()) {
      printWriter.print(getCurrentTime() + indent);
      printWriter.println("Status: FAILED");
      printWriter.print(getCurrentTime() + indent);
      printWriter.println("Error message: AI response is not wellformed");
    } else if (event.getTranslationEvaluation() != null) {
      printWriter.print(getCurrentTime() + indent);
      printWriter.println("Status: COMPLETED");

      if (event.getTranslationEvaluation().isTranslationValid()) {
        printWriter.print(getCurrentTime() + indent);
        printWriter.println("All units passed");
      } else {
        printWriter.print(getCurrentTime() + indent);
        // Both streams apply the same filter, so the issue count always equals the number of IDs
        // listed.
        printWriter.println(String.format("Issues Found: %d units below quality threshold",
            event.getTranslationEvaluation().getEvaluations().stream()
                .filter(e -> !AIBatchValidatorResult.isTranslationValid(e))
                .count()));

        printWriter.print(getCurrentTime() + indent);
        printWriter.println(String.format("Affected IDs: %s",
            event.getTranslationEvaluation().getEvaluations().stream()
                .filter(e -> !AIBatchValidatorResult.isTranslationValid(e))
                .map(eval -> "#" + eval.getId())
                .collect(Collectors.joining(", "))));
      }
    } else {
      // This is reached when the response is well-formed but produced no evaluation. The case goes
      // to both the application log and this output.
      log.warn("Translation evaluation is null. This happens when server response is invalid.");
      printWriter.print(getCurrentTime() + indent);
      printWriter.println("Status: FAILED");
      printWriter.print(getCurrentTime() + indent);
      printWriter.println("Translation evaluation is null. This happens when AI model response is invalid.");
    }
  }

  /**
   * Logs the start of retranslation with model information.
   *
   * @param event The start retranslation event
   */
  private void logStartRetranslation(StartRetranslationEvent event) {
    String indent = " ".repeat(INDENTATION_LEVEL);
    String contentIndent = indent + indent;

    printWriter.print(getCurrentTime() + indent);
    printWriter.println("[RETRY TRANSLATION]");

    printWriter.print(getCurrentTime() + contentIndent);
    printWriter.println("Model: " + event.getModel());

    // The units line is left out when the count is zero or negative.
    if (event.getTuCount() > 0) {
      printWriter.print(getCurrentTime() + contentIndent);
      printWriter.println(String.format("Units Sent: %d (flagged from quality check)", event.getTuCount()));
    }
  }

  /**
   * Logs the completion of retranslation with results and processing time.
   *
   * @param event The end retranslation status event
   */
  private void logEndRetranslation(EndRetranslationEvent event) {
    String indent = " ".repeat(INDENTATION_LEVEL * 2);

    printWriter.print(getCurrentTime() + indent);
    printWriter.println("Units Received: " + event.getUnitsReceived());

    printWriter.print(getCurrentTime() + indent);
    printWriter.println("Duration: " + TimeUtil.formatDurationShort(Duration.ofMillis(event.getDurationMillis())));

    // The rule is the same as for translation units: no message and received equal to sent. The
    // not-well-formed message takes precedence over the count mismatch.
    if (event.getNotWellFormedMessage() == null &&
        event.getUnitsReceived() == event.getUnitsSent()) {
      printWriter.print(getCurrentTime() + indent);
      printWriter.println("Status: COMPLETED");
    } else {
      printWriter.print(getCurrentTime() + indent);
      printWriter.println("Status: FAILED");
      if (event.getNotWellFormedMessage() != null) {
        printWriter.print(getCurrentTime() + indent);
        printWriter.println("Error message: " + event.getNotWellFormedMessage());
      } else {
        printWriter.print(getCurrentTime() + indent);
        printWriter.println("Error message: Units received does not match units sent");
      }
    }
  }
}
