package com.valtevik.translator.api;

import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;
import com.valtevik.translator.api.aiconnector.TranslationJobSettingsProvider;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.api.config.AITranslatorConfiguration;
import com.valtevik.translator.api.initialization.AITranslatorInitializer;
import com.valtevik.translator.cache.AICacheManager;
import com.valtevik.translator.cache.CacheException;
import com.valtevik.translator.filevalidation.XliffFileValidator;
import com.valtevik.translator.filevalidation.XliffValidationResponse;
import com.valtevik.translator.jobs.TranslationJobManager;
import com.valtevik.translator.jobs.exceptions.JobDeletionException;
import com.valtevik.translator.jobs.exceptions.JobInitializationException;
import com.valtevik.translator.jobs.exceptions.JobManagerShutdownException;
import com.valtevik.translator.jobs.exceptions.JobNotFoundException;
import com.valtevik.translator.jobs.exceptions.JobStateException;
import com.valtevik.translator.jobs.execution.TranslationJob;
import com.valtevik.translator.jobs.monitor.TranslationMonitor;
import com.valtevik.translator.split.SplitMergeException;
import com.valtevik.translator.split.XliffSplitterMerger;
import com.valtevik.translator.util.TranslationUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Provides access to the AI plugin functionality through a simplified interface.
 * This class follows the singleton pattern and provides controlled access to
 * the underlying AI translation system.
 */
@Slf4j
public class AITranslatorAccess {
	
	/**
	 * Singleton instance of AITranslatorAccess.
	 */
	private static AITranslatorAccess instance;
	
	/**
	 * The AI system initializer.
	 */
	private AITranslatorInitializer translatorInitializer;
	
	/**
	 * The translation job manager instance.
	 */
	private TranslationJobManager jobManager;
	
	/**
	 * Flag indicating if the plugin has been initialized.
	 */
	private boolean isInitialized = false;
	
	/**
	 * Private constructor to prevent direct instantiation.
	 */
	private AITranslatorAccess() {
		// Private constructor for singleton pattern
	}
	
	/**
	 * Gets the singleton instance of AITranslatorAccess.
	 * 
	 * @return The singleton instance.
	 */
	public static synchronized AITranslatorAccess getInstance() {
		// Lazy creation is guarded by the method's lock, so concurrent first calls still get one
		// shared instance.
		if (instance == null) {
			instance = new AITranslatorAccess();
		}
		return instance;
	}
	
	/**
	 * Initializes the AI translation system. This method must be called before using any other methods.
	 * 
	 * @param config Configuration for the AI translation system.
	 * @param aiExecutor The AI executor implementation.
	 * @param translationJobSettingsProvider Provider for translation job settings.
	 * @param errorHandler Error handler passed to the job manager.
	 * @throws TranslationInitializationException If initialization fails.
	 */
	public synchronized void initialize(AITranslatorConfiguration config, 
									  AIExecutor aiExecutor, 
									  TranslationJobSettingsProvider translationJobSettingsProvider,
									  AITranslatorErrorHandler errorHandler) throws TranslationInitializationException {
		// The argument checks run before the already-initialized test, so a repeat call with a
		// null argument still throws. errorHandler is not checked and is passed to the job manager
		// as given.
		if (config == null) {
			throw new IllegalArgumentException("Configuration cannot be null");
		}
		if (aiExecutor == null) {
			throw new IllegalArgumentException("AI connector provider cannot be null");
		}
		if (translationJobSettingsProvider == null) {
			throw new IllegalArgumentException("Translation job settings provider cannot be null");
		}
		
		// A second call keeps the first configuration and collaborators. The new arguments are
		// ignored, and the caller gets no exception.
		if (isInitialized) {
			log.warn("AITranslatorAccess is already initialized");
			return;
		}
		
		// Validate and apply defaults to configuration
		AITranslatorConfiguration validatedConfig = validateAndApplyDefaults(config);
		
		// Validation ran before this try, so bad values reach the caller as
		// IllegalArgumentException rather than wrapped in TranslationInitializationException.
		try {
			log.debug("Initializing AITranslatorAccess with validated configuration: {}", validatedConfig);
			
			// Initialize the AI system
			translatorInitializer = new AITranslatorInitializer(
				validatedConfig.getTranslationDirectory(),
				validatedConfig.getCacheConfiguration()
			);
			// The initializer must be fully set up first, because the job manager is built from
			// its jobs folders and its cache manager.
			translatorInitializer.initialize();
			
			// Initialize the job manager
			jobManager = new TranslationJobManager(
				validatedConfig.getMaxParallelJobs(),
				translatorInitializer.getJobsDataFolder(),
				translatorInitializer.getJobsPersistenceFolder(),
				translatorInitializer.getCacheManager(),
				aiExecutor,
				translationJobSettingsProvider,
				errorHandler
			);
			
			// The flag is set only after both components exist, so ensureInitialized never lets a
			// call reach a null job manager.
			isInitialized = true;
			log.debug("AITranslatorAccess initialized successfully");
			
		} catch (Exception e) {
			// Partial components are torn down in reverse order of construction and their fields
			// nulled, so a later initialize call starts from scratch.
			log.error("Failed to initialize AITranslatorAccess", e);
			// Clean up any partially initialized components
			if (jobManager != null) {
				try {
					jobManager.shutdown();
				} catch (Exception ex) {
					log.warn("Error shutting down job manager during cleanup", ex);
				}
				jobManager = null;
			}
			if (translatorInitializer != null) {
				translatorInitializer.shutdown();
				translatorInitializer = null;
			}
			throw new TranslationInitializationException("Failed to initialize AITranslatorAccess", e);
		}
	}
	
