package com.valtevik.translator.jobs;

import com.valtevik.translator.aitranslator.batch.TokenEstimator;
import com.valtevik.translator.api.AITranslatorErrorHandler;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;
import com.valtevik.translator.api.aiconnector.TranslationJobSettingsProvider;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.cache.AICacheManager;
import com.valtevik.translator.cache.CacheException;
import com.valtevik.translator.jobs.exceptions.JobDeletionException;
import com.valtevik.translator.jobs.exceptions.JobInitializationException;
import com.valtevik.translator.jobs.exceptions.JobManagerShutdownException;
import com.valtevik.translator.jobs.exceptions.JobNotFoundException;
import com.valtevik.translator.jobs.exceptions.JobStateException;
import com.valtevik.translator.jobs.execution.TranslationJob;
import com.valtevik.translator.jobs.execution.TranslationProgressState;
import com.valtevik.translator.jobs.monitor.TranslationMonitor;
import com.valtevik.translator.split.XliffSplitterMerger;
import com.valtevik.translator.util.TranslationUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * Multi-job manager for handling multiple translation jobs with queuing,
 * state management, and persistence.
 */
@Slf4j
public class TranslationJobManager {
    
    // Job storage and management
    private final Map<String, TranslationJob> runningJobs = new ConcurrentHashMap<>();
    /**
     * Holds jobs waiting for a free slot. startQueuedJobs moves each one into runningJobs when it
     * submits it.
     */
    private final Queue<TranslationJob> queue = new ConcurrentLinkedDeque<>();
    
    // Executor services for job execution
    private ExecutorService executorService;
    
    // Persistence
    private TranslationJobPersistence persistence;
    
