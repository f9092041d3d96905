package com.valtevik.translator.api.initialization;

import com.valtevik.translator.api.TranslationInitializationException;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.cache.AICacheManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

/**
 * Handles initialization of AI translation plugin components:
 * - Creates necessary folder structure
 * - Utilizes the AICacheManager to initialize the translation cache system.
 *         Provides proper initialization order and error handling.
 */
@Slf4j
public class AITranslatorInitializer {
  
  // Folder structure
  private final Path translationsFolder;
  private final Path jobsDataFolder;
  private final Path jobsPersistenceFolder;
  private final Path cacheFolder;
  
  private AICacheManager cacheManager;
  
  private final AICacheConfiguration cacheConfiguration;
  /**
   * Constructs an AITranslatorInitializer with the given base translation directory
   * and cache configuration.
   *
   * @param baseTranslationDirectory The base directory for all translation-related data
   * @param cacheConfiguration The cache configuration settings
   * @throws IOException If a directory cannot be created
   */
  public AITranslatorInitializer(String baseTranslationDirectory, AICacheConfiguration cacheConfiguration) throws IOException {
    // Construction has side effects: all four folders are created here, before initialize() runs,
    // and any failure surfaces as IOException.
    Path baseDir = Paths.get(baseTranslationDirectory);
    
    // The base directory itself is the translations folder, and the other three folders sit
    // directly under it.
    this.translationsFolder = baseDir;
    this.jobsDataFolder = baseDir.resolve("jobs-data");
    this.jobsPersistenceFolder = baseDir.resolve("jobs-persistence");
    this.cacheFolder = baseDir.resolve("cache");
    
    // Not checked here. It is handed unchanged to the cache manager in initializeCacheManager().
    this.cacheConfiguration = cacheConfiguration;
    
    // Initialize folder structure
    initializeFolderStructure();
  }
  
  
  /**
   * Performs complete initialization of the AI translation system.
   *
   * @throws TranslationInitializationException If initialization fails
   */
  public void initialize() throws TranslationInitializationException {
    try {
      log.debug("Initializing AI translation system cache and folders");
      
      // Step 1: Initialize cache manager
      initializeCacheManager();
      
      log.debug("AI translation system initialized successfully");
      
    } catch (Exception e) {
      log.error("Failed to initialize AI translation system", e);
      cleanup();
      throw new TranslationInitializationException("Failed to initialize AI translation system", e);
    }
  }
  
  /**
   * Creates the necessary folder structure for the AI translation plugin.
   */
  private void initializeFolderStructure() throws IOException {
    createDirectoryIfNotExists(translationsFolder, "translations base");
    createDirectoryIfNotExists(jobsDataFolder, "jobs data");
    createDirectoryIfNotExists(jobsPersistenceFolder, "jobs persistence");
    createDirectoryIfNotExists(cacheFolder, "cache");
    
    log.debug("Initialized folder structure: base={}, jobs={}, persistence={}, cache={}", 
      translationsFolder, jobsDataFolder, jobsPersistenceFolder, cacheFolder);
  }
  
  /**
   * Creates a directory if it doesn't exist, with proper error handling.
   */
  private void createDirectoryIfNotExists(Path directory, String description) throws IOException {
    // When mkdirs() returns false, the second exists() check treats a folder created concurrently
    // by someone else as success. Only a folder that is still absent is an error.
    if (!directory.toFile().exists()) {
      boolean created = directory.toFile().mkdirs();
      if (!created && !directory.toFile().exists()) {
        throw new IOException("Failed to create " + description + " directory: " + directory);
      }
      log.debug("Created {} directory: {}", description, directory);
    } else {
      log.debug("{} directory already exists: {}", description, directory);
    }
  }
  
  /**
   * Initializes the cache manager with current settings.
   */
  private void initializeCacheManager() throws Exception {
    log.debug("Initializing cache manager...");
    
    // Create cache manager with configuration
    this.cacheManager = new AICacheManager();
    
    // Initialize the cache
    cacheManager.initializeCache(cacheFolder.toFile(), cacheConfiguration);
    
    log.debug("Cache manager initialized successfully");
  }
  
  
  /**
   * Cleanup method called when initialization fails.
   */
  private void cleanup() {
    log.debug("Performing cleanup after initialization failure...");
    if (cacheManager != null) {
      try {
        cacheManager.shutdown();
        // Cleared only after a successful shutdown. If shutdown throws, the field keeps the old
        // manager.
        cacheManager = null;
      } catch (Exception e) {
        log.warn("Error during cache manager cleanup", e);
      }
    }
  }
  
  /**
   * Shutdown method for clean plugin termination.
   */
  public void shutdown() {
    log.debug("Shutting down AI translation system...");
    
    // After a successful shutdown the field is null, so a repeated call only logs, and
    // getCacheManager() throws.
    if (cacheManager != null) {
      try {
        cacheManager.shutdown();
        cacheManager = null;
      } catch (Exception e) {
        log.warn("Error shutting down cache manager", e);
      }
    }
    
    log.debug("AI translation system shutdown complete");
  }
  
  /**
   * Gets the initialized cache manager.
   */
  public AICacheManager getCacheManager() {
    // Throws before initialize(), after a failed initialize(), and after a successful shutdown().
    if (cacheManager == null) {
      throw new IllegalStateException("Cache manager not initialized. Call initialize() first.");
    }
    return cacheManager;
  }
  
  // Getters for folder paths (useful for other components)
  public Path getTranslationsFolder() { return translationsFolder; }
  public Path getJobsDataFolder() { return jobsDataFolder; }
  public Path getJobsPersistenceFolder() { return jobsPersistenceFolder; }
  public Path getCacheFolder() { return cacheFolder; }
}