	/**
	 * Validates the provided configuration and applies default values where necessary.
	 * 
	 * @param config The original configuration.
	 * @return A validated configuration with defaults applied.
	 * @throws IllegalArgumentException If the configuration contains invalid values.
	 */
	private AITranslatorConfiguration validateAndApplyDefaults(AITranslatorConfiguration config) {
		// Validate and apply default for maxParallelJobs
		Integer maxParallelJobs = config.getMaxParallelJobs();
		// A missing value defaults to 3. An explicit zero or a negative number is rejected rather
		// than replaced.
		if (maxParallelJobs == null) {
			maxParallelJobs = 3;
			log.debug("maxParallelJobs not specified, using default: {}", maxParallelJobs);
		} else if (maxParallelJobs <= 0) {
			throw new IllegalArgumentException("maxParallelJobs must be positive, got: " + maxParallelJobs);
		}
		
		// Validate and apply default for translationDirectory
		String translationDirectory = config.getTranslationDirectory();
		// Null gets the default, whitespace-only is rejected, and anything else is trimmed, e.g. "
		// jobs-dir " becomes "jobs-dir".
		if (translationDirectory == null) {
			translationDirectory = "translation-data";
			log.debug("translationDirectory not specified, using default: {}", translationDirectory);
		} else if (translationDirectory.trim().isEmpty()) {
			throw new IllegalArgumentException("translationDirectory cannot be empty or contain only whitespace");
		} else {
			// Sanitize the directory path (remove leading/trailing whitespace)
			translationDirectory = translationDirectory.trim();
		}
		
		// Validate and apply default for cacheConfiguration
		AICacheConfiguration cacheConfiguration = config.getCacheConfiguration();
		// Only a null cache configuration is replaced. A supplied one is passed on without checks
		// here.
		if (cacheConfiguration == null) {
			cacheConfiguration = AICacheConfiguration.DEFAULT_CACHE_CONFIGURATION;
			log.debug("cacheConfiguration not specified, using default: {}", cacheConfiguration);
		}
		
		// Apply the validated values
		return config.toBuilder()
			.maxParallelJobs(maxParallelJobs)
			.translationDirectory(translationDirectory)
			.cacheConfiguration(cacheConfiguration)
			.build();
	}
	
	/**
	 * Ensures that the system has been initialized before allowing operations.
	 * 
	 * @throws IllegalStateException If the system is not initialized.
	 */
	private void ensureInitialized() {
		// Every public operation except shutdown and isInitialized starts with this check. After
		// shutdown() it fails again until initialize runs.
		if (!isInitialized) {
			throw new IllegalStateException("AITranslatorAccess must be initialized before use. Call initialize() first.");
		}
	}
	
	// Job management methods
	
