package com.valtevik.translator.jobs.execution;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.valtevik.translator.aitranslator.AITranslator;
import com.valtevik.translator.aitranslator.TranslationJobReport;
import com.valtevik.translator.aitranslator.TranslationReportBuilder;
import com.valtevik.translator.aitranslator.TranslationResult;
import com.valtevik.translator.aitranslator.batch.AITranslatorBatch;
import com.valtevik.translator.aitranslator.batch.TokenEstimator;
import com.valtevik.translator.aitranslator.single.AITranslatorSingleTU;
import com.valtevik.translator.api.AITranslatorMetadata;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;
import com.valtevik.translator.api.aiconnector.TranslationJobSettingsProvider;
import com.valtevik.translator.cache.AICacheManager;
import com.valtevik.translator.jobs.LoadPersistenceJobException;
import com.valtevik.translator.jobs.events.EndChunksTranslationEvent;
import com.valtevik.translator.jobs.events.EndFileChunkTranslationEvent;
import com.valtevik.translator.jobs.events.EndMergeChunksTranslationEvent;
import com.valtevik.translator.jobs.events.EndSplitXliffFileTranslationEvent;
import com.valtevik.translator.jobs.events.StartChunksTranslationEvent;
import com.valtevik.translator.jobs.events.StartFileChunkTranslationEvent;
import com.valtevik.translator.jobs.events.StartMergeChunksTranslationEvent;
import com.valtevik.translator.jobs.events.StartSplitXliffFileTranslationEvent;
import com.valtevik.translator.jobs.exceptions.JobInitializationException;
import com.valtevik.translator.jobs.exceptions.TokenConsumptionException;
import com.valtevik.translator.jobs.monitor.DefaultLoggingTranslationListener;
import com.valtevik.translator.jobs.monitor.TranslationMonitor;
import com.valtevik.translator.memory.TranslationMemoryIndexer;
import com.valtevik.translator.split.SplitResult;
import com.valtevik.translator.split.XliffSplitterMerger;
import com.valtevik.translator.util.ExceptionHandlerUtil;
import com.valtevik.translator.util.TranslationUtil;
import com.valtevik.translator.util.XLIFFConstants;
import com.valtevik.translator.util.XMLEncodingDetector;
import com.valtevik.translator.util.XMLUtil;
import com.valtevik.translator.util.XmlEncodingInfo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serial;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Slf4j
public class TranslationJob implements Serializable{
  @Serial
  private static final long serialVersionUID = 1L;

  /**
   * Unique identifier for this job.
   */
  private final String jobId;

  /**
   * Name of the job.
   */
  private String jobName;
  /**
   * Context for this job to track state and progress.
   */
  private final TranslationJobContext context;

  /**
   * Not serialized, so this is null after deserialization. stop() then only updates the context.
   */
  private transient Future<Void> executionFuture;

  @Getter
  private String currentTranslatedFileName;

  /**
   * Maximum number of tokens allowed for this job. The current token consumption is checked 
   * against this limit before each chunk is translated. A value of 0 or less means no limit is imposed.
   */
  @Getter
  @Setter
  private long maxTokensLimit;
  /**
   * Estimated number of tokens that will be consumed by this job.
   */
  @Getter
  private long estimatedTokens;

  // Common folder and file names used for persistence and organization of job data.
  public static final String XLIFF_FOLDER = "xliff";
  /**
   * resetState() deletes each of these folders.
   */
  public static final String CHUNK_FOLDER_NAME = "chunk";
  public static final String CHUNK_TRANSLATED_FOLDER_NAME = "chunk-translated";
  public static final String TRANSLATED_FOLDER_NAME = "translated";
  public static final String MEMORY_INDEX_FOLDER_NAME = "memory-index";
  public static final String USER_DETAILS_FOLDER_NAME = "user-details";
  public static final String CUSTOM_PROMPT_INSTRUCTIONS_FILE_NAME = "ai_translator_custom_prompt_instructions.md";
  public static final String REPORTS_FOLDER_NAME = "reports";
  public static final String JOB_REPORT_FILE_NAME = "job_report.json";

  /**
   * Keys used in the accumulated tokens JSON map.
   */
  public static final String PROMPT_TOKENS = "promptTokens";
  public static final String COMPLETION_TOKENS = "completionTokens";
  public static final String TOTAL_TOKENS = "totalTokens";
  public static final String REQUEST_COUNT = "requestCount";
  
  public static final String TRANSLATION_LOG_FILENAME = "translations.log";

  /**
   * Maximum number of translation units per chunk.
   */
  private final int maxTransUnitsPerChunk;

  /**
   * Session tracking token usage, context capabilities, target languages,
   * and resource files.
   */
  private transient TranslationSession translationSession;
  /**
   * Engine responsible for translating text. Recreated on each execution.
   */
  private transient AITranslator aiTranslator;

  /**
   * Indexer for translation memory entries. Recreated on initialization/deserialization.
   */
  private transient TranslationMemoryIndexer indexer;

  /**
   * Writer for structured log output. Transient to avoid serialization.
   */
  private transient Writer logWriter;

  /**
   * Directory where job files are stored.
   */
  private Path jobFolder;

  /**
   * Base directory where all jobs are stored.
   */
  private final String jobsFolder;

  /**
   * Path to the original XLIFF file to translate.
   */
  private Path xliffPath;

  /**
   * Path to the translation memory file.
   */
  private Path memoryPath;

  /**
   * Executor for AI service calls.
   */
  private AIExecutor aiExecutor;

  /**
   * Provider for translation job settings.
   */
  private TranslationJobSettingsProvider settingsProvider;

  /**
   * Utility for splitting the original XLIFF file into manageable chunks for translation 
   * and merging the translated chunks back into a single XLIFF file.
   */
  private transient XliffSplitterMerger splitterMerger;

  /**
   * Accumulated token usage per model. Each entry maps model names to their total token
   * counts: {modelName: {promptTokens: total, completionTokens: total, totalTokens: total}}.
   */
  private Map<String, Map<String, Integer>> accumulatedTokensByModel;
  
  @Getter
  private String translationSettingsID;
  
  /**
   * ObjectMapper for reading/writing the translation job report (JSON).
   */
  private transient ObjectMapper reportMapper;

  /**
   * The original XLIFF file name, e.g. "file.xlf".
   */
  private String origXliffFileName;

  @Getter
  private String initialXliffFilePath;

  @Getter
  private String initialMemoryFilePath;
  
  @Getter
  private String initialUserPromptFilePath;

  /**
   * Listener that writes formatted log entries for translation lifecycle events
   * to the per-job log file. We keep a reference so it can be removed from
   * the event publisher when logging is initialized again.
   */
  private DefaultLoggingTranslationListener defaultLoggingListener;