    // State management
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);
    private final AtomicInteger workerThreadCounter = new AtomicInteger(0);
    
    // Lock for coordinating between job queue updates and job execution.
    // This ensures thread safety when multiple threads modify the job queue or running jobs.
    // The lock is shared (not job-level) because job queue updates affect multiple jobs atomically.
    private static final Object EXECUTION_LOCK = new Object();
    
    // Configuration
    private int maxParallelJobs;
    private Path jobsFolder;
    
    // Cache manager
    private AICacheManager cacheManager;
    private AIExecutor aiExecutor;
    private TranslationJobSettingsProvider translationJobSettingsProvider;
    
    /**
     * Creates a job manager with the specified maximum number of parallel jobs.
     * 
     * @param maxParallelJobs Maximum number of jobs that can run simultaneously
     * @param jobsFolder Folder for job data storage
     * @param persistenceDirectory Folder used by the job persistence
     * @param cacheManager The AI cache manager
     */
    public TranslationJobManager(int maxParallelJobs, Path jobsFolder, Path persistenceDirectory, AICacheManager cacheManager, AIExecutor aiExecutor, TranslationJobSettingsProvider translationJobSettingsProvider, AITranslatorErrorHandler errorHandler) {
        this(maxParallelJobs, jobsFolder, new TranslationJobPersistence(jobsFolder, persistenceDirectory, errorHandler, aiExecutor, translationJobSettingsProvider), cacheManager, aiExecutor, translationJobSettingsProvider);
    }
    
    /**
     * Creates a job manager with a custom persistence instance.
     * This constructor is useful for testing or when a custom persistence implementation is needed.
     * 
     * @param maxParallelJobs Maximum number of jobs that can run simultaneously
     * @param jobsFolder Folder for job data storage
     * @param persistence The persistence instance to use
     * @param cacheManager The AI cache manager
     */
    TranslationJobManager(int maxParallelJobs, Path jobsFolder, TranslationJobPersistence persistence, AICacheManager cacheManager, AIExecutor aiExecutor, TranslationJobSettingsProvider translationJobSettingsProvider) {
        // Every field is assigned before loadPersistedJobs runs at the end of this constructor,
        // because loading reads persistence and cacheManager. The pool's thread count stays at
        // this constructor value, and later setMaxParallelJobs calls change only how many jobs
        // startQueuedJobs admits.
        this.maxParallelJobs = maxParallelJobs;
        this.jobsFolder = jobsFolder;
        this.persistence = persistence;
        this.cacheManager = cacheManager;        
        this.aiExecutor = aiExecutor;
        this.translationJobSettingsProvider = translationJobSettingsProvider;
        
        // Initialize executor service with named threads for better debugging
        this.executorService = Executors.newFixedThreadPool(maxParallelJobs, r -> {
            // The thread factory is the only user of this counter, so the numbers count worker
            // threads created, not jobs.
            Thread t = new Thread(r, "TranslationJob-" + workerThreadCounter.incrementAndGet());
            // Non-daemon threads keep the JVM alive while a job runs. shutdown() or
            // awaitTermination() has to end the pool before the process can exit.
            t.setDaemon(false);
            return t;
        });
        
        // Load persisted jobs
        loadPersistedJobs();
        
        log.debug("TranslationJobManager initialized with {} max parallel jobs", maxParallelJobs);
    }
    
    /**
     * Jobs registered after this call and editJob lookups use the new provider. Persistence keeps
     * the provider given at construction.
     */
    public void setTranslationJobSettingsProvider(TranslationJobSettingsProvider translationJobSettingsProvider) {
        this.translationJobSettingsProvider = translationJobSettingsProvider;
    }

    /**
     * Updates the cache configuration.
     * 
     * @param cacheConfiguration The new cache configuration
     * @throws CacheException If the cache configuration update fails
     */
    public void updateCacheConfiguration(AICacheConfiguration cacheConfiguration) throws CacheException {
        cacheManager.updateCacheConfiguration(cacheConfiguration);
    }

    
    /**
     * Registers a new job without auto-starting it. The job will be persisted to disk
     * and remain in STOPPED state until explicitly started via startJob(jobId).
     * This allows users to register jobs and control when they begin translation manually.
     * 
     * @param jobName The name of the job
     * @param userXliffPath Path to the XLIFF file
     * @param userMemoryPath Path to the memory file (can be null)
     * @param userInstructionsPath Path to the custom instructions file (can be null)
     * @param configuration Configuration settings for translation
     * @return The job ID of the registered job
     * @throws JobManagerShutdownException if the manager is shutting down
     */
    public String registerJob(String jobName, String userXliffPath, String userMemoryPath, Path userInstructionsPath, ITranslationJobSettings configuration) 
            throws JobManagerShutdownException, JobInitializationException {
        if (isShuttingDown.get()) {
            throw new JobManagerShutdownException("Cannot register a new job during shutdown");
        }
        
        // Generate the job ID from the job name
        String jobId = TranslationJob.getJobId(jobName);
        
        // Create isolated job directory structure
        Path jobFolder = jobsFolder.resolve(jobId);
        
        // Only IOException triggers folder cleanup here. Other exceptions propagate and leave the
        // folder in place.
        try {
            // Convert source paths to Path objects for copying
            Path userXliff = Paths.get(userXliffPath);
            // The original file name is kept apart from the copied path, which points into the
            // job's xliff folder.
            String origXliffFileName = userXliff.getFileName().toString();
            
            Path userMemory = userMemoryPath != null ? Paths.get(userMemoryPath) : null;
            
            // Copy task user data to job folder with organized structure
            CopyTaskResult copyTaskResult = copyTaskUserData(jobFolder, jobId, jobName, userXliff, userMemory, userInstructionsPath);
            
            // Create job with isolated directory structure
            TranslationJob job = new TranslationJob(
                jobId, 
                jobName, 
                jobsFolder.toString(),
                copyTaskResult.taskXliffPath(), // xliffPath
                origXliffFileName,
                copyTaskResult.taskMemoryPath(), // memoryPath
                XliffSplitterMerger.DEFAULT_MAX_TRANS_UNITS_PER_CHUNK,
                cacheManager,
                aiExecutor,
                translationJobSettingsProvider,
                configuration.getConfigurationID()
            );
            
            // Initialize the job to set up segment handler, progress tracker, and progress context
            job.initialize();
            
            // Store the original user-provided file paths for potential re-copying
            // These are the user's own paths, not the copies in the job folder. restartJob copies
            // from them again.
            job.setInitialXliffFilePath(userXliffPath);
            job.setInitialMemoryFilePath(userMemoryPath);
            job.setInitialUserPromptFilePath(userInstructionsPath != null ? userInstructionsPath.toString() : null);
            
            // Always register SaveJobStateMonitor with each job for persistence of the job to disk
            // This ensures job state is saved whenever changes occur (jobs are always saved when their state changes)
            job.registerProgressListener(new SaveJobStateMonitor(persistence, job.getJobId()));
            // Set initial state to STOPPED (registered but not started)
            job.getContext().setState(TranslationProgressState.STOPPED);
            
            // Set created timestamp for the new job
            job.setCreatedTime(Instant.now());
            
            // Job is NOT added to queue - it remains registered but stopped
            // User must explicitly call startJob(jobId) to begin translation
            
            log.debug("Registered job: {} ({})", job.getJobName(), jobId);
            
            // Estimate and store worst-case token limit for cache invalidation
            long estimatedTokens = TokenEstimator.estimateWorstCaseTokens(
                userXliff, 
                userInstructionsPath, 
                configuration);
            
            // Apply max token headroom so cache ejects before hitting the limit
            // e.g. if estimatedTokens is 10, the new limit becomes 15
            job.setEstimatedTokens(estimatedTokens);
            // The cast truncates toward zero. An estimate of 7 gives 10.5, stored as 10, and an
            // estimate of 0 gives a limit of 0.
            job.setMaxTokensLimit((long) (TokenEstimator.MAX_TOKENS_MULTIPLIER * estimatedTokens));
            
            // Save job to disk for persistence
            persistence.saveJob(job);
            
            // The job is saved before its ID is returned, so it can be found through persistence
            // after restarts.
            return jobId;
            
        } catch (IOException e) {
            // Clean up job folder on failure to prevent orphaned directories
            try {
                // This deletes the whole job folder, not only the files this call copied.
                TranslationUtil.delete(jobFolder);
            } catch (Exception cleanupEx) {
                // The cleanup error is only logged, so the caller still gets the original
                // IOException as the cause.
                log.error("Failed to cleanup job folder after registration failure", cleanupEx);
            }
            throw new JobInitializationException(jobId, "Failed to register job and save data to disk", e);
        }
    }
    
    /**
     * Copy task user data to job folder.
     * 
     * Copies files to xliff/ and user-details/ subfolders.
     * The custom prompt file is copied only when it exists.
     * 
     * @param jobFolder The job folder path
     * @param jobId The job ID
     * @param jobName The job name (used for memory file naming)
     * @param userXliff User XLIFF file
     * @param userMemoryPath User memory file (can be null)
     * @param userInstructionsPath User custom prompt file (can be null)
     * @return CopyTaskResult containing paths to the copied files
     * @throws IOException if file operations fail
     */
    private CopyTaskResult copyTaskUserData(Path jobFolder, String jobId, String jobName, Path userXliff, Path userMemoryPath, Path userInstructionsPath) throws IOException {
        // Define subfolder structure for better organization
        Path xliffFolder = jobFolder.resolve("xliff");
        Path userDetailsFolder = jobFolder.resolve("user-details");
        
        // Create all necessary directories
        Files.createDirectories(xliffFolder);
        Files.createDirectories(userDetailsFolder);
        
        // 1. Copy XLIFF file to xliff subfolder
        String userXliffName = userXliff.getFileName().toString();
        Path taskXliffPath = xliffFolder.resolve(userXliffName);
        // A source file already under the job folder is not copied, since it is already where the
        // job reads it. Otherwise REPLACE_EXISTING overwrites an earlier copy, for example on
        // restart or edit.
        if (!isPathInJobFolder(userXliff, jobFolder)) {
            Files.copy(userXliff, taskXliffPath, StandardCopyOption.REPLACE_EXISTING);
        }
        
        // 2. Copy memory file if provided (user-provided files are always .tmx)
        Path taskMemoryPath = null;
        if (userMemoryPath != null) {
            // The memory copy is named after the job name, not the user's file. Characters outside
            // letters, digits, '.', '_' and '-' become '_', so "My job/1" gives
            // "My_job_1_memory.tmx".
            String memoryFileName = jobName.replaceAll("[^a-zA-Z0-9._-]", "_") + "_memory.tmx";
            taskMemoryPath = xliffFolder.resolve(memoryFileName);
            if (!isPathInJobFolder(userMemoryPath, jobFolder)) {
                Files.copy(userMemoryPath, taskMemoryPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        
        // 3. Copy the original instructions file if provided (for later editing and restart)
        Path taskUserInstructionsPath = null;
        // A missing instructions file is skipped without error, and the result then holds null for
        // it.
        if (userInstructionsPath != null && Files.exists(userInstructionsPath)) {
            // A fixed name keeps the copied instructions at one known location, whatever the
            // source file was called.
            taskUserInstructionsPath = userDetailsFolder.resolve("ai_translator_custom_prompt_instructions.md");
            if (!isPathInJobFolder(userInstructionsPath, jobFolder)) {
                Files.copy(userInstructionsPath, taskUserInstructionsPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        
        return new CopyTaskResult(
            taskXliffPath.toString(),
            taskMemoryPath != null ? taskMemoryPath.toString() : null,
            taskUserInstructionsPath != null ? taskUserInstructionsPath.toString() : null
        );
    }
    
    /**
     * Checks if the given file path is within the specified job folder.
     * 
     * @param filePath The file path to check
     * @param jobFolder The job folder to check against
     * @return true if the file path is within the job folder, false otherwise
     */
    private boolean isPathInJobFolder(Path filePath, Path jobFolder) {
        // Normalize both paths to handle different representations of the same path
        Path normalizedFilePath = filePath.normalize();
        // Path.startsWith compares whole name elements of the normalized paths. "jobs/j1x/a.xlf"
        // does not start with "jobs/j1". Paths are not made absolute and links are not followed,
        // so a relative "jobs/j1/a.xlf" never matches an absolute "/data/jobs/j1".
        Path normalizedJobFolder = jobFolder.normalize();
        
        // Check if the file path starts with the job folder path
        return normalizedFilePath.startsWith(normalizedJobFolder);
    }
    
    /**
     * Result record containing paths to copied task files.
     */
    private static record CopyTaskResult(String taskXliffPath, String taskMemoryPath, String taskUserInstructionsPath) {}
    
    /**
     * Starts a job by adding it to the execution queue. Stopped jobs are resumed first.
     * 
     * For registered but unstarted jobs (STOPPED state), use this method to begin translation.
     * 
     * @param jobId The ID of the job to start
     * @throws JobNotFoundException if the job doesn't exist
     * @throws JobManagerShutdownException if the manager is shutting down
     * @throws JobStateException if the job is completed or already running
     */
    public void startJob(String jobId) throws JobNotFoundException, JobManagerShutdownException, JobStateException {
        if (isShuttingDown.get()) {
            throw new JobManagerShutdownException("Cannot start job during shutdown: " + jobId);
        }
        
        TranslationJob job = persistence.getJob(jobId);
        if (job == null) {
            throw new JobNotFoundException(jobId);
        }
        
        // The state checks and the enqueue happen under one lock, so startQueuedJobs and finishJob
        // cannot change runningJobs between them.
        synchronized (EXECUTION_LOCK) {
            // Check if job is already completed - cannot restart completed jobs
            if (job.isCompleted()) {
                throw new JobStateException(jobId, "Cannot start job that has already completed");
            }

            // Check if job is currently running - cannot restart running jobs
            if (runningJobs.containsKey(jobId)) {
                // A job that is queued but not yet started is not in runningJobs, so it passes
                // this check. The contains test below keeps it from being queued twice.
                throw new JobStateException(jobId, "Cannot start job that is already running");
            }
            
            // Check if job is stopped - if so, call resume() before starting
            if (job.isStopped()) {
                log.debug("Job {} is in STOPPED state, calling resume() before starting", jobId);
                // resume() runs before the state is set to QUEUED, so the QUEUED state set next is
                // what the job carries into the queue.
                job.resume();
            }
            
            // Set job state to QUEUED
            job.getContext().setState(TranslationProgressState.QUEUED);
            
            // Add job to queue for execution
            if (!queue.contains(job)) {
                // ConcurrentLinkedDeque.contains scans the whole queue using equals.
                queue.add(job);
            }
        }
        
        // Trigger queue processing outside the lock
        startQueuedJobs();
    }
    
    /**
     * Stops a job by its ID.
     * 
     * @param jobId The ID of the job to stop
     * @throws JobNotFoundException if the job doesn't exist
     */
    public void stopJob(String jobId) throws JobNotFoundException {
        TranslationJob job = persistence.getJob(jobId);
        if (job == null) {
            throw new JobNotFoundException(jobId);
        }
        
        synchronized (EXECUTION_LOCK) {
            // Stop the job execution
            job.stop();
            
            // Remove from running jobs, and from the queue when it had not started yet
            runningJobs.remove(jobId);
            queue.remove(job);
            
            log.debug("Stopped job: {} ({})", job.getJobName(), jobId);
        }
    }
        
    /**
     * Deletes a job and its associated data through the job persistence.
     * 
     * @param jobId The ID of the job to delete
     * @throws JobNotFoundException if the job doesn't exist
     * @throws JobDeletionException if the job cannot be deleted (e.g., when job is busy)
     */
    public void deleteJob(String jobId) throws JobNotFoundException, JobDeletionException {
        TranslationJob job = persistence.getJob(jobId);
        if (job == null) {
            throw new JobNotFoundException(jobId);
        }
        
        synchronized (EXECUTION_LOCK) {
            // Check if job is currently running - block deletion if it is busy
            TranslationJob runningJob = runningJobs.get(jobId);
            if (runningJob != null) {
                // Only jobs in runningJobs are refused. Stopped or registered jobs are deleted
                // through persistence.
                throw new JobDeletionException(jobId, "Cannot delete running job: " + jobId);
            }
            queue.remove(job);
        }
        

        
        // Use persistence to delete job
        persistence.deleteJob(jobId);
        
        log.debug("Deleted job: {} ({})", job.getJobName(), jobId);
    }
        
    /**
     * Restarts a job by recopying the original user files and resetting the translation job.
     * This is a convenience method that calls editJob with copyUserData=true.
     *
     * @param jobId The ID of the job to restart
     * @throws JobNotFoundException if the job doesn't exist
     * @throws JobStateException if the job is currently running and cannot be restarted
     * @throws IOException if file copying fails
     * @throws JobInitializationException if the new files are invalid
     */
    public void restartJob(String jobId) throws JobNotFoundException, JobStateException, IOException, JobInitializationException {
        // Get the job to extract the current file paths and other properties
        TranslationJob job = persistence.getJob(jobId);
        if (job == null) {
            throw new JobNotFoundException(jobId);
        }
        
        // Get the current file paths from the job
        String initialXliffFilePath = job.getInitialXliffFilePath();
        // Memory and instructions paths may be null when none were given at registration or the
        // last edit.
        String initialMemoryFilePath = job.getInitialMemoryFilePath();
        String initialUserPromptFilePath = job.getInitialUserPromptFilePath();
        
        // Convert strings to Path objects
        Path newXliffPath = Paths.get(initialXliffFilePath);
        // Only the XLIFF is checked here. A missing memory file makes Files.copy throw an
        // IOException in copyTaskUserData, and a missing instructions file is skipped.
        if (!Files.exists(newXliffPath)) {
            throw new JobInitializationException(jobId, "XLIFF file does not exist: " + initialXliffFilePath);
        }
        
        Path newMemoryPath = initialMemoryFilePath != null ? Paths.get(initialMemoryFilePath) : null;
        Path newUserInstructionsPath = initialUserPromptFilePath != null ? Paths.get(initialUserPromptFilePath) : null;
        
        // Get current job properties
        String jobName = job.getJobName();
        // A restart keeps the current name and configuration ID and only copies the files again
        // and resets progress.
        String configId = job.getTranslationSettingsID();
        
        // Call editJob with copyUserData=true to restart the job
        editJob(jobId, true, jobName, configId, newXliffPath, newMemoryPath, newUserInstructionsPath);
    }
    
    /**
     * Edits an existing job's properties including name, configuration, and optionally re-imports files.
     * The job must not be currently running to be edited.
     * 
     * @param jobId The ID of the job to edit
     * @param copyUserData Whether to re-copy XLIFF and memory files to the job folder
     * @param jobName The new name for the job
     * @param configId The new configuration ID for the job
     * @param newXliffPath New XLIFF file path (required if copyUserData=true)
     * @param newMemoryPath New memory file path (optional)
     * @param newUserInstructionsPath New instructions file path (optional)
     * @throws JobNotFoundException if the job doesn't exist
     * @throws JobStateException if the job is currently running
     * @throws IOException if file operations fail
     * @throws JobInitializationException if the new files are invalid
     */
    public void editJob(String jobId, boolean copyUserData, String jobName, String configId, Path newXliffPath, Path newMemoryPath, Path newUserInstructionsPath) throws JobNotFoundException, JobStateException, IOException, JobInitializationException {
        TranslationJob job = persistence.getJob(jobId);
        if (job == null) {
            throw new JobNotFoundException(jobId);
        }
        
        // The lock covers only the running check. The edits below run after it has been released.
        synchronized (EXECUTION_LOCK) {
            // Check if job is currently running - cannot edit active jobs
            if (runningJobs.containsKey(jobId)) {
                throw new JobStateException(jobId, "Cannot edit a job that is currently running or queued");
            }
        }
        
        // The creation time is read before resetState and restored after initialize, so the job
        // keeps its original creation time through the reset.
        if (copyUserData) {
            // Store the original creation time before resetting
            Instant createdTime = job.getContext().getCreatedTime();
            
            // Reset the job state before recopying
            job.resetState();
            
            // Get the job folder path
            Path jobFolder = job.getJobFolder();
            
            // Re-copy the task user data
            CopyTaskResult copyTaskResult = copyTaskUserData(jobFolder, jobId, jobName, newXliffPath, newMemoryPath, newUserInstructionsPath);
            
            // Update job properties with new values
            job.setJobName(jobName);
                       
            // Update file paths to point to the newly copied files in the job folder
            job.setTranslationSettingsID(configId);
            // The paths point to the copies in the job folder and are set before job.initialize()
            // below, so the job is set up against the new files.
            job.setXliffPath(copyTaskResult.taskXliffPath());
            job.setMemoryPath(copyTaskResult.taskMemoryPath());
            
            // Set the original user-provided file paths so they persist after restart
            job.setInitialXliffFilePath(newXliffPath.toString());
            job.setInitialMemoryFilePath(newMemoryPath != null ? newMemoryPath.toString() : null);
            job.setInitialUserPromptFilePath(newUserInstructionsPath != null ? newUserInstructionsPath.toString() : null);
            
            // Reinitialize the tracker with the new XLIFF file
            // This is necessary to ensure the tracker has the correct file paths for the current XLIFF file
            job.initialize();
            
            // Reload user details (like custom instructions) from disk after re-copying files
            // This ensures that any changes to files are reflected in the loaded configuration
            job.loadUserDetailsFromDisk();
            
            // Restore the original creation time
            job.setCreatedTime(createdTime);

            // Estimate and store worst-case token limit for cache invalidation
            ITranslationJobSettings configuration = null;
            // configuration stays null when there is no config ID or no provider, and the estimate
            // is then made with null settings.
            if (configId != null && !configId.isEmpty() && translationJobSettingsProvider != null) {
                configuration = translationJobSettingsProvider.getTranslationConfiguration(configId);
            }
            // The estimate reads the user's source files, not the copies in the job folder.
            long estimatedTokens = TokenEstimator.estimateWorstCaseTokens(newXliffPath, newUserInstructionsPath, configuration);
            
            // Apply max token headroom so cache ejects before hitting the limit
            // e.g. if estimatedTokens is 10, the new limit becomes 15
            job.setEstimatedTokens(estimatedTokens);
            // Same 1.5 headroom as registerJob: an estimate of 7 gives 10.
            job.setMaxTokensLimit((long) (TokenEstimator.MAX_TOKENS_MULTIPLIER * estimatedTokens));
        } else {
            // If not copying user data, just update name and config
            job.setJobName(jobName);
            // Without copying, the files, progress and token limits stay as they were.
            job.setTranslationSettingsID(configId);
        }
        
        // Save job to disk
        persistence.saveJob(job);
        
        log.debug("Edited job: {} ({}) - copyUserData: {}", jobName, jobId, copyUserData);
    }
    
    /**
     * Updates the job name and translation configuration ID for a job.
     * This method is used when editing a job.
     * 
     * @param jobId The ID of the job to update
     * @param newJobName The new name for the job
     * @param newConfiguration The new configuration for the job
     * @throws JobNotFoundException if the job doesn't exist
     * @throws JobStateException if the job is currently running and cannot be updated
     */
    public void updateJobNameAndConfiguration(String jobId, String newJobName, ITranslationJobSettings newConfiguration) throws JobNotFoundException, JobStateException {
        TranslationJob job = persistence.getJob(jobId);
        if (job == null) {
            throw new JobNotFoundException(jobId);
        }
        
        synchronized (EXECUTION_LOCK) {
            // Check if job is currently running - cannot update active jobs
            if (runningJobs.containsKey(jobId)) {
                throw new JobStateException(jobId, "Cannot update a job that is currently running or queued");
            }
        }
        
        // Update job properties in place
        job.setJobName(newJobName);
                
        //Update what configuration the job will use next time it runs
        job.setTranslationSettingsID(newConfiguration.getConfigurationID());

        // Persist the updated job state to disk
        persistence.saveJob(job);
        
        log.debug("Updated job {} name to '{}' and configuration to '{}'", jobId, newJobName, newConfiguration.getConfigurationID());
    }
    
    /**
     * Adds a monitor to receive progress events from a specific job.
     * This is a convenience method that delegates to the TranslationJob's addTranslationListener.
     * 
     * @param jobId The ID of the job to add the monitor to
     * @param monitor The monitor to add to the job
     * @throws JobNotFoundException if the job doesn't exist
     * @throws IllegalArgumentException if the monitor is null
     */
    public void addMonitorToJob(String jobId, TranslationMonitor monitor) throws JobNotFoundException {
        // The null check comes before the lookup, so a null monitor is reported even for an
        // unknown job ID.
        if (monitor == null) {
            throw new IllegalArgumentException("Cannot add null monitor to job: " + jobId);
        }
        
        TranslationJob job = persistence.getJob(jobId);
        if (job == null) {
            throw new JobNotFoundException(jobId);
        }

        attachMonitorToJob(job, monitor);
    }
    
    /**
     * Removes a monitor from receiving progress events from a specific job.
     * This is a convenience method that delegates to the TranslationJob's removeTranslationListener.
     * 
     * @param jobId The ID of the job to remove the monitor from
     * @param monitor The monitor to remove from the job
     * @throws JobNotFoundException if the job doesn't exist
     * @throws IllegalArgumentException if the monitor is null
     */
    public void removeMonitorFromJob(String jobId, TranslationMonitor monitor) throws JobNotFoundException {
        if (monitor == null) {
            throw new IllegalArgumentException("Cannot remove null monitor from job: " + jobId);
        }
        
        TranslationJob job = persistence.getJob(jobId);
        if (job == null) {
            throw new JobNotFoundException(jobId);
        }
        
        detachMonitorFromJob(job, monitor);
        
        log.debug("Removed monitor from job: {} ({})", job.getJobName(), jobId);
    }

     /**
     * Attaches the monitor to the job.
     * @param job The job to attach the monitor to
     * @param monitor The monitor to attach
     */
    private void attachMonitorToJob(TranslationJob job, TranslationMonitor monitor) {
        job.addTranslationListener(monitor);
        log.debug("Attached monitor to job events publisher: {}", job.getJobId());
    }
    
    /**
     * Detaches the monitor from the job.
     * @param job The job to detach the monitor from
     * @param monitor The monitor to detach
     */
    private void detachMonitorFromJob(TranslationJob job, TranslationMonitor monitor) {
        job.removeTranslationListener(monitor);
        log.debug("Detached monitor from job events publisher: {}", job.getJobId());        
    }
    
    /**
     * Finishes a job and serializes jobs to disk.
     * Jobs are always serialized to disk when they are done (no matter if they are completed or not).
     */
    private void finishJob(TranslationJob job) {
        // This runs on the worker thread from the task's finally block, so it runs after success,
        // failure or stop. The job is removed from runningJobs before startQueuedJobs so that its
        // slot counts as free there.
        synchronized (EXECUTION_LOCK) {
            // Remove from running jobs
            runningJobs.remove(job.getJobId());
        }
        
        // Serialize the job with its current state to disk
        // This ensures that regardless of whether the job is completed, stopped, or otherwise finished,
        // its final state is persisted to disk and can be retrieved later
        persistence.saveJob(job);
        
        // Start more queued jobs
        startQueuedJobs();        
    }
    
    /**
     * Sets the maximum number of jobs that can run simultaneously.
     * @param maxParallelJobs The new maximum number of parallel jobs
     */
    public void setMaxParallelJobs(int maxParallelJobs) {
        // Values of zero or less make startQueuedJobs admit nothing, and jobs already running are
        // not affected.
        this.maxParallelJobs = maxParallelJobs;
        
        // Try to start queued jobs now that we might have more available slots
        startQueuedJobs();
    }
    
    /**
     * Starts queued jobs up to the configured maximum parallel limit.
     */
    private void startQueuedJobs() {
        // Once shutdown has begun, this returns at once, so finishJob calls from ending jobs start
        // nothing new and queued jobs stay queued.
        if (isShuttingDown.get()) {
            return;
        }
        
        synchronized (EXECUTION_LOCK) {
            // Check if we can start more jobs
            int availableSlots = maxParallelJobs - runningJobs.size();
            log.debug("Starting queued jobs ({} running, {} max)", runningJobs.size(), maxParallelJobs);
            if (availableSlots <= 0) {
                log.debug("No available slots for new jobs ({} running, {} max)", runningJobs.size(), maxParallelJobs);
                return;
            }
            
            // Start jobs from the queue
            while (availableSlots > 0) {
                // poll removes jobs in FIFO order, so jobs start in the order startJob queued
                // them.
                TranslationJob job = queue.poll();
                if (job == null) {
                    break; // No more jobs in queue
                }
                
                log.debug("Starting queued job: {} ({})", job.getJobName(), job.getJobId());
                
                // Submit job for execution to the executor service
                Future<Void> future = executorService.submit(() -> {
                    // The Callable has a Void result, so execute() is followed by return null.
                    try {
                        job.execute();
                        return null;
                    } finally {
                        // Serialize job to disk when it finishes and start more jobs
                        finishJob(job);
                    }
                });
                
                // Create a mapping between job ID and the job itself to keep track of running jobs
                runningJobs.put(job.getJobId(), job);
                
                // Set the execution future in the job context
                job.setExecutionFuture(future);
                
                log.debug("Started job: {} ({})", job.getJobName(), job.getJobId());
                
                availableSlots--;
            }
        }
    }
    
    /**
     * Gets all jobs (running, queued, and completed).
     * 
     * @return List of all jobs
     */
    public List<TranslationJob> getAllJobs() {
        return persistence.getAllJobs();
    }
    
    public TranslationJob getJob(String jobId) throws JobNotFoundException {
        TranslationJob job = persistence.getJob(jobId);
        if (job == null) {
            throw new JobNotFoundException(jobId);
        }
        return job;
    }
    
    /**
     * Shuts down the job manager gracefully.
     * Stops all running jobs and saves state before termination.
     */
    public void shutdown() {
        // compareAndSet lets only the first call run gracefulShutdown; later calls do nothing.
        // From then on, registerJob and startJob throw and startQueuedJobs returns.
        if (isShuttingDown.compareAndSet(false, true)) {
            log.debug("Shutting down TranslationJobManager...");
            gracefulShutdown();
        }
    }
    
    /**
     * Awaits the termination of the executor service with a timeout.
     * 
     * @param timeout The maximum time to wait
     * @param unit The time unit of the timeout
     */
    public void awaitTermination(long timeout, java.util.concurrent.TimeUnit unit) {
        try {
            log.debug("Awaiting termination of executor service...");
            // shutdown() is called here too, so this can be used without shutdown(). On timeout it
            // just returns, without forcing termination.
            executorService.shutdown();
            executorService.awaitTermination(timeout, unit);
        } catch (InterruptedException e) {
            log.warn("Await termination interrupted", e);
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Performs a graceful shutdown of all job execution and persistence.
     * This method stops all running jobs, saves their state to disk, and shuts down executors.
     */
    private void gracefulShutdown() {
        try {
            // Stop all running jobs
            log.debug("Stopping all running jobs...");
            synchronized (EXECUTION_LOCK) {
                if (runningJobs.size() > 0){
                    // stopJob takes EXECUTION_LOCK again, which is allowed because Java monitors
                    // are reentrant. It removes entries while this loop iterates;
                    // ConcurrentHashMap key views are weakly consistent and do not throw
                    // ConcurrentModificationException.
                    runningJobs.keySet().forEach(jobId -> {
                        try {
                            stopJob(jobId);
                        } catch (JobNotFoundException e) {
                            log.warn("Job not found during shutdown: {}", jobId, e);
                        }
                    });
                }
            }
           
            // Save all jobs to disk
            log.debug("Saving all jobs to disk...");
            // All known jobs are saved, including those just stopped and those never started.
            persistence.saveJobs(getAllJobs());
                        
            // Shutdown executors
            log.debug("Shutting down executor services...");
            executorService.shutdown();
            
            // Wait for jobs to complete with timeout
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                log.warn("Executor service did not terminate gracefully, forcing shutdown");
                executorService.shutdownNow();
            }
            
            log.debug("TranslationJobManager shutdown complete");
            
        } catch (InterruptedException e) {
            log.warn("Shutdown interrupted", e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Errors are logged, not thrown, so shutdown() never fails for the caller.
            log.error("Error during shutdown", e);
        }
    }
    
    /**
     * Loads persisted jobs from disk and initializes them.
     * All jobs are loaded regardless of their state and will be available through getAllJobs().
     * This method is called during initialization to restore job state from previous sessions.
     * Jobs that fail to initialize are deleted from the persistence.
     */
    public void loadPersistedJobs() {
        // This catch-all keeps a loading failure from escaping the constructor. Jobs that did not
        // load are then simply absent from getAllJobs().
        try {
            log.debug("Loading persisted jobs from previous sessions");
            
            // Load jobs from persistence, passing the cache manager so it can be set on each job
            List<TranslationJob> persistedJobs = persistence.loadJobs(this.cacheManager);
            
            // Initialize each persisted job
            int successfullyLoaded = 0;
            int failedToLoad = 0;
            
            log.debug("Persisted jobs to load: {}", persistedJobs);
            
            for (TranslationJob job : persistedJobs) {
                try {
                    // Save the original state before initialization
                    TranslationProgressState originalState = job.getState();
                    
                    log.debug("Initializing job: {}", job.getJobName());
                    // Initialize the job (sets up segment handler and progress context)
                    job.initialize();
                    
                    // Always register SaveJobStateMonitor with the job to enable state persistence
                    // This ensures job state is saved whenever changes occur (jobs are always saved when their state changes)
                    job.registerProgressListener(new SaveJobStateMonitor(persistence, job.getJobId()));

                    // Auto-restore: do NOT automatically queue resumed jobs.
                    // Instead, reset interrupted (RUNNING/QUEUED) jobs to STOPPED so the
                    // user can explicitly resume/start them when they choose.
                    if (originalState == TranslationProgressState.RUNNING || originalState == TranslationProgressState.QUEUED) {
                        // Only RUNNING and QUEUED jobs are reset. Jobs in any other state keep
                        // their persisted state.
                        job.stop();
                        log.debug("Job {} was {}, reset to STOPPED (auto-restore disabled)", job.getJobName(), originalState);
                    }
                    
                    log.debug("Successfully loaded persisted job: {} ({}) - Phase: {}, Progress: {}/{}", 
                            job.getJobName(), job.getState(), job.getContext().getCurrentPhase(), 
                            job.getContext().getTranslatedUnits(), job.getTranslationReport().getTuStats().getTotalTus());
                    successfullyLoaded++;
                    
                } catch (Exception e) {
                    // Any exception in the try counts as a failure and the job is deleted from
                    // persistence. That includes one thrown by the progress log statement above.
                    failedToLoad++;
                    
                    log.error("Failed to initialize persisted job: {} ({})", job.getJobName(), job.getJobId(), e);
                    
                    // Clean up corrupted job file
                    try {
                        persistence.deleteJob(job.getJobId());
                        log.debug("Cleaned up corrupted job file: {}", job.getJobId());
                    } catch (Exception deleteException) {
                        log.error("Failed to delete corrupted job file: {} ({})", job.getJobName(), job.getJobId(), deleteException);
                    }
                }
            }
            
            log.debug("Persistence recovery completed: {} jobs loaded successfully, {} jobs failed and were cleaned up",
                    successfullyLoaded, failedToLoad);
            
        } catch (Exception e) {
            log.error("Error during persisted jobs loading", e);
        }
    }
    
    
    /**
     * Gets the current cache manager.
     * 
     * @return The cache manager
     */
    public AICacheManager getCacheManager() {
        return cacheManager;
    }
    
    /**
     * Updates the maximum allowed tokens for a specific job.
     * @param jobId The ID of the job to update
     * @param maxTokensLimit The new maximum token limit
     * @throws JobNotFoundException If the job cannot be found
     */
    public void setMaxTokensLimit(String jobId, long maxTokensLimit) throws JobNotFoundException {
        TranslationJob job = persistence.getJob(jobId);
        if (job == null) {
            throw new JobNotFoundException(jobId);
        }
        // This changes the in-memory job only, applies no 1.5 headroom, and is persisted at the
        // job's next save.
        job.setMaxTokensLimit(maxTokensLimit);
    }
}