	/**
	 * Registers a new translation job with the given parameters.
	 *
	 * @param jobName The name of the job.
	 * @param xliffPath Path to the XLIFF file to be translated.
	 * @param memoryPath Path to the translation memory file.
	 * @param userInstructionsPath Path to the user instructions file.
	 * @param configuration The job configuration to use for translation.
	 * @return The unique identifier for the job.
	 * @throws JobManagerShutdownException If the job manager is in the process of shutting down.
	 * @throws JobInitializationException If the job cannot be initialized.
	 */
	public String registerJob(String jobName, String xliffPath, String memoryPath, Path userInstructionsPath, ITranslationJobSettings configuration)
			throws JobManagerShutdownException, JobInitializationException {
		ensureInitialized();
		log.debug("Registering new job: {} with file paths", jobName);
		// The job ID comes from the job manager; this layer neither generates nor checks it.
		String jobId = jobManager.registerJob(jobName, xliffPath, memoryPath, userInstructionsPath, configuration);
		log.debug("Job registered successfully with ID: {}", jobId);
		return jobId;
	}
	
	/**
	 * Gets the details of a job by its ID.
	 * 
	 * @param jobId The unique identifier of the job.
     * @return A detailed representation of the job.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 */
	public AITranslationJob getJobDetails(String jobId) throws JobNotFoundException {
		ensureInitialized();
		log.debug("Getting details for job: {}", jobId);
		// The internal job is mapped to the API type, so callers never receive the TranslationJob
		// itself.
		return AITranslationJobMapper.toApiJob(jobManager.getJob(jobId));
	}
	
	/**
	 * Gets all currently registered jobs.
	 * 
	 * @return A list of AITranslationJob representations of all jobs.
	 */
	public List<AITranslationJob> getAllJobs() {
		ensureInitialized();
		log.debug("Getting all jobs");
		return AITranslationJobMapper.toApiJobList(jobManager.getAllJobs());
	}

	/**
	 * Updates the cache configuration for this plugin instance.
	 * This allows dynamic reconfiguration of caching behavior during runtime.
	 *
	 * @param cacheConfiguration The new cache configuration to apply.
	 * @throws CacheException If there is an error applying the cache configuration.
	 */
	public void updateCacheConfiguration(AICacheConfiguration cacheConfiguration) throws CacheException {
		ensureInitialized();
		// The new configuration goes to the job manager without the null check or defaulting that
		// initialize applies.
		jobManager.updateCacheConfiguration(cacheConfiguration);
	}
	
	/**
	 * Deletes a job with the specified ID.
	 * 
	 * @param jobId The unique identifier of the job to delete.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 * @throws JobDeletionException If the job cannot be deleted.
	 * @throws JobStateException If the job is in a state that doesn't allow deletion.
	 */
	public void deleteJob(String jobId) throws JobNotFoundException, JobDeletionException, JobStateException {
		ensureInitialized();
		log.debug("Deleting job: {}", jobId);
		jobManager.deleteJob(jobId);
		log.debug("Job deleted successfully: {}", jobId);
	}
	
	/**
	 * Starts a job with the specified ID.
	 *
	 * @param jobId The unique identifier of the job to start.
	 * @throws JobManagerShutdownException If the job manager is in the process of shutting down.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 * @throws JobStateException If the job is not in a state that can be started.
	 */
	public void startJob(String jobId) throws JobManagerShutdownException, JobNotFoundException, JobStateException {
		ensureInitialized();
		log.debug("Starting job: {}", jobId);
		jobManager.startJob(jobId);
		log.debug("Job started successfully: {}", jobId);
	}
	
	/**
	 * Sets the maximum number of jobs that can run in parallel.
	 *
	 * @param maxParallelJobs Maximum number of jobs to run concurrently.
	 */
	public void setMaxParallelJobs(int maxParallelJobs) {
		ensureInitialized();
		log.debug("Setting maximum number of parallel jobs to: {}", maxParallelJobs);
		// Unlike initialize, this does no positivity check; the value reaches the job manager as
		// given.
		jobManager.setMaxParallelJobs(maxParallelJobs);
		log.debug("Maximum number of parallel jobs set successfully: {}", maxParallelJobs);
	}
	
	/**
	 * Stops a job with the specified ID.
	 * 
	 * @param jobId The unique identifier of the job to stop.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 */
	public void stopJob(String jobId) throws JobNotFoundException {
		ensureInitialized();
		log.debug("Stopping job: {}", jobId);
		jobManager.stopJob(jobId);
		log.debug("Job stopped successfully: {}", jobId);
	}
	
	/**
	 * Restarts a job with the specified ID.
	 * 
	 * @param jobId The unique identifier of the job to restart.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 * @throws JobStateException If the job is not in a state that can be restarted.
	 * @throws IOException If there is an I/O error while restarting the job.
     * @throws JobInitializationException If there is an error reinitializing the job.
	 */
	public void restartJob(String jobId) throws JobNotFoundException, JobStateException, IOException, JobInitializationException {
		ensureInitialized();
		log.debug("Restarting job: {}", jobId);
		jobManager.restartJob(jobId);
		log.debug("Job restarted successfully: {}", jobId);
	}