  /**
   * Creates a new translation job.
   *
   * @param jobId                Job ID.
   * @param jobName              Name of the job.
   * @param jobsFolder           Base directory where job data is stored.
   * @param xliffPath            Path to XLIFF file.
   * @param origXliffFileName    Original file name of the XLIFF file.
   * @param memoryPath           Path to translation memory file.
   * @param maxTransUnitsPerChunk Maximum translation units per chunk for splitting operations.
   * @param cacheManager         Manager for caching translations.
   * @param aiExecutor          Provider for AI service connections.
   * @param settingsProvider     Provider for translation job settings.
   * @param translationSettingsID Identifier for the translation job settings to use.
   * @throws IOException         If reading the user details from disk fails.
   */
  public TranslationJob(String jobId, String jobName, String jobsFolder, String xliffPath, String origXliffFileName,
      String memoryPath, int maxTransUnitsPerChunk, AICacheManager cacheManager, AIExecutor aiExecutor,
      TranslationJobSettingsProvider settingsProvider, String translationSettingsID) throws IOException {
    this.accumulatedTokensByModel = new HashMap<>();
    this.jobId = jobId;
    this.jobName = jobName;
    this.context = new TranslationJobContext(jobId);
    this.jobsFolder = jobsFolder;
    // A null path stays null. initialize() rejects a null XLIFF path. A null memory path means the
    // indexer gets no input stream.
    this.xliffPath = xliffPath != null ? Paths.get(xliffPath) : null;
    this.memoryPath = memoryPath != null ? Paths.get(memoryPath) : null;
    this.maxTransUnitsPerChunk = maxTransUnitsPerChunk;
    this.origXliffFileName = origXliffFileName;
    
    // The session shares the context's publisher, so events raised during translation reach this
    // job's listeners.
    this.translationSession = TranslationSession.builder()
        .translationEventsPublisher(context.translationEventsPublisher)
        .cacheManager(cacheManager)
        .build();

    // Each job lives in its own subfolder named after its ID under the jobs folder.
    this.jobFolder = Paths.get(jobsFolder, jobId);

    this.aiExecutor = aiExecutor;
    this.settingsProvider = settingsProvider;
    this.translationSettingsID = translationSettingsID;

    // This must come after the session is built, because the loaded metadata is stored on
    // translationSession.
    loadUserDetailsFromDisk();
  }
  
  public Path getTranslatedXliffPath() {
    // The merged output keeps the original XLIFF file name, under the translated folder.
    return getJobFolder().resolve(TRANSLATED_FOLDER_NAME).resolve(origXliffFileName);
  }
  
  /**
   * @return the path to the jobs folder.
   */
  public String getJobsFolder() {
    return this.jobsFolder;
  }
  
  /**
   * Get number of processed units
   * @return number of processed units
   */
  public int getProcessedUnits() {
    return getContext().getTranslatedUnits();
  }
  
  /**
   * Get total number of translation units
   * @return total number of translation units
   */
  public int getTotalTranslationUnits() {
    return getContext().getTotalUnits();
  }
  
  /**
   * @return the path to the original XLIFF file.
   */
  public Path getXliffPath() {
    return this.xliffPath;
  }
  
  /**
   * @return the path to the translation memory file.
   */
  public Path getMemoryPath() {
    return this.memoryPath;
  }
  
  /**
   * @return the path to the job folder.
   */
  public Path getJobFolder() {
    return this.jobFolder;
  }
  
  /**
   * @return the maximum number of translation units per chunk for splitting operations.
   */
  public int getMaxTransUnitsPerChunk() {
    return this.maxTransUnitsPerChunk;
  }

  public void setInitialXliffFilePath(String initialXliffFilePath) {
    this.initialXliffFilePath = initialXliffFilePath;
  }
  
  public void setInitialMemoryFilePath(String initialMemoryFilePath) {
    this.initialMemoryFilePath = initialMemoryFilePath;
  }

  public void setInitialUserPromptFilePath(String initialUserPromptFilePath) {
    this.initialUserPromptFilePath = initialUserPromptFilePath;
  }
  
  /**
   * Sets the token usage stats for this job.  This can be used to carry over 
   * token stats from previous executions or to initialize the job with existing 
   * usage data.
   * 
   * @param accumulatedTokens Map containing token usage stats for this job, 
   *                          structured as {modelName: {promptTokens: total, completionTokens: total, totalTokens: total}}.
   */
  public void setAccumulatedTokens(Map<String, Map<String, Integer>> accumulatedTokens) {
    // Keep a copy of the given map; a null map resets to an empty one.
    this.accumulatedTokensByModel = accumulatedTokens != null ? new HashMap<>(accumulatedTokens) : new HashMap<>();
  }

  /**
   * Adds a listener for translation progress events to this job.  Listeners will be notified of 
   * progress updates, completion, and error events during translation.  This allows external 
   * components (such as UI elements or logging frameworks) to respond to translation progress in real-time.
   * 
   * @param listener TranslationMonitor
   */
  public void addTranslationListener(TranslationMonitor listener) {
    getContext().translationEventsPublisher.addTranslationListener(listener);
  }

  /**
   * Removes a previously added translation progress listener from this job.  
   * This can be used to clean up event listeners when they are no longer needed.
   * @param listener TranslationMonitor
   */
  public void removeTranslationListener(TranslationMonitor listener) {
    getContext().translationEventsPublisher.removeTranslationListener(listener);
  }
  
  /**
   * Shuts down this translation job.
   * Closes the log writer and saves the report.
   */
  public void shutdown() {
    log.debug("Shutting down XLIFF translation job: {}", getJobName());
    
    if (logWriter != null) {
      try {
        // The report is saved only when the writer exists and closes without error. A close
        // failure skips the save.
        logWriter.close();
        saveReport();
      } catch (IOException e) {
        log.error("Error closing log writer: {}", e.getMessage());
      }
    }
  }
  
  /**
   * Initializes the XLIFF translation job.
   * Verifies that the job exists on disk and has been properly created during registration.
   * 
   * @throws JobInitializationException If initialization fails completely
   */
  public void initialize() throws JobInitializationException {
    log.debug("Initializing XLIFF translation job: {}", getJobName());
    
    // Verify that the job was properly created during registration
    if (!Files.exists(jobFolder)) {
      throw new JobInitializationException(getJobId(), "Job folder does not exist. Job data must be saved to disk during registration.");
    }
    
    // Verify that the xliff folder exists
    Path xliffFolder = jobFolder.resolve(XLIFF_FOLDER);
    if (!Files.exists(xliffFolder)) {
      throw new JobInitializationException(getJobId(), "XLIFF folder does not exist. Job data must be saved to disk during registration.");
    }
    
    if (xliffPath == null || !Files.exists(xliffPath)) {
      throw new JobInitializationException(getJobId(), "XLIFF file does not exist at expected path: " + this.xliffPath);
    }

    // Initialize indexer
    this.initializeTranslationMemoryIndexer();
    
    // Initialize logging infrastructure
    initializeLogging();
    
    // The chunk size is fixed when the job is constructed.
    this.splitterMerger = new XliffSplitterMerger(maxTransUnitsPerChunk);
    loadReport();
  }

  public Path getTaskUserInstructions() {
    Path userDetailsFolder = getJobFolder().resolve(USER_DETAILS_FOLDER_NAME);
    return userDetailsFolder.resolve(CUSTOM_PROMPT_INSTRUCTIONS_FILE_NAME);
  }

  /**
   * Loads user details from disk if they exist in the job folder.
   *
   * @throws IOException if an I/O error occurs while reading files
   */
  public void loadUserDetailsFromDisk() throws IOException {
    Path customPromptInstructionsFile = getTaskUserInstructions();

    AITranslatorMetadata metadata = AITranslatorMetadata.builder().build();

    // Without a custom-instructions file, the session gets metadata with no user instructions.
    if (Files.exists(customPromptInstructionsFile)) {
      String userInstructions = Files.readString(customPromptInstructionsFile);
      metadata = AITranslatorMetadata.builder().userInstructions(userInstructions).build();
      log.debug("Restored AITranslatorMetadata for job {} from {}", getJobId(), customPromptInstructionsFile);
    } else {
      log.debug("No AITranslatorMetadata file found for job {} at {}", getJobId(), customPromptInstructionsFile);
    }
    translationSession.setTranslatorInfo(metadata);
  }

