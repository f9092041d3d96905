/*
 * Keeps translation jobs on disk and in an in-memory map keyed by job id. Saving turns a job into
 * a JobSnapshot, writes it as indented JSON with ISO-8601 dates into a folder named by the job id
 * under the persistence directory, and records the job in the map. Loading lists that directory,
 * parses each folder's snapshot, rebuilds a TranslationJob with the given cache manager and the
 * shared executor and settings provider, and renames folders that fail with a .corrupt suffix.
 * Deletion drops the map entry before removing the job's folder and its workspace. The getters
 * read only the map, so they show just what this instance has saved or loaded.
 */
package com.valtevik.translator.jobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.valtevik.translator.api.AITranslatorErrorHandler;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.TranslationJobSettingsProvider;
import com.valtevik.translator.cache.AICacheManager;
import com.valtevik.translator.jobs.exceptions.JobDeletionException;
import com.valtevik.translator.jobs.execution.TranslationJob;
import com.valtevik.translator.util.TranslationUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TranslationJobPersistence {

    static final String JOB_PREFIX = "job__";
    /**
     * Name of the snapshot file inside each job folder; loadJobs quietly skips folders that lack
     * it.
     */
    static final String JOB_SNAPSHOT_FILE_NAME = "job_snapshot.json";

    static final String JOB_META_INFO_FILE_NAME = "job_meta_info.json";

    /**
     * Root holding one folder per job id; XLIFF and memory paths stored in snapshots are also
     * resolved against it.
     */
    private final Path persistenceDirectory;
    /**
     * Passed as a string to every rebuilt job; snapshot folders are found through
     * persistenceDirectory, not through this path.
     */
    private final Path jobsFolder;
    private final ObjectMapper objectMapper;
    /**
     * Appended to folders that failed to load; loadJobs skips folders ending in it, so a bad
     * snapshot is not retried on every load.
     */
    private static final String CORRUPT_SUFFIX = ".corrupt";

    /**
     * All translation jobs handled by the plugin
     *
     */
    private final Map<String, TranslationJob> jobs = new ConcurrentHashMap<>();
    /**
     * May be null; loadJobs checks for null before passing a load failure to it.
     */
    private final AITranslatorErrorHandler errorHandler;
    private final AIExecutor aiExecutor;
    private final TranslationJobSettingsProvider translationJobSettingsProvider;

    public TranslationJobPersistence(Path jobsFolder, Path persistenceDirectory, AITranslatorErrorHandler errorHandler, AIExecutor aiExecutor, TranslationJobSettingsProvider translationJobSettingsProvider) {
        this.persistenceDirectory = persistenceDirectory;
        this.jobsFolder = jobsFolder;
        this.objectMapper = createObjectMapper();
        this.errorHandler = errorHandler;
        this.aiExecutor = aiExecutor;
        this.translationJobSettingsProvider = translationJobSettingsProvider;
        // Runs last, so a missing or read-only directory makes construction fail with
        // IllegalArgumentException instead of failing later writes.
        verifyPersistenceDirectory();
    }

    private ObjectMapper createObjectMapper() {
        // The same mapper both writes and reads snapshots, so the date format it writes is the one
        // it reads back.
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        return mapper;
    }

    private void verifyPersistenceDirectory() {
        // Only the root is checked here; job folders are created on demand in saveJobSnapshot.
        if (!Files.isDirectory(persistenceDirectory)) {
            throw new IllegalArgumentException("Persistence directory should exist and be a directory!");
        }
        if (!Files.isWritable(persistenceDirectory)) {
            throw new IllegalArgumentException("Persistence directory should be writable!");
        }
    }

    /**
     * Save ALL jobs to disk
     * Uses current status and thresholds from each job
     *
     */
    public void saveJobs(List<TranslationJob> jobs) {
        // saveJobSnapshot logs and swallows IO failures, so this count also includes saves whose
        // write failed.
        int count = 0;
        for (TranslationJob job : jobs) {
            saveJob(job);
            count++;
        }
        log.debug("Saved {} job snapshots to disk", count);
    }

    /**
     * Save a single job to disk
     * Uses current status and threshold from the job
     *
     */
    public void saveJob(TranslationJob job) {
        // The snapshot is built with the persistence directory, the same base that
        // reconstructJobFromSnapshot later resolves stored paths against.
        JobSnapshot snapshot = JobSnapshot.fromJob(job, persistenceDirectory);
        saveJobSnapshot(snapshot);
        // The job goes into the map even if the write failed, since saveJobSnapshot does not
        // report failure; saving again with the same id replaces the entry.
        this.jobs.put(job.getJobId(), job);
        log.debug("Saving job {} to disk -- {} ", job.getJobId(), jobs.size());
    }

    /**
     * Save a single job to disk based on its jobId
     * Uses current status and threshold from the job
     *
     */
    void saveJob(String jobId) {
        // Only jobs already in the map can be saved by id; an unknown id does nothing.
        TranslationJob job = jobs.get(jobId);
        if (job != null) {
            saveJob(job);
        }
    }

    /**
     * Load ALL jobs from disk for recovery purposes
     *
     */
    public List<TranslationJob> loadJobs(AICacheManager cacheManager) {
        List<TranslationJob> loadedJobs = new ArrayList<>();


        try {
            log.debug("Loading translation jobs from disk: {}", persistenceDirectory.toAbsolutePath());
            // Files.list reads one level only and must be closed, hence the try-with-resources; if
            // opening it fails, the catch below logs the error and an empty list is returned.
            try (var paths = Files.list(persistenceDirectory)) {
                paths.forEach(jobFolder -> {
                    // Plain files, leftover .tmp entries and folders already marked corrupt are
                    // skipped. A folder without a snapshot file is skipped without being marked.
                    if (Files.exists(jobFolder) && Files.isDirectory(jobFolder)
                            && !jobFolder.getFileName().toString().endsWith(".tmp")
                            && !jobFolder.getFileName().toString().endsWith(CORRUPT_SUFFIX)) {

                        Path jobFile = jobFolder.resolve(JOB_SNAPSHOT_FILE_NAME);
                        if (Files.exists(jobFile)) {
                            try {
                                log.debug("Loading job snapshot from disk: {}", jobFile.toAbsolutePath());
                                String jsonData = Files.readString(jobFile);
                                JobSnapshot snapshot = objectMapper.readValue(jsonData, JobSnapshot.class);
                                TranslationJob job = reconstructJobFromSnapshot(snapshot, cacheManager);
                                // A null result means the XLIFF file was missing on disk; throwing
                                // here gets the folder marked corrupt just like a parse failure.
                                if (job == null) {
                                    throw new LoadPersistenceJobException(String.format("Failed to reconstruct job from snapshot: '%s'", jobFile.getFileName()));
                                }

                                loadedJobs.add(job);
                                // Loaded jobs replace any job with the same id already held in the
                                // map.
                                this.jobs.put(job.getJobId(), job);
                            } catch (LoadPersistenceJobException | IOException e) {
                                log.error("Failed to load job snapshot from file {}: {}", jobFile.getFileName(), e.getMessage(), e);
                                if (errorHandler != null) {
                                    errorHandler.handleException(e);
                                }

                                // Renaming keeps this folder out of later loads; the listing goes
                                // on with the next folder.
                                markJobFolderAsCorrupt(jobFolder);
                            }
                        }
                    }
                });
            }
        } catch (IOException e) {
            log.error("Failed to load jobs from disk", e);
        }
        log.debug("Loaded {} jobs from disk", loadedJobs.size());
        // The list holds only jobs loaded by this call, while the map may also hold jobs saved
        // earlier.
        return loadedJobs;
    }

    /**
     * Delete a job's directory and its workspace from disk
     *
     */
    public void deleteJob(String jobId) throws JobDeletionException {
        // The job is fetched before removal so its workspace can still be found; the map entry is
        // gone even if deleting files then fails.
        TranslationJob job = this.jobs.get(jobId);
        this.jobs.remove(jobId);

        try {
            Path jobDirectory = resolveJobDirectory(jobId);
            if (Files.exists(jobDirectory)) {
                TranslationUtil.delete(jobDirectory);
            }
            else {
                Files.deleteIfExists(jobDirectory);
            }

            // Also delete the job's workspace directory
            log.debug("Job to delete: {}", job);
            if (job != null) {
                // The workspace comes from the in-memory job, so for an id not held in the map
                // only the snapshot folder is removed.
                Path jobWorkspace = job.getJobFolder();
                if (jobWorkspace != null && Files.exists(jobWorkspace)) {
                    TranslationUtil.delete(jobWorkspace);
                    log.debug("Deleted job workspace directory: {}", jobWorkspace);
                }
            }

            log.debug("Successfully deleted job {} and all associated files", jobId);
        } catch (IOException e) {
            log.error("Failed to delete job {} from disk", jobId, e);
            // An IOException from either deletion ends up here, possibly after the snapshot folder
            // is already gone.
            throw new JobDeletionException(jobId,   "Failed to delete job workspace: " + e.getMessage());
        }
    }


    /**
     * Reconstruct a TranslationJob from a JobSnapshot
     * This preserves the original jobId, all progress state, and timestamps
     *
     */
    TranslationJob reconstructJobFromSnapshot(JobSnapshot snapshot, AICacheManager cacheManager) throws LoadPersistenceJobException {
        // The validation exceptions below are caught by this method's own catch and rethrown
        // wrapped, with the original as cause.
        try {
            if (snapshot.getUserInput() == null) {
                log.error("Cannot load job from snapshot because user input is NULL for job {}", snapshot.getJobId());
                throw new LoadPersistenceJobException(String.format("User input is NULL for job '%s'", snapshot.getJobId()));
            }

            if (snapshot.getUserInput().getXliffPath() == null) {
                log.error("Cannot load job from snapshot because XLIFF file is NULL for job {}", snapshot.getJobId());
                throw new LoadPersistenceJobException(String.format("XLIFF file is NULL for job '%s'", snapshot.getJobId()));
            }

            if (snapshot.getUserInput().getOrigXliffFileName() == null) {
                log.error("Cannot load job from snapshot because original XLIFF file name is NULL for job {}", snapshot.getJobId());
                throw new LoadPersistenceJobException(String.format("Orig XLIFF file name is NULL for job '%s'", snapshot.getJobId()));
            }

            // Resolve xliffPath and translationMemoryPath against persistenceDirectory
            Path xliffPath = persistenceDirectory.resolve(snapshot.getUserInput().getXliffPath());
            // Verify xliffPath exists before reconstructing the job
            if(!Files.exists(xliffPath)) {
                // A missing XLIFF file returns null instead of throwing; loadJobs treats null the
                // same as an exception.
                log.error("XLIFF file not found for job {}: {}", snapshot.getJobId(), xliffPath);
                return null;
            }

            // The memory file is optional; if its path is set but the file is missing, only a
            // warning is logged and the resolved path is still passed to the job.
            Path translationMemoryPath = null;
            if(snapshot.getUserInput().getMemoryPath() != null) {
                translationMemoryPath = persistenceDirectory.resolve(snapshot.getUserInput().getMemoryPath());
                // A missing translation memory file is only reported
                if(!Files.exists(translationMemoryPath)) {
                    log.warn("Translation memory file not found for job {}: {}", snapshot.getJobId(), snapshot.getUserInput().getMemoryPath());
                }
            }

            String origXliffFileName = snapshot.getUserInput().getOrigXliffFileName();
            log.debug("Orig XLIFF file name: {}", origXliffFileName);

            // Create TranslationJob with ALL parameters including the snapshot jobId
            // This is CRITICAL for recovery - the jobId must be preserved!
            TranslationJob job = new TranslationJob(
                 snapshot.getJobId(),        // Preserve the original jobId
                 snapshot.getJobName(),      // Pass job name for persistence
                 jobsFolder.toString(),       // Pass jobs folder for persistence
                    xliffPath.toString(),       // Resolved XLIFF file path
                 snapshot.getUserInput().getOrigXliffFileName(), 		    // Original XLIFF file name
                 translationMemoryPath != null ? translationMemoryPath.toString() : null,   // Resolved translation memory file path
                snapshot.getMaxTransUnitsPerChunk(), // Use saved value instead of default
                cacheManager,
                aiExecutor,
                translationJobSettingsProvider,
                snapshot.getUserInput().getTranslationSettings()
            );

            // Restore state from snapshot
            job.getContext().setState(snapshot.getState());
            // Without tuStats every count below is restored as zero, e.g. total 0 and translated
            // 0, while the saved phase is still applied.
            job.setTotalUnits(snapshot.getTuStats() != null ?
                    snapshot.getTuStats().getTotalUnits() : 0);
            job.getContext().updateProgress(
                    snapshot.getTuStats() != null ?
                            snapshot.getTuStats().getTranslatedUnits() : 0, snapshot.getCurrentPhase());

            // Restore chunk tracking
            job.getContext().setTotalChunks(
                    snapshot.getTuStats() != null ?
                            snapshot.getTuStats().getTotalChunks() : 0);
            job.getContext().setTranslatedChunks(
                    snapshot.getTuStats() != null ?
                            snapshot.getTuStats().getTranslatedChunks() : 0);


            // Keep initial files if provided in input
            if(snapshot.getUserInput().getInitialXliffFilePath() != null) {
                // The initial paths are copied as stored, not resolved against the persistence
                // directory as the XLIFF and memory paths are.
                job.setInitialXliffFilePath(snapshot.getUserInput().getInitialXliffFilePath());
            }

            if(snapshot.getUserInput().getInitialMemoryFilePath() != null) {
                job.setInitialMemoryFilePath(snapshot.getUserInput().getInitialMemoryFilePath());
            }

            if(snapshot.getUserInput().getInitialUserPromptFilePath() != null) {
                job.setInitialUserPromptFilePath(snapshot.getUserInput().getInitialUserPromptFilePath());
            }

            // Restore timestamps
            job.setCreatedTime(snapshot.getCreationTime());
            // End time and last update time are copied without any null check.
            job.setEndTime(snapshot.getEndTime());
            job.getContext().setLastUpdateTime(snapshot.getLastUpdateTime());

            // Restore token information
            job.setMaxTokensLimit(snapshot.getMaxTokensLimit());
            job.setEstimatedTokens(snapshot.getEstimatedTokens());

            // Restore error state
            String lastError = snapshot.getLastError();
            if (lastError != null && !lastError.isEmpty()) {
                // Only the message is restored; the error comes back as a plain Exception without
                // its original type or stack trace.
                job.getContext().setLastException(new Exception(lastError));
            }

            log.debug("Reconstructed TranslationJob from snapshot: {}", snapshot.getJobId());
            return job;

        } catch (Exception e) {
            log.error("Failed to reconstruct TranslationJob from snapshot: {}", snapshot.getJobId(), e);
            // Any failure in building or restoring the job, including the checks above, leaves
            // this method as LoadPersistenceJobException.
            throw new LoadPersistenceJobException(String.format("Failed to reconstruct TranslationJob from snapshot: '%s'", snapshot.getJobId()), e);
        }
    }

    /**
     * Save a job snapshot to disk
     * Uses atomic write (temp file + rename) to prevent corruption
     *
     * @param snapshot The job snapshot to persist
     */
    private void saveJobSnapshot(JobSnapshot snapshot) {
        try {
            Path jobDirectory = resolveJobDirectory(snapshot.getJobId());
            // createDirectories does not fail when the folder already exists, so repeated saves
            // reuse it.
            Files.createDirectories(jobDirectory);

            // Save job snapshot
            Path jobFile = jobDirectory.resolve(JOB_SNAPSHOT_FILE_NAME);
            String jsonData = objectMapper.writeValueAsString(snapshot);
            // Atomic write using temp file and rename
            Path tempFile = jobFile.resolveSibling(jobFile.getFileName() + ".tmp");
            // CREATE with TRUNCATE_EXISTING overwrites any temp file left behind by an earlier
            // save that failed.
            Files.write(tempFile, jsonData.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // The move happens only after the full write, so a failed write leaves the previous
            // job_snapshot.json in place.
            Files.move(tempFile, jobFile, StandardCopyOption.REPLACE_EXISTING);
            log.debug("Saved job snapshot {} to disk: {}", snapshot.getJobId(), jobFile.toAbsolutePath());
        } catch (IOException e) {
            // Callers such as saveJob cannot tell that the write failed.
            log.error("Failed to save job snapshot {} to disk", snapshot.getJobId(), e);
            // Don't throw - we've already logged it and want to continue
        }
    }

    /**
     * Get all jobs currently loaded in memory
     *
     * @return List of all jobs
     */
    public List<TranslationJob> getAllJobs() {
        // Returns a copy, so callers can iterate over it while jobs are added or removed.
        return new ArrayList<>(jobs.values());
    }

    /**
     * Get a specific job by ID
     *
     * @param jobId Job ID
     * @return TranslationJob or null if not found
     */
    public TranslationJob getJob(String jobId) {
        return jobs.get(jobId);
    }

    /**
     * Check if a job exists in memory
     *
     * @param jobId Job ID
     * @return true if job exists
     */
    public boolean hasJob(String jobId) {
        return jobs.containsKey(jobId);
    }

    /**
     * Get count of jobs in memory
     *
     * @return Number of jobs
     */
    public int getJobCount() {
        return jobs.size();
    }

    private Path resolveJobDirectory(String jobId) {
        // The id is used directly as the folder name, e.g. id abc gives the folder abc under
        // persistenceDirectory.
        return persistenceDirectory.resolve(jobId);
    }

    private void markJobFolderAsCorrupt(Path jobFolder) {
        // Rename the folder with a ".corrupt" suffix
        try {
            // For example, folder abc becomes abc.corrupt beside it; without REPLACE_EXISTING the
            // move fails if that name is already taken.
            Path corruptPath = jobFolder.resolveSibling(jobFolder.getFileName().toString() + CORRUPT_SUFFIX);
            Files.move(jobFolder, corruptPath);
            log.warn("Renamed corrupt job folder to: {}", corruptPath);
        } catch (IOException renameEx) {
            // A failed rename is only logged, so the same folder is tried again on the next load.
            log.error("Failed to rename corrupt job file {}: {}", jobFolder.getFileName(), renameEx.getMessage());
        }
    }

}