	/**
	 * Sets the maximum number of tokens a job may use.
	 *
	 * @param jobId The unique identifier of the job.
	 * @param maxTokensLimit The token limit.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 */
	public void setMaxTokensLimit(String jobId, long maxTokensLimit) throws JobNotFoundException {
		ensureInitialized();
		jobManager.setMaxTokensLimit(jobId, maxTokensLimit);
	}
	
	/**
	 * Edits a job with the specified parameters.
	 * 
	 * @param jobId The unique identifier of the job to edit.
	 * @param isRestart Whether to restart the job after editing.
	 * @param jobName The new name for the job.
	 * @param configId The new configuration ID for the job.
	 * @param newXliffPath Path to a new XLIFF file.
	 * @param newMemoryPath Path to a new TMX resource file.
	 * @param newUserInstructionsPath Path to a new user instructions file.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 * @throws JobStateException If the job is not in a state that can be edited.
	 * @throws IOException If there is an I/O error while editing the job.
     * @throws JobInitializationException If there is an error reinitializing the job.
	 */
	public void editJob(String jobId, boolean isRestart, String jobName, String configId,
						Path newXliffPath, Path newMemoryPath, Path newUserInstructionsPath)
						throws JobNotFoundException, JobStateException, IOException, JobInitializationException {
		ensureInitialized();
		log.debug("Editing job {} with isRestart={}, name={}, config={}", jobId, isRestart, jobName, configId);
		// Whether the edited job is restarted is decided by isRestart and carried out inside the
		// job manager.
		jobManager.editJob(jobId, isRestart, jobName, configId, newXliffPath, newMemoryPath, newUserInstructionsPath);
		log.debug("Job edited successfully: {} (isRestart: {})", jobId, isRestart);
	}
	
	/**
	 * Registers a progress monitor for a job.
	 * 
	 * @param jobId The unique identifier of the job.
	 * @param monitor The progress monitor to use.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 */
	public void registerProgressMonitor(String jobId, TranslationMonitor monitor) throws JobNotFoundException {
		ensureInitialized();
		log.debug("Registering progress monitor for job: {}", jobId);
		jobManager.addMonitorToJob(jobId, monitor);
		log.debug("Progress monitor registered successfully for job: {}", jobId);
	}
	
	/**
	 * Removes a progress monitor from a job.
	 * 
	 * @param jobId The unique identifier of the job.
	 * @param monitor The progress monitor to remove.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 */
	public void removeProgressMonitor(String jobId, TranslationMonitor monitor) throws JobNotFoundException {
		ensureInitialized();
		log.debug("Removing progress monitor from job: {}", jobId);
		jobManager.removeMonitorFromJob(jobId, monitor);
		log.debug("Progress monitor removed successfully from job: {}", jobId);
	}
	
	/**
	 * Gets the translated XLIFF file for a job.
	 * 
	 * @param jobId The unique identifier of the job.
	 * @return Path to the translated XLIFF file.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 */
	public Path getTranslatedXliff(String jobId) throws JobNotFoundException {
		ensureInitialized();
		log.debug("Getting translated XLIFF for job: {}", jobId);
		TranslationJob job = jobManager.getJob(jobId);
		// A null from getJob is turned into IllegalStateException. A missing job may therefore
		// surface either as JobNotFoundException or as this.
		if (job == null) {
			throw new IllegalStateException("Job " + jobId + " not found");
		}
		
		Path translatedXliffPath = job.getTranslatedXliffPath();
		log.debug("Translated XLIFF path for job {}: {}", jobId, translatedXliffPath);
		return translatedXliffPath;
	}
	
	/**
	 * Gets the count of untranslated units for a job.
	 * 
	 * @param jobId The unique identifier of the job.
	 * @return Number of untranslated units.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 */
	public int getUntranslatedUnitsCount(String jobId) throws JobNotFoundException {
		ensureInitialized();
		log.debug("Getting untranslated units count for job: {}", jobId);
		TranslationJob job = jobManager.getJob(jobId);
		if (job == null) {
			throw new IllegalStateException("Job " + jobId + " not found");
		}
		
		// The count comes from the job's current translation report, so it reflects progress at
		// the moment of the call.
		int untranslatedCount = job.getTranslationReport().getTuStats().getUntranslatedTus();
		log.debug("Untranslated units count for job {}: {}", jobId, untranslatedCount);
		return untranslatedCount;
	}
	