  /**
   * Builds a job ID from the sanitized job name and the current UTC time.
   *
   * @param jobName Name of the job, may be null or blank.
   * @return the job ID.
   */
  public static String getJobId(String jobName) {
    // A null or blank name falls back to "translation_job". Other names are trimmed first.
    String nameToUse = jobName != null && !jobName.trim().isEmpty() ? jobName.trim() : "translation_job";
    // Every character other than an ASCII letter, a digit, '.', '_' or '-' becomes '_'. For
    // example, "Q3 report/fr" becomes "Q3_report_fr".
    String sanitizedJobName = nameToUse.replaceAll("[^a-zA-Z0-9._-]", "_");
    // SSS is the millisecond fraction. The result is year-month-day-hour-minute-second followed by
    // the milliseconds, in UTC.
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss-SSS").withZone(ZoneOffset.UTC);
    String time = formatter.format(Instant.now());
    return sanitizedJobName + "_" + time;
  }

  /**
   * Creates the translation memory indexer.
   */
  private void initializeTranslationMemoryIndexer() {
    this.indexer = new TranslationMemoryIndexer();
  }
  
  /**
   * Indexes the translation memory file, if one is provided, into the job's memory index folder.
   */
  private void indexTranslationMemory() {
    try {
      Path indexFolder = this.jobFolder.resolve(MEMORY_INDEX_FOLDER_NAME);
      // With no memory file, the indexer is called with a null stream.
      indexer.indexTranslationMemory(indexFolder, memoryPath != null ? Files.newInputStream(memoryPath) : null);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      // Indexer errors are non-fatal: translation can continue without the index.
      log.warn("Error initializing translation memory indexer: {}", e.getMessage());
    }
  }