	/**
	 * Gets the count of units that need review for a job.
	 * 
	 * @param jobId The unique identifier of the job.
	 * @return Number of units that need review.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 */
	public int getNeedsReviewUnitsCount(String jobId) throws JobNotFoundException {
		ensureInitialized();
		log.debug("Getting needs review units count for job: {}", jobId);
		TranslationJob job = jobManager.getJob(jobId);
		if (job == null) {
			throw new IllegalStateException("Job " + jobId + " not found");
		}
		
		int needsReviewCount = job.getTranslationReport().getTuStats().getNeedsReviewTus();
		log.debug("Needs review units count for job {}: {}", jobId, needsReviewCount);
		return needsReviewCount;
	}
	
	/**
	 * Creates an intermediate XLIFF file for a job by merging the translated chunks
	 * found so far with the original XLIFF.
	 * 
	 * @param jobId The unique identifier of the job.
	 * @param outputFile The path where the intermediate XLIFF file should be created.
	 * @return true if the file was created successfully, false if no translated chunks were found or an error occurred.
	 * @throws JobNotFoundException If no job with the specified ID exists.
	 */
	public boolean createIntermediateXliff(String jobId, Path outputFile) throws JobNotFoundException {
		ensureInitialized();
		log.debug("Creating intermediate XLIFF for job: {} to file: {}", jobId, outputFile);
		TranslationJob job = jobManager.getJob(jobId);
		if (job == null) {
			throw new IllegalStateException("Job " + jobId + " not found");
		}
		
		boolean success = false;
		
		// Get the chunk-translated folder path
		Path translatedChunkFolder = job.getJobFolder().resolve("chunk-translated");
		
		// A missing folder, an empty folder and a merge or I/O error all give false. Errors are
		// logged, not thrown, and outputFile is not written by this method in those cases.
		if (Files.exists(translatedChunkFolder)) {
			try (Stream<Path> chunkFiles = Files.list(translatedChunkFolder)) {
				// Only regular files ending in ".xlf" count. Sorting is by path string, so
				// "c10.xlf" precedes "c2.xlf".
				List<Path> translatedChunks = chunkFiles
					.filter(Files::isRegularFile)
					.filter(path -> path.toString().endsWith(".xlf"))
					.sorted()
					.collect(Collectors.toList());
				
				if (!translatedChunks.isEmpty()) {
					createIntermediateXliffFromChunks(job, translatedChunks, outputFile);
					log.debug("Created intermediate XLIFF for job {} with {} chunks: {}", jobId, translatedChunks.size(), outputFile);
					success = true;
				} else {
					log.debug("No translated chunks found for job: {}", jobId);
				}
			} catch (IOException | SplitMergeException e) {
				log.error("Error creating intermediate XLIFF for job {}: {}", jobId, e.getMessage(), e);
			}
		} else {
			log.debug("No translated chunk folder found for job: {}", jobId);
		}
		
		return success;
	}
	
	/**
	 * Creates an intermediate XLIFF file from translated chunks by merging them
	 * with the job's original XLIFF.
	 */
	private void createIntermediateXliffFromChunks(TranslationJob job, List<Path> translatedChunks, Path outputFile) throws SplitMergeException, IOException {
		// The merger is given a directory, so the filtered chunks are copied below into a fresh
		// one that holds nothing else.
		XliffSplitterMerger merger = new XliffSplitterMerger(XliffSplitterMerger.DEFAULT_MAX_TRANS_UNITS_PER_CHUNK, true);
		
		// Create a temporary directory for merging
		Path tempChunksDir = Files.createTempDirectory("intermediate_chunks_");
		
		// The temp directory is removed in the finally block even when copying or merging fails.
		try {
			// Copy translated chunks to temp directory
			for (int i = 0; i < translatedChunks.size(); i++) {
				Path chunkPath = translatedChunks.get(i);
				Path tempChunkPath = tempChunksDir.resolve(chunkPath.getFileName());
				Files.copy(chunkPath, tempChunkPath);
			}
			
			// Use the merger to combine translated chunks with the original XLIFF
			merger.mergeXliff(job.getXliffPath(), tempChunksDir, outputFile);
		} finally {
			// Clean up temporary directory
			TranslationUtil.delete(tempChunksDir);
		}
	}
	