  /**
   * Initializes the structured logging infrastructure for the job.
   *
   * @throws JobInitializationException if logging setup fails
   */
  private void initializeLogging() throws JobInitializationException {
    try {
      // A writer from an earlier initialization is closed, so its buffered text reaches the file.
      if (logWriter != null) {
        logWriter.close();
      }
      // CREATE plus APPEND keeps one log across runs and resumes instead of overwriting it.
      OutputStream logStream = Files.newOutputStream(this.jobFolder.resolve(TRANSLATION_LOG_FILENAME),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
      logWriter = new BufferedWriter(new OutputStreamWriter(logStream, StandardCharsets.UTF_8));
      // Register default file logger for formatted translation events
      if (defaultLoggingListener != null) {
        // remove previous instance if present (defensive)
        getContext().translationEventsPublisher.removeTranslationListener(defaultLoggingListener);
      }
      // The old listener is removed above, so after a re-initialization each event is written
      // once, to the current writer.
      defaultLoggingListener = new DefaultLoggingTranslationListener(logWriter);
      getContext().translationEventsPublisher.addTranslationListener(defaultLoggingListener);
    } catch (IOException e) {
      throw new JobInitializationException(getJobId(), "Failed to initialize logging infrastructure", e);
    }
  }

  protected void executeJob() throws Exception {
    log.debug("Starting XLIFF translation job: {} from phase: {}", getJobName(), getContext().getCurrentPhase());
    if (aiExecutor == null) {
      throw new JobInitializationException(getJobId(), "AI connector provider is not set");
    }

    ITranslationJobSettings translationSettings = settingsProvider.getTranslationConfiguration(translationSettingsID);
    if (translationSettings == null) {
        throw new LoadPersistenceJobException(String.format("The translation job cannot be restored because the translation settings not found. Job ID: '%s', settings ID: '%s'", getJobId(), translationSettingsID));
    }
    
    // Index the translation memory if provided
    indexTranslationMemory();
    
    // Create the translation engine with the configured provider and model
    this.aiTranslator = createAITranslator(indexer, translationSession, aiExecutor, translationSettings);

    // Log the phase we're starting from
    log.debug("---- Run job from phase {}", getContext().getCurrentPhase());
    
    // Fire a start event only if we're beginning from the initial phase
    if (getContext().getCurrentPhase().getStepIndex() <= TranslationJobPhase.STARTING.getStepIndex()) {
      // Publish start event
      getContext().translationEventsPublisher.fireBeginTranslationEvent(this.xliffPath);
      // This is reached only from a phase at or before STARTING. The begin event and the zero
      // progress therefore fire on a fresh run, not on a resume.
      updateProgress(0, TranslationJobPhase.STARTING);
      log.debug("Initializing translation job: {}", getJobName());
    } else {
      log.debug("Resuming XLIFF translation job: {} from phase: {}", getJobName(), getContext().getCurrentPhase());
    }
    
    // Check if we should continue
    if (!shouldContinue()) {
      log.debug("Translation job stopped before splitting phase");
      throw new InterruptedIOException("Translation job was stopped before splitting phase");
    }
    
    // Resolve the chunk folder
    Path chunkFolder = jobFolder.resolve(CHUNK_FOLDER_NAME);
    // These totals matter when splitting is skipped on resume. The unit total comes from the
    // persisted report and the chunk total from the context. Both were stored when the split ran
    // (see setTotalUnits).
    int totalTranslationUnits = this.getTranslationReport().getTuStats().getTotalTus(); // Default value for resumption case
    int totalChunks = getContext().getTotalChunks(); // Default value for resumption case
    
    // Step 1: Split the original XLIFF file into chunks (skip if already done)
    if (getContext().getCurrentPhase().getStepIndex() <= TranslationJobPhase.SPLITTING.getStepIndex()) {
      log.debug("Starting splitting phase for XLIFF file: {}", xliffPath);
      updateProgress(0, TranslationJobPhase.SPLITTING);
      
      // Publish start splitting event
      getContext().translationEventsPublisher.fireTranslationEvent(new StartSplitXliffFileTranslationEvent());
      
      // Split the original XLIFF file
      log.debug("Splitting XLIFF file: {} into chunks at: {}", xliffPath, chunkFolder);
      
      // Clean chunk folder to avoid conflicts from previous executions
      if (Files.exists(chunkFolder)) {
        // Old chunk files are removed so that a new split is not mixed with chunks from an earlier
        // run. Only direct entries are deleted. A failure is logged and the loop moves on.
        try (Stream<Path> oldChunks = Files.list(chunkFolder)) {
          oldChunks.forEach(path -> {
            try {
              Files.deleteIfExists(path);
            } catch (IOException e) {
              log.warn("Failed to delete existing chunk file: {}", path, e);
            }
          });
        }
      }
      
      // Check if we should continue
      if (!shouldContinue()) {
        log.debug("Translation job stopped before splitting phase");
        throw new InterruptedIOException("Translation job was stopped before splitting phase");
      }
      
      // Split the XLIFF file into chunks
      totalTranslationUnits = splitXliffFile(xliffPath, chunkFolder);
      // The chunk total is the number of .xlf and .xliff files in the folder after the split.
      totalChunks = countChunkFiles(chunkFolder);
      
      // Update total units and chunks in context
      setTotalUnits(totalTranslationUnits);
      getContext().setTotalChunks(totalChunks);
      // The new split replaces every earlier chunk, so the translated-chunk count starts again
      // from zero.
      getContext().setTranslatedChunks(0);
      
      log.debug("Splitting completed - total units: {}, total chunks: {}", totalTranslationUnits, totalChunks);
      
      // Publish splitting completed event
      getContext().translationEventsPublisher.fireTranslationEvent(new EndSplitXliffFileTranslationEvent(chunkFolder, totalTranslationUnits));
    } else {
      log.debug("Splitting phase already completed (phase: {}), skipping", getContext().getCurrentPhase());
    }

    // Check if we should continue before translation phase
    if (!shouldContinue()) {
      log.debug("Translation job stopped after splitting phase");
      throw new InterruptedIOException("Translation job was stopped after splitting phase");
    }

    // Step 2: Translate the chunks
    Path translatedChunkFolder = translateChunks(chunkFolder, totalTranslationUnits, totalChunks);

    // Check if we should continue before merging phase
    if (!shouldContinue()) {
      log.debug("Translation job stopped after translating chunks phase");
      throw new InterruptedIOException("Translation job was stopped after translating chunks phase");
    }

    // Step 3: Merge the translated chunks back into a single XLIFF file
    mergeTranslatedChunks(translatedChunkFolder);

    log.debug("XLIFF translation job completed: {}", getJobName());
    
    // Check if we should continue
    if (!shouldContinue()) {
      log.debug("Translation job stopped after merging phase");
      throw new InterruptedIOException("Translation job was stopped after merging phase");
    }
    
    // The end time goes into the report before the report text is built and saved, so both include
    // it.
    Instant endTime = Instant.now();
    // Set endTime to translation report ended field
    this.setEndTime(endTime);
    
    // Create final report
    String report = TranslationReportBuilder.buildReport(this, this.getTranslationReport());
    
    // The report is saved before the state becomes COMPLETED and before the completed event fires.
    saveReport();
    // Update context
    context.setState(TranslationProgressState.COMPLETED);
    
    // Publish completed event
    getContext().translationEventsPublisher.fireTranslationCompletedEvent(endTime, report, getTranslationReport().getDurationMs());
    updateProgress(getContext().getTranslatedUnits(), TranslationJobPhase.COMPLETED);
  }

  /**
   * Creates the appropriate AI translator implementation for this job.
   * This method defines which AITranslator implementation to use and allows overriding
   * in derived classes to use different implementations.
   *
   * @param indexer The translation memory indexer
   * @param translationSession The translation session for token tracking
   * @param aiExecutor The AI executor for API calls
   * @param translationSettings The translation settings
   * @return The AITranslator implementation to use for this job
   */
  protected AITranslator createAITranslator(
          TranslationMemoryIndexer indexer,
          TranslationSession translationSession,
          AIExecutor aiExecutor,
          ITranslationJobSettings translationSettings) {

    boolean batchTranslation = true;
    
    AITranslator aiTranslator = null;
    if (batchTranslation) {
      // Use batch translator for bulk processing
      aiTranslator = new AITranslatorBatch(
              indexer,
              translationSession,
              aiExecutor,
              translationSettings,
              this::shouldContinue
      );
    } else {
      // Use single TU translator for fine-grained control
      aiTranslator = new AITranslatorSingleTU(
              indexer,
              translationSession,
              aiExecutor,
              translationSettings,
              this::shouldContinue
      );
    }
    
    return aiTranslator;
  }

  private Path translateChunks(Path chunkFolder, int totalTranslationUnits, int totalChunks) throws Exception {
    // Check if we should continue before translation phase
    if (!shouldContinue()) {
      log.debug("Translation job stopped before translation phase");
      throw new InterruptedIOException("Translation job was stopped before translation phase");
    }
    
    // Prepare the translated chunks folder
    Path translatedChunkFolder = this.jobFolder.resolve(CHUNK_TRANSLATED_FOLDER_NAME);
    
    // Translate each chunk (skip if already done)
    if (getContext().getCurrentPhase().getStepIndex() <= TranslationJobPhase.TRANSLATING_CHUNK.getStepIndex()) {
      int currentTranslatedUnits = getContext().getTranslatedUnits();
      log.debug("Starting translation phase for chunks, already translated units: {}", currentTranslatedUnits);
      updateProgress(currentTranslatedUnits, TranslationJobPhase.TRANSLATING_CHUNK);
      
      // Publish start translation event with initial number of translated units
      getContext().translationEventsPublisher.fireTranslationEvent(new StartChunksTranslationEvent(chunkFolder, translatedChunkFolder, totalTranslationUnits, totalChunks));
      
      // Translate all chunks
      log.debug("Translating chunks from: {} to: {} (resume from {} translated units, {} translated chunks)", 
               chunkFolder, translatedChunkFolder, currentTranslatedUnits, getContext().getTranslatedChunks());
      translateChunks(chunkFolder, translatedChunkFolder);
      
      getContext().translationEventsPublisher.fireTranslationEvent(new EndChunksTranslationEvent());
    } else {
      log.debug("Translation phase already completed (phase: {}), skipping", getContext().getCurrentPhase());
    }
    
    return translatedChunkFolder;
  }
  
  public Path getChunkTranslatedFolder() {
    return jobFolder.resolve(CHUNK_TRANSLATED_FOLDER_NAME);
  }
  
  public Path getChunkFolder() {
    return jobFolder.resolve(CHUNK_FOLDER_NAME);
  }

  private void mergeTranslatedChunks(Path translatedChunkFolder) throws InterruptedException, Exception {
    // Check if we should continue before merging phase
    if (!shouldContinue()) {
      log.debug("Translation job stopped before merging phase");
      throw new InterruptedIOException("Translation job was stopped before merging phase");
    }
    
    Path translatedFolder = jobFolder.resolve(TRANSLATED_FOLDER_NAME);
    Path outputFile;
    
    if (getContext().getCurrentPhase().getStepIndex() <= TranslationJobPhase.MERGING.getStepIndex()) {
      log.debug("Starting merging phase for translated chunks");
      updateProgress(getContext().getTranslatedUnits(), TranslationJobPhase.MERGING);
      
      // Publish start merging event
      getContext().translationEventsPublisher.fireTranslationEvent(new StartMergeChunksTranslationEvent());
      
      // Merge the translated chunks back into a single XLIFF file
      log.debug("Merging translated chunks from: {} to: {}", translatedChunkFolder, translatedFolder);
      outputFile = mergeTranslatedChunks(xliffPath, translatedChunkFolder, translatedFolder);
      
      // The merged file path is made relative to the jobs folder, given forward slashes and
      // prefixed with the placeholder. For example, jobs folder /data/jobs and output
      // /data/jobs/j1/translated/a.xlf give "${TRANSLATION_FOLDER}/j1/translated/a.xlf".
      // relativize needs both paths to be of the same kind, and that holds because jobFolder is
      // built from jobsFolder.
      String relativeOutputFile = Paths.get(jobsFolder).relativize(outputFile).toString();
      // make relativeOutputFile relative to jobsFolder with unix separators
      relativeOutputFile = relativeOutputFile.replace("\\", "/");
      // put on the beginning of relativeOutputFile the ${TRANSLATION_FOLDER} placeholder
      relativeOutputFile = "${TRANSLATION_FOLDER}/" + relativeOutputFile;
      
      getContext().translationEventsPublisher.fireTranslationEvent(new EndMergeChunksTranslationEvent(relativeOutputFile));
    } else {
      log.debug("Merging phase already completed (phase: {}), skipping", getContext().getCurrentPhase());
    }
  }
  
  protected void cleanup() {
    log.debug("Cleaning up XLIFF translation job: {}", getJobName());
    
    // This needs an indexer. It is set by initialize() and cleared by resetState().
    indexer.close();
  }
  
  /**
   * Splits the original XLIFF file into chunks.
   * Uses the XmlEncodingInfo object returned by splitXliff to ensure consistent encoding.
   *
   * @param origXliffPath   Path to the original XLIFF file.
   * @param chunkFolder     Path to the folder where chunks will be saved.
   * @return number of total translation units in the original XLIFF file.
   * @throws Exception      If splitting fails.
   */
  private int splitXliffFile(Path origXliffPath, Path chunkFolder) throws Exception {
    // Ensure the chunk folder exists
    if (!Files.exists(chunkFolder)) {
      Files.createDirectories(chunkFolder);
    } else {
      log.debug("Chunk folder already exists: {}", chunkFolder);
    }
    
    log.debug("Splitting XLIFF file: {} into chunks at: {}", origXliffPath, chunkFolder);
    
    // Split the XLIFF file and get the encoding information
    SplitResult splitResult = this.splitterMerger.splitXliff(origXliffPath, chunkFolder);
    XmlEncodingInfo xliffEncodingInfo = splitResult.encodingInfo();
    int totalTranslationUnits = splitResult.totalTranslationUnits();
    
    log.debug("Detected encoding: {}, BOM: {}, Declared: {}", xliffEncodingInfo.charset(), xliffEncodingInfo.hasBom(), xliffEncodingInfo.declaredEncoding());
    
    List<Path> chunks = listChunkFiles(chunkFolder);
    log.debug("Created {} chunks with {} total translation units", chunks.size(), totalTranslationUnits);
    
    return totalTranslationUnits;
  }

  /**
   * Translates all chunks in the chunk folder.
   *
   * @param chunkFolder     Path to the folder containing the chunks to translate.
   * @param translatedChunkFolder Path to the folder where translated chunks will be saved.
   * @throws Exception      If translation fails.
   */
  private void translateChunks(Path chunkFolder, Path translatedChunkFolder) throws Exception {
    log.debug("Translating chunks from: {} to: {}", chunkFolder, translatedChunkFolder);
    
    // Create translated chunk folder if it doesn't exist
    if (!Files.exists(translatedChunkFolder)) {
      Files.createDirectories(translatedChunkFolder);
    }
    
    // Get all chunk files
    List<Path> chunkFiles = listChunkFiles(chunkFolder);
    
    // The chunks are sorted by file name, so the chunk indexes in events follow the lexical order
    // of the names.
    log.debug("Found {} chunk files to translate", chunkFiles.size());
    
    // Count already translated units and chunks to update counters correctly
    int alreadyTranslatedUnits = 0;
    int alreadyTranslatedChunks = 0;
    // On resume, every chunk with a translated file counts all of its trans-unit elements,
    // whatever their translation state. This can differ from the translatedCount that was added
    // when the chunk was first translated.
    for (Path chunkFile : chunkFiles) {
      if (isChunkFullyTranslated(chunkFile, translatedChunkFolder)) {
        // Count the translation units in this already translated chunk
        try {
          Path translatedChunkFile = translatedChunkFolder.resolve(chunkFile.getFileName().toString());
          Document translatedDoc = XMLUtil.parseDocument(Files.newInputStream(translatedChunkFile));
          int unitsInChunk = countTranslatedUnitsInDocument(translatedDoc);
          alreadyTranslatedUnits += unitsInChunk;
          alreadyTranslatedChunks++;
          log.debug("Chunk {} already translated with {} units", chunkFile.getFileName(), unitsInChunk);
        } catch (Exception e) {
          log.warn("Error counting units in translated chunk {}: {}", chunkFile.getFileName(), e.getMessage());
        }
      }
    }
    // Update the counters in the context
    getContext().updateProgress(alreadyTranslatedUnits, TranslationJobPhase.TRANSLATING_CHUNK);
    getContext().setTranslatedChunks(alreadyTranslatedChunks);
    
    log.debug("Resume status: {} units already translated in {} chunks, continuing with remaining chunks", 
              alreadyTranslatedUnits, alreadyTranslatedChunks);
    
    int chunksCount = chunkFiles.size();
    
    // Process each chunk
    for (int i = 0; i < chunksCount; i++) {
      // A stop request is checked before every chunk, including chunks that are then skipped.
      if (!shouldContinue()) {
        log.debug("Translation was paused or cancelled");
        throw new InterruptedIOException("Translation was stopped during chunk processing");
      }
      
      Path chunkFile = chunkFiles.get(i);
      String chunkName = chunkFile.getFileName().toString();
      
      // Skip if chunk is already fully translated
      if (isChunkFullyTranslated(chunkFile, translatedChunkFolder)) {
        log.debug("Chunk already fully translated, skipping: {}", chunkName);
        continue;
      }
      
      Path translatedChunkFile = translatedChunkFolder.resolve(chunkName);
      
      // If partially translated chunk exists, remove it to re-translate completely
      if (Files.exists(translatedChunkFile)) {
        log.debug("Removing partial translation for chunk: {}", chunkName);
        Files.delete(translatedChunkFile);
      }
      
      log.debug("Translating chunk {}/{}: {}", i + 1, chunksCount, chunkName);
      // The index is zero-based in events and one-based in the log above.
      translateSingleChunk(chunkFile, translatedChunkFile, i, chunksCount);
    }
  }

  /**
   * Counts the number of chunk files in the specified folder.
   *
   * @param chunkFolder Path to the folder containing chunks.
   * @return The number of chunk files.
   */
  private int countChunkFiles(Path chunkFolder) {
    int chunkCount = 0;
    if (Files.exists(chunkFolder)) {
      try {
        chunkCount = listChunkFiles(chunkFolder).size();
      } catch (IOException e) {
        log.warn("Error counting chunk files: {}", e.getMessage());
      }
    }
    return chunkCount;
  }

  /**
   * @param chunkFolder Path to the folder containing chunks.
   * @return The .xlf and .xliff files directly in the folder, sorted by file name.
   * @throws IOException If the folder cannot be listed.
   */
  private static List<Path> listChunkFiles(Path chunkFolder) throws IOException {
    try (Stream<Path> files = Files.list(chunkFolder)) {
      return files
          .filter(path -> path.toString().endsWith(XLIFFConstants.XLF_FILE_EXTENSION)
              || path.toString().endsWith(XLIFFConstants.XLIFF_FILE_EXTENSION))
          .sorted(Comparator.comparing(Path::getFileName))
          .collect(Collectors.toList());
    }
  }

  /**
   * Checks if a chunk is already fully translated.
   *
   * @param chunkFile Path to the original chunk file.
   * @param translatedChunkFolder Path to the folder containing translated chunks.
   * @return true if the chunk is already translated.
   */
  private boolean isChunkFullyTranslated(Path chunkFile, Path translatedChunkFolder) {
    String chunkName = chunkFile.getFileName().toString();
    Path translatedChunkFile = translatedChunkFolder.resolve(chunkName);
    
    if (!Files.exists(translatedChunkFile)) {
      return false;
    }
    
    // A translated chunk is judged only by whether its file exists; the content is never read.
    // This works because saveDocument writes that file only after translateFileElement returns for
    // the whole chunk.
    return true;
  }
  
  private void verifyIsNotExceededMaxTokensLimit() throws TokenConsumptionException {
    if (maxTokensLimit <= 0) {
      log.warn("Max tokens limit is not set, skipping token consumption verification");
      return;
    }
    
    long totalCharacterConsumption = this.getTranslationReport().getTotalCharacterConsumption();
    long currentTokensConsumption = TokenEstimator.convertToTokens(totalCharacterConsumption);
    
    // Characters are turned into tokens through TokenEstimator before the limit check. The test is
    // strictly greater-than, so usage exactly at the limit still passes.
    log.debug("Current tokens consumption: {}, max tokens limit: {}", currentTokensConsumption, maxTokensLimit);
    
    if (currentTokensConsumption > maxTokensLimit) {
      throw new TokenConsumptionException(
          String.format("Task token usage (%s) exceeds the limit (%s).", 
              TranslationReportBuilder.formatCharsNumbersShort(currentTokensConsumption), 
              TranslationReportBuilder.formatCharsNumbersShort(maxTokensLimit)),
          currentTokensConsumption, 
          maxTokensLimit);
    }
  }

  /**
   * Translates a single chunk file.
   *
   * @param chunkFile           Path to the chunk file to translate.
   * @param translatedChunkFile Path where the translated chunk will be saved.
   * @param currentChunkIndex   Index of the chunk being processed.
   * @param allChunksCount      Total number of chunks being processed.
   * @throws Exception          If translation fails.
   */
  private void translateSingleChunk(Path chunkFile, Path translatedChunkFile, int currentChunkIndex, int allChunksCount)
          throws Exception {
    log.debug("Translating chunk: {} -> {}", chunkFile, translatedChunkFile);
    
    // The limit is checked only before a chunk starts. A chunk that begins under the limit can end
    // above it, and that overrun is caught before the next chunk.
    verifyIsNotExceededMaxTokensLimit();
    
    // Detect encoding from original file
    XmlEncodingInfo encodingInfo = new XmlEncodingInfo(StandardCharsets.UTF_8, false,
        null);
    try (InputStream xliffInputStream = Files.newInputStream(xliffPath)) {
      encodingInfo = XMLEncodingDetector.detectEncoding(xliffInputStream);
    }
    
    log.debug("Detected encoding for chunk: {}, BOM: {}, Declared: {}", encodingInfo.charset(), encodingInfo.hasBom(), encodingInfo.declaredEncoding());

    // Load chunk document. Chunks are written in the original's charset without an XML
    // declaration, so without a BOM the parser is told that charset.
    InputSource chunkSource = new InputSource(Files.newInputStream(chunkFile));
    if (!encodingInfo.hasBom()) {
      chunkSource.setEncoding(encodingInfo.charset().name());
    }
    Document chunkDoc = XMLUtil.parseDocument(chunkSource);
    Element fileElement = chunkDoc.getDocumentElement();
    String originalFileName = fileElement.getAttribute("original");
    
    // Set current translated file name
    this.setCurrentTranslatedFileName(originalFileName);

    TranslationResult translationFileResult = null;

    try {
      // Create debug file path if AI chat completion debug is enabled
      Path chunkDebugFile = getChunkDebugFilePath(translatedChunkFile);
      
      // Set the debug file for the AI translator if it supports it
      if (aiTranslator instanceof AITranslatorBatch) {
        ((AITranslatorBatch) aiTranslator).setChunkDebugFile(chunkDebugFile);
      }
      
      // Publish start chunk translation event
      getContext().translationEventsPublisher.fireTranslationEvent(new StartFileChunkTranslationEvent(chunkFile, originalFileName, currentChunkIndex, allChunksCount));
      
      // Translate the chunk
      translationFileResult = aiTranslator.translateFileElement(fileElement);
      
      log.debug("Chunk translated with {} translation units, failed translation {} units. File name: {}",
          translationFileResult.translatedCount(), translationFileResult.failedTranslationCount(), originalFileName);
      
      // Clear the debug file after translation is complete
      if (aiTranslator instanceof AITranslatorBatch) {
        ((AITranslatorBatch) aiTranslator).setChunkDebugFile(null);
      }
      
      // Save translated chunk
      saveDocument(chunkDoc, translatedChunkFile, encodingInfo);
      log.debug("Saved translated chunk: {}", translatedChunkFile);

      // Update progress
      updateProgress(getContext().getTranslatedUnits() + translationFileResult.translatedCount(), TranslationJobPhase.TRANSLATING_CHUNK);
      this.getTranslationReport().getTuStats().increaseUntranslatedTus(translationFileResult.failedTranslationCount());
      this.getTranslationReport().getTuStats().increaseNeedsReviewTus(translationFileResult.needsReviewTranslationCount());
      getContext().incrementTranslatedChunks();

      log.debug("Translated chunk {}/{}. Total translated units: {}/{}",
               getContext().getTranslatedChunks(),
               getContext().getTotalChunks(),
               getContext().getTranslatedUnits(),
               this.getTranslationReport().getTuStats().getTotalTus());

      // The report is saved after each chunk, so a resumed job reads totals and statistics that
      // include every chunk saved so far.
      saveReport();

      log.debug("Translated units: {}", getContext().getTranslatedUnits());
      log.debug("Total units: {}", this.getTranslationReport().getTuStats().getTotalTus());
      
      // Publish end chunk translation event
      getContext().translationEventsPublisher.fireTranslationEvent(new EndFileChunkTranslationEvent(currentChunkIndex, allChunksCount,
              getContext().getTranslatedUnits(), getTranslationReport().getTuStats().getTotalTus(),
              translationFileResult.translatedCount(), translationFileResult));
      
    } catch (InterruptedIOException e) {
      log.debug("Translation chunk was interrupted by IO operation: {}", e.getMessage());
      // Rethrow as InterruptedException for proper job management
      throw new InterruptedException("Translation was interrupted by IO operation: " + e.getMessage());
    } catch (Exception e) {
      // Check if this is an interruption-related exception
      if (e.getMessage() != null && e.getMessage().contains("interrupted")) {
        log.debug("Translation chunk was interrupted: {}", e.getMessage());
        // Rethrow as InterruptedException for proper job management
        throw new InterruptedException("Translation was interrupted: " + e.getMessage());
      } else {
        // Re-throw non-interruption exceptions
        throw e;
      }
    }
  }
  
  /**
   * Merges the translated chunks back into a single XLIFF file. The merged output file will 
   * be named based on the original XLIFF file name.
   *
   * @param origXliffPath Path to the original XLIFF file.
   * @param translatedChunkFolder Path to the folder containing translated chunks.
   * @param translatedFolder Path to the folder where the merged translation will be saved.
   * @return The output file path.
   * @throws Exception If merging fails.
   */
  private Path mergeTranslatedChunks(Path origXliffPath, Path translatedChunkFolder, Path translatedFolder)
          throws Exception {
    log.debug("Merging translated chunks from: {} to: {}", translatedChunkFolder, translatedFolder);

    // Create the translated folder if it doesn't exist
    if (!Files.exists(translatedFolder)) {
      Files.createDirectories(translatedFolder);
    }

    Path outputFile = getTranslatedXliffPath();

    // Merge the chunks
    splitterMerger.mergeXliff(origXliffPath, translatedChunkFolder, outputFile);

    log.debug("Merged translation saved to: {}", outputFile);
    return outputFile;
  }
  
  private void saveDocument(Document doc, Path outputFile, XmlEncodingInfo encodingInfo) throws Exception {
    // A null encoding info falls back to UTF-8.
    String encoding = encodingInfo != null ? encodingInfo.charset().name() : "UTF-8";
    XMLUtil.saveDocument(doc, outputFile.toFile(), encoding);
  }
  
  private int countTranslatedUnitsInDocument(Document document) {
    if (document == null) {
      return 0;
    }
    
    // Count all translation units in the document
    NodeList transUnits = document.getElementsByTagName("trans-unit");
    // Only elements named exactly "trans-unit" are counted, by qualified name, whatever their
    // translation state.
    return transUnits.getLength();
  }
  
  /**
   * @return the unique identifier of this job.
   */
  public final String getJobId() {
    return jobId;
  }
  
  /**
   * @return the name of this job.
   */
  public final String getJobName() {
    return jobName;
  }
  
  /**
   * @return the context tracking state and progress of this job.
   */
  public final TranslationJobContext getContext() {
    return context;
  }
  
  /**
   * Gets the current state of this job.
   *
   * @return Current state.
   */
  public final TranslationProgressState getState() {
    return context.getState();
  }
  
  /**
   * Sets the execution future for this job.
   *
   * @param future The execution future.
   */
  public final void setExecutionFuture(Future<Void> future) {
    this.executionFuture = future;
  }
  
  /**
   * Gets the execution future for this job.
   *
   * @return The execution future, or null if not set.
   */
  public final Future<Void> getExecutionFuture() {
    return executionFuture;
  }
  
  public final void execute() {
    try {
      log.debug("Starting job: {} ({})", jobName, jobId);

      // The created time is set only on the first run, so resumed runs keep the original start.
      if (context.getCreatedTime() == null) {
          this.setCreatedTime(Instant.now());
      }
      context.setState(TranslationProgressState.RUNNING);
      executeJob();
    } catch (InterruptedIOException | InterruptedException e) {
      log.debug("Job was interrupted: {} ({})", jobName, jobId);
      context.setState(TranslationProgressState.STOPPED);
      Thread.currentThread().interrupt();
    } catch (Throwable e) {
      // Exceptions for which the util returns false end as STOPPED, with no lastException
      // recorded. In both cases listeners still receive the exception event below.
      if (ExceptionHandlerUtil.shouldShowErrorMessage(e)) {
        context.setState(TranslationProgressState.FAILED);
        context.setLastException(e);
        log.warn("Job failed: {} ({})", jobName, jobId, e);
      } else {
        context.setState(TranslationProgressState.STOPPED);
        log.debug("Job failed: {} ({})", jobName, jobId, e);
      }

      // Notify listeners about exception only if publisher is available
      if (context.translationEventsPublisher != null) {
        context.translationEventsPublisher.fireExceptionEvent(e);
      } else {
        log.debug("No translationEventsPublisher available to notify listeners for job {} - exception: {}", jobId, e.getMessage());
      }
    } finally {
      try {
        // This runs after every outcome: completion, stop or failure. A failure to save the report
        // is only logged, so cleanup() still closes the indexer.
        saveReport();
      } catch (IOException e) {
        log.error("Failed to save translation report for job {} during cleanup", jobId, e);
      }
      // Perform cleanup (close indexer)
      cleanup();
    }
  }
  
  public final void stop() {
    // The context is told about the stop first. cancel(true) then interrupts the running thread so
    // a blocking call can end as well. A future that is null or already done is left alone.
    context.stop();
    // Interrupt the execution future to stop long-running operations
    if (executionFuture != null && !executionFuture.isDone()) {
      log.debug("Interrupting execution thread for job: {} ({})", jobName, jobId);
      executionFuture.cancel(true);
    }
    log.debug("Job stopped: {} ({})", jobName, jobId);
  }
  
  public final void resume() {
    context.resume();
    log.debug("Job resumed: {} ({})", jobName, jobId);
  }
  
  /**
   * Restarts the job state by:
   * <ul>
   *   <li>Deleting all temporary/processing folders (xliff, memory-index, user-details, chunk, chunk-translated, translated, reports) and the translation log file</li>
   *   <li>Clearing all job state variables (indexer, maps, file paths)</li>
   *   <li>Resetting execution context and progress metrics</li>
   *   <li>Verifying the job is not currently running or queued before resetting</li>
   * </ul>
   * <p>
   * This allows the job to be re-executed from scratch. The caller is responsible for persisting the updated job state.
   *
   * @throws IOException           if I/O errors occur during deletion
   * @throws IllegalStateException if the job is currently running or queued
   */
  public final void resetState() throws IOException {
    // Verify job is not running or queued before reset
    // Always allow resetState() when stopped (caller can stop first if needed)
    if (isRunning() || (context.getState() == TranslationProgressState.QUEUED)) {
      // Jobs that are stopped, failed or completed may be reset; RUNNING and QUEUED may not.
      throw new IllegalStateException(
          "Cannot restart a job that is currently running or queued. Stop the job first."
      );
    }
    
    try {
      // Delete temporary/processing folders and their contents
      Path xliffFolder = jobFolder.resolve(XLIFF_FOLDER);
      if (Files.exists(xliffFolder)) {
        TranslationUtil.delete(xliffFolder);
        log.debug("Deleted xliff folder: {}", xliffFolder);
      }
      
      Path memoryIndexFolder = jobFolder.resolve(MEMORY_INDEX_FOLDER_NAME);
      if (Files.exists(memoryIndexFolder)) {
        TranslationUtil.delete(memoryIndexFolder);
        log.debug("Deleted memory index folder: {}", memoryIndexFolder);
      }
      
      Path userDetailsFolder = jobFolder.resolve(USER_DETAILS_FOLDER_NAME);
      if (Files.exists(userDetailsFolder)) {
        TranslationUtil.delete(userDetailsFolder);
        log.debug("Deleted user details folder: {}", userDetailsFolder);
      }
      
      Path chunkFolder = jobFolder.resolve(CHUNK_FOLDER_NAME);
      if (Files.exists(chunkFolder)) {
        TranslationUtil.delete(chunkFolder);
        log.debug("Deleted chunk folder: {}", chunkFolder);
      }
      
      Path translatedChunkFolder = jobFolder.resolve(CHUNK_TRANSLATED_FOLDER_NAME);
      if (Files.exists(translatedChunkFolder)) {
        TranslationUtil.delete(translatedChunkFolder);
        log.debug("Deleted translated chunk folder: {}", translatedChunkFolder);
      }
      
      Path translatedFolder = jobFolder.resolve(TRANSLATED_FOLDER_NAME);
      if (Files.exists(translatedFolder)) {
        TranslationUtil.delete(translatedFolder);
        log.debug("Deleted translated folder: {}", translatedFolder);
      }
      
      Path reportsFolder = jobFolder.resolve(REPORTS_FOLDER_NAME);
      if (Files.exists(reportsFolder)) {
        TranslationUtil.delete(reportsFolder);
        log.debug("Deleted reports folder: {}", reportsFolder);
      }
      
      Path translationLogFile = jobFolder.resolve(TRANSLATION_LOG_FILENAME);
      if (Files.exists(translationLogFile)) {
        Files.delete(translationLogFile);
        log.debug("Deleted translation log file: {}", translationLogFile);
      }
      
      // Clear all other job state variables
      this.indexer = null;
      // The map is always a HashMap owned by this job, so it can be cleared in place.
      this.accumulatedTokensByModel.clear();
      
      // Clear initial file paths
      this.initialXliffFilePath = null;
      this.initialMemoryFilePath = null;
      this.initialUserPromptFilePath = null;
      
      // Reset introspection flags to defaults
      this.translationSession.setIntrospectionAvailable(true);
      this.translationSession.setStructuredOutputAvailable(true);
      
      // Reset execution context (this resets progress and state)
      context.resetState();

      // A fresh empty report replaces the old one, so stale statistics cannot carry over.
      this.translationSession.setTranslationReport(TranslationJobReport.builder().build());
          
    } catch (IOException e) {
      log.error("Failed to delete temporary folders for job {}", jobId, e);
      throw e;
    }
  }
  
  public final boolean isRunning() {
    return context.getState() == TranslationProgressState.RUNNING;
  }
  
  public final boolean isCompleted() {
    return context.getState() == TranslationProgressState.COMPLETED;
  }
  
  public final boolean isFailed() {
    return context.getState() == TranslationProgressState.FAILED;
  }
  
  public final boolean isStopped() {
    return context.getState() == TranslationProgressState.STOPPED;
  }
  
  /**
   * Checks if the job should continue running.
   * 
   * @return true if the job should continue, false if it should pause or cancel
   */
  protected final boolean shouldContinue() {
    return context.shouldContinue();
  }
  
  /**
   * Updates job progress and notifies listeners.
   * 
   * @param currentProgress Current progress
   */
  protected final void updateProgress(int currentProgress, TranslationJobPhase operation) {
    // Also called with the unit count so far and the phase being entered; on resume this is the
    // already-translated total.
    context.updateProgress(currentProgress, operation);
  }
  
  /**
   * Sets the total number of units for this job.
   * 
   * @param totalUnits Total number of units to process
   */
  public final void setTotalUnits(int totalUnits) {
    // The total is kept in both the report and the context. A resumed run reads it back from the
    // report.
    this.getTranslationReport().getTuStats().setTotalTus(totalUnits);
    this.getContext().setTotalUnits(totalUnits);
  }
  
  @Override
  public String toString() {
    return String.format("TranslationJob{jobId='%s', jobName='%s', state=%s}",
                        jobId, jobName, context.getState());
  }

  public void registerProgressListener(TranslationMonitor listener) {
    context.translationEventsPublisher.addTranslationListener(listener);
  }

  public void removeProgressListener(TranslationMonitor listener) {
    context.translationEventsPublisher.removeTranslationListener(listener);
  }

  protected void setCurrentTranslatedFileName(String currentTranslatedFileName) {
    this.currentTranslatedFileName = currentTranslatedFileName;
  }
  
  /**
   * Every transient field is null after default deserialization. initialize() then recreates the
   * indexer, the log writer, the splitter and the report state from the job folder. If the folder
   * or the XLIFF file is gone, initialize() fails, and that failure comes back as an IOException
   * so readObject can throw it.
   */
  @Serial
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    
    // Reinitialize indexer, logging, splitter and report
    try {
      initialize();
    } catch (JobInitializationException e) {
      throw new IOException("Failed to initialize job during deserialization", e);
    }
  }