	/**
	 * Gets the log file for a job.
	 * 
	 * @param jobId The unique identifier of the job.
	 * @return Path to the job's log file.
     * @throws JobNotFoundException If no job with the specified ID exists.
	 */
	public Path getLogFile(String jobId) throws JobNotFoundException {
		ensureInitialized();
		log.debug("Getting log file for job: {}", jobId);
		TranslationJob job = jobManager.getJob(jobId);
		if (job == null) {
			throw new IllegalStateException("Job " + jobId + " not found");
		}
		
		Path logFilePath = job.getLogFilePath();
		log.debug("Log file path for job {}: {}", jobId, logFilePath);
		return logFilePath;
	}
	
	/**
	 * Validates an XLIFF file for translation.
	 * 
	 * @param xliffFile The XLIFF file to validate.
	 * @return Validation results.
	 */
	public XliffValidationResponse validateXliffFile(Path xliffFile) {
		// The validator does not use the job manager, yet the call still requires initialize.
		ensureInitialized();
		log.debug("Validating XLIFF file: {}", xliffFile);
		XliffValidationResponse response = XliffFileValidator.validateXliff(xliffFile);
		log.debug("XLIFF file validation result for {}: {}", xliffFile, response.isValid() ? "valid" : "invalid");
		return response;
	}
	
	/**
	 * Clears the cache disk storage and resets it to empty state.
	 * This removes all cached data but keeps the cache system operational.
	 * 
	 * @throws CacheException If there is an error clearing the cache storage.
	 */
	public void clearAndReinitializeCache() throws CacheException {
		ensureInitialized();
		log.info("Destroying cache disk storage.");
		
		// The cache manager is taken from the initializer. A null one is logged and the call
		// returns normally.
		AICacheManager cacheManager = translatorInitializer.getCacheManager();
		if (cacheManager != null) {
			cacheManager.clearAndReinitialize();
			log.info("Cache disk storage destroyed successfully - cache remains operational");
		} else {
			log.warn("Cache manager is null, nothing to destroy");
		}
	}
	
	/**
	 * Shuts down the AI translation system and releases resources.
	 * This method should be called when the host application is shutting down.
	 */
	public synchronized void shutdown() {
		// Calls while not initialized do nothing, so repeated shutdowns after the first are
		// no-ops.
		if (isInitialized) {
			log.info("Shutting down AITranslatorAccess");
			
			// The job manager is stopped before the initializer, the reverse of construction
			// order.
			if (jobManager != null) {
				try {
					jobManager.shutdown();
					// The field is nulled only on success. After a failed shutdown the reference
					// stays, but the cleared flag still blocks its use.
					jobManager = null;
				} catch (Exception e) {
					log.warn("Error shutting down job manager", e);
				}
			}
			
			if (translatorInitializer != null) {
				try {
					translatorInitializer.shutdown();
					translatorInitializer = null;
				} catch (Exception e) {
					log.warn("Error shutting down AI translation system", e);
				}
			}
			
			// The flag is cleared even if either component failed to shut down.
			isInitialized = false;
			log.info("AITranslatorAccess shutdown complete");
		}
	}
	
	/**
	 * Gets the initialization state of the AI translation system.
	 * 
	 * @return true if the system is initialized, false otherwise.
	 */
	public boolean isInitialized() {
		return isInitialized;
	}
	
	/**
	 * Waits for the job manager to terminate execution, up to the specified timeout.
	 *
	 * @param timeout Maximum time to wait for termination
	 * @param unit Time unit of the timeout parameter
	 */
	void awaitTermination(long timeout, TimeUnit unit) {
		// This requires the initialized state, so once shutdown() has cleared the flag this throws
		// IllegalStateException.
		ensureInitialized();
		if (jobManager != null) {
			jobManager.awaitTermination(timeout, unit);
		}
	}
	
	/**
	 * Shuts down and destroys the cache manager.
	 *
	 * @throws CacheException If there is an error during shutdown or cleanup
	 */
	void shutdownAndDestroyCache() throws CacheException {
		ensureInitialized();
		// Destroying the cache does not stop the job manager, which was built with this same cache
		// manager.
		AICacheManager cacheManager = translatorInitializer.getCacheManager();
		if (cacheManager != null) {
			cacheManager.shutdownAndDestroy();
		}
	}
	
	/**
	 * Loads persisted jobs from disk through the job manager.
	 */
	public void loadPersistedJobs() {
		ensureInitialized();
		jobManager.loadPersistedJobs();
	}
}