  /**
   * Get the XLIFF file name
   * @return XLIFF file name
   */
  public String getOrigXliffFileName() {
    return this.origXliffFileName;
  }

  /**
   * Retrieves the log file associated with this job.
   *
   * @return the Path to the log file
   */
  public Path getLogFilePath() {
    return getJobFolder().resolve(TRANSLATION_LOG_FILENAME);
  }

  /**
   * Creates the debug file path if AI chat completion debug is enabled.
   * The debug file format is [chunkName].debug.log
   * 
   * @param translatedChunkFile Path to the translated chunk file (in chunk-translated folder)
   * @return Path to the debug file if debug is enabled, null otherwise
   */
  private Path getChunkDebugFilePath(Path translatedChunkFile) {
    // Get debug mode from environment variable
    String debugMode = System.getenv("OXYGEN_AITRANSLATOR_CHATCOMPLETION_DEBUG");
    log.debug("Debug mode: {}", debugMode);

    // Debug files are written only when the variable is exactly "true", compared case-sensitively.
    if (debugMode != null && "true".equals(debugMode)) {
      // Extract chunk name without extension
      String fileName = translatedChunkFile.getFileName().toString();
      // Chunk files always have an .xlf or .xliff extension, so a dot is present. For example,
      // a.xlf gives a.debug.log.
      String baseName = fileName.substring(0, fileName.lastIndexOf('.'));
      
      // Create debug file name: [chunkName].debug.log
      String debugFileName = baseName + ".debug.log";
      
      // Place the debug file in the same directory as the translated chunk
      return translatedChunkFile.getParent().resolve(debugFileName);
    }
    
    return null;
  }

  public TranslationJobReport getTranslationReport() {
    return this.translationSession.getTranslationReport();
  }

  public void setTranslationReport(TranslationJobReport translationReport) {
    this.translationSession.setTranslationReport(translationReport);
  }

  private ObjectMapper getReportMapper() {
    // This is created lazily because the field is transient and is null after deserialization.
    if (reportMapper == null) {
      reportMapper = new ObjectMapper();
      reportMapper.registerModule(new JavaTimeModule());
      // The report is indented, and java.time values are written as ISO strings rather than
      // numeric timestamps, so the JSON reads back through the same mapper.
      reportMapper.enable(SerializationFeature.INDENT_OUTPUT);
      reportMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
    return reportMapper;
  }

  private void loadReport() throws JobInitializationException {
    // Load translation report from disk if it exists
    Path reportFile = jobFolder.resolve(REPORTS_FOLDER_NAME).resolve(JOB_REPORT_FILE_NAME);
    try {
      ObjectMapper mapper = getReportMapper();
      log.debug("Loading translation report for job {} from {}", jobId, reportFile);
      // If no report file exists, the report already in the session is kept.
      if (Files.exists(reportFile)) {
        String reportJson = Files.readString(reportFile);
        TranslationJobReport report = mapper.readValue(reportJson, TranslationJobReport.class);
        this.setTranslationReport(report);
        log.debug("Loaded translation report for job {} from {}", jobId, report);
      } else {
        log.debug("No translation report file found for job {} at {}", jobId, reportFile);
      }
    } catch (IOException e) {
      throw new JobInitializationException(getJobId(), String.format("Failed to load translation report for job %s from %s", jobId, reportFile), e);
    }
  }

  /**
   * Save the job translation report to the job folder.
   *
   * @throws IOException if serialization or file I/O fails
   */
  public void saveReport() throws IOException {
    TranslationJobReport report = translationSession.getTranslationReport();
    // A null report writes nothing, and any report file already on disk stays as it is.
    if (report == null) {
      // Nothing to save
      log.debug("No report available to save for job {}", jobId);
      return;
    }

    ObjectMapper mapper = getReportMapper();

    // Ensure reports folder exists
    Path reportsFolder = jobFolder.resolve(REPORTS_FOLDER_NAME);
    Files.createDirectories(reportsFolder);

    Path reportFile = reportsFolder.resolve(JOB_REPORT_FILE_NAME);
    String reportJson = mapper.writeValueAsString(report);

    // Write atomically: write to temp file then move
    Path tempFile = reportFile.resolveSibling(JOB_REPORT_FILE_NAME + ".tmp");
    // TRUNCATE_EXISTING clears any temp file left behind by an earlier interrupted save.
    java.nio.file.Files.write(tempFile, reportJson.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    java.nio.file.Files.move(tempFile, reportFile, StandardCopyOption.REPLACE_EXISTING);

    log.debug("Saved job report for {} to {}", jobId, reportFile);
  }

  public void setCreatedTime(Instant createdTime) {
    this.context.setCreatedTime(createdTime);
    getTranslationReport().setCreatedAt(createdTime);
  }

  public void setEndTime(Instant endTime) {
    this.context.setEndTime(endTime);
    getTranslationReport().setEndedAt(endTime);
  }

  public String getConfigurationName() {
      // The settings are looked up by ID on every call. An unknown ID gives null.
      ITranslationJobSettings configuration = settingsProvider.getTranslationConfiguration(translationSettingsID);
      return configuration != null ? configuration.getConfigurationID() : null;
  }

  public void setJobName(String newJobName) {
    this.jobName = newJobName;
  }

  public void setTranslationSettingsID(String newTranslationSettingsID) {
    this.translationSettingsID = newTranslationSettingsID;
  }

  public void setXliffPath(String path) {
    this.xliffPath = Paths.get(path);
  }

  public void setMemoryPath(Object memory) {
    // Any non-null object is turned into a path through its toString().
    this.memoryPath = memory != null ? Paths.get(memory.toString()) : null;
  }
  
  public TranslationMemoryIndexer getIndexer() {
    return this.indexer;
  }

  public void setIndexer(TranslationMemoryIndexer indexer) {
    this.indexer = indexer;
  }

  /**
   * Sets the estimated number of tokens for this job.
   * 
   * @param estimatedTokens estimated number of tokens
   */
  public void setEstimatedTokens(long estimatedTokens) {
    this.estimatedTokens = estimatedTokens;
  }
}
