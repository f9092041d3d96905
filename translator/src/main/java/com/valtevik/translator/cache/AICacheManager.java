package com.valtevik.translator.cache;

import com.valtevik.translator.api.aiconnector.CompletionResponse;
import com.valtevik.translator.api.aiconnector.Message;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.util.TranslationUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.PersistentCacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.impl.config.persistence.CacheManagerPersistenceConfiguration;

/**
 * Manages OpenAI API response caching using Ehcache.
 * Provides thread-safe cache operations with disk persistence.
 *
 */
@Slf4j
public class AICacheManager {

    private static final String CACHE_NAME = "openai-responses";

    private File cacheDir;

    private final java.util.concurrent.atomic.AtomicBoolean cacheInitialized = new java.util.concurrent.atomic.AtomicBoolean(false);

    private CacheManager cacheManager;
    private Cache<AICacheKey, CompletionResponse> cache;

    // ReadWriteLock for efficient concurrent access
    private final java.util.concurrent.locks.ReentrantReadWriteLock lock = new java.util.concurrent.locks.ReentrantReadWriteLock();

    private AICacheConfiguration cacheConfiguration;

    public boolean isInitialized() {
        return cacheInitialized.get();
    }

    /**
     * Initialize the cache with user configuration.
     * Thread-safe initialization that ensures only one thread can initialize.
     *
     * @param cacheDir cache folder path
     * @param cacheConfiguration cache configuration
     * @throws CacheException if cache initialization fails
     */
    public void initializeCache(File cacheDir, AICacheConfiguration cacheConfiguration) throws CacheException {
        initializeCacheInternal(cacheDir, cacheConfiguration, false);
    }

    /**
     * Internal cache initialization logic used by both initialize and reinitialize operations.
     *
     * @param cacheDir cache folder path
     * @param cacheConfiguration cache configuration
     * @param reinitialize whether this is a reinitialization (bypasses early return check)
     * @throws CacheException if cache initialization fails
     */
    private void initializeCacheInternal(File cacheDir, AICacheConfiguration cacheConfiguration, boolean reinitialize) throws CacheException {
        // Early check to avoid unnecessary locking if already initialized
        if (cacheInitialized.get() && !reinitialize) {
            log.debug("OpenAI cache already initialized, skipping initialization");
            return;
        }

        // compareAndSet below sets the flag to true before the cache exists. Readers block on this
        // lock, so they never see that half-built state. With reinitialize set, initialization
        // goes on whatever the flag held.
        lock.writeLock().lock();
        try {
            // Double-check pattern: check again inside the lock
            if (!cacheInitialized.compareAndSet(false, true) && !reinitialize) {
                log.debug("OpenAI cache already initialized by another thread");
                return;
            }

            // A null cacheDir throws here; the outer catch clears the flag and rethrows.
            log.debug("Initializing OpenAI cache with persistent storage at: {}", cacheDir.getAbsolutePath());
            this.cacheDir = cacheDir;
            // Must be set before either initializer runs, since both read TTL and sizes from this
            // field.
            this.cacheConfiguration = cacheConfiguration;

            // Ensure cache directory exists
            if (!cacheDir.exists()) {
                // The mkdirs result is ignored; an unusable directory shows up as a failure of the
                // persistent cache below.
                cacheDir.mkdirs();
                log.debug("Created cache directory: {}", cacheDir.getAbsolutePath());
            }

            // Try to initialize persistent cache first at the given location
            boolean persistentInitialized = false;
            try {
                initializePersistentCache(cacheDir);
                persistentInitialized = true;
                log.info("OpenAI cache initialized successfully with persistent storage at: {}", cacheDir.getAbsolutePath());
            } catch (Exception persistentCacheException) {
                log.warn("Failed to initialize persistent cache, falling back to heap-only cache: {}", persistentCacheException.getMessage(),
                    persistentCacheException);

                log.warn("Backing up and deleting cache directory: {}", cacheDir.getAbsolutePath());
                // Broken files are backed up and removed so the next start can build a fresh
                // persistent store. A failure here is only logged, and the heap-only fallback
                // still runs.
                try {
                    // Clear possible broken state from disk
                    TranslationUtil.backupFolder(cacheDir.toPath());
                    TranslationUtil.delete(cacheDir.toPath());
                } catch (IOException e) {
                    log.error("Failed to backup and delete cache directory: {}", cacheDir.getAbsolutePath(), e);
                }
            }

            // Fallback to heap-only cache
            if (!persistentInitialized) {
                try {
                    initializeHeapOnlyCache();
                    log.debug("OpenAI cache initialized with heap-only storage (no persistence)");
                } catch (Exception heapOnlyException) {
                    cacheInitialized.set(false);
                    log.error("Failed to initialize cache with both persistent and heap-only storage", heapOnlyException);
                    throw new CacheException("Cache initialization failed", heapOnlyException);
                }
            }

            log.debug("Cache initialization completed successfully");

        } catch (Exception e) {
            // Clearing the flag lets a later initializeCache call retry instead of returning
            // early.
            cacheInitialized.set(false);
            throw e;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Initialize persistent off-heap cache with disk storage.
     */
    protected void initializePersistentCache(File cacheDir) {
        // Creation and every read set an entry's lifetime to the configured days, so an entry read
        // regularly outlives its first TTL. Off-heap is the smaller of 10 MB and disk size minus
        // one, since Ehcache requires each tier smaller than the one beneath. For example, 100 MB
        // disk gives 10 MB and 5 MB disk gives 4 MB. The disk tier is persistent, so entries
        // survive a restart in cacheDir.
        this.cacheDir = cacheDir;

        // Create expiry policy based on configuration
        ExpiryPolicy<Object, Object> expiryPolicy = ExpiryPolicyBuilder
            .expiry()
            .create(Duration.ofDays(cacheConfiguration.getTimeToLiveDays()))
            .access(Duration.ofDays(cacheConfiguration.getTimeToLiveDays()))
            .build();

        // Off-heap size in MB - capped at 10MB and kept below the disk cache size
        int offHeapSizeMB = Math.min(10, cacheConfiguration.getCacheFileSizeMB() - 1);


        // Initialize cache manager with heap, off-heap, and disk tiers
        cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
            .with(new CacheManagerPersistenceConfiguration(cacheDir))
            .withCache(CACHE_NAME, CacheConfigurationBuilder.newCacheConfigurationBuilder(
                    AICacheKey.class,
                    CompletionResponse.class,
                    ResourcePoolsBuilder.newResourcePoolsBuilder()
                        .heap(1000, EntryUnit.ENTRIES) // Hot cache for most frequent entries
                        .offheap(offHeapSizeMB, MemoryUnit.MB) // Off-heap cache for medium frequency entries
                        .disk(cacheConfiguration.getCacheFileSizeMB(), MemoryUnit.MB, true) // Persistent disk cache with max size
                ).withExpiry(expiryPolicy)
            ).build(true);


        cache = cacheManager.getCache(CACHE_NAME, AICacheKey.class, CompletionResponse.class);
    }

    /**
     * Initialize heap-only cache as fallback when persistent storage fails.
     */
    private void initializeHeapOnlyCache() {

        // Initialize cache manager with heap-only tiers
        cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
            .withCache(CACHE_NAME, CacheConfigurationBuilder.newCacheConfigurationBuilder(
                            AICacheKey.class,
                            CompletionResponse.class,
                            ResourcePoolsBuilder.newResourcePoolsBuilder()
                                .heap(1000, EntryUnit.ENTRIES) // Hot cache for most frequent entries
                    ).withExpiry(
                        ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofDays(cacheConfiguration.getTimeToLiveDays()))
                    )
            ).build(true);

        // Unlike the persistent cache, lifetime here counts from creation only; reads do not
        // extend it. At most 1000 entries are held and all are lost on shutdown.
        cache = cacheManager.getCache(CACHE_NAME, AICacheKey.class, CompletionResponse.class);
    }

    /**
     * Get cached response for the given key.
     *
     * @param key the cache key
     * @return cached response or null if not found
     */
    public CompletionResponse get(AICacheKey key) {
        // Acquire read lock for efficient concurrent reads
        lock.readLock().lock();
        try {

            // Holding the read lock keeps shutdown or reinitialization from nulling cache between
            // these checks and the lookup. An uninitialized cache or disabled caching returns
            // null, the same as a miss.
            if(!cacheInitialized.get()) {
                log.warn("Cache not initialized! Cannot get cached response.");
                return null;
            }

            if(!cacheConfiguration.isEnableCaching()) {
                log.debug("Cache is not enabled! Cannot get cached response.");
                return null;
            }

            CompletionResponse response = cache.get(key);
            if (response != null) {
                log.debug("Cache HIT for key: {}", key);
            } else {
                log.debug("Cache MISS for key: {}", key);
            }
            return response;

        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Store response in cache.
     *
     * @param key the cache key
     * @param response the response to cache
     */
    public void put(AICacheKey key, CompletionResponse response) {
        // Acquire write lock for exclusive write access
        lock.writeLock().lock();
        try {

            // Writes take the write lock so they never overlap shutdown, destroy or
            // reinitialization. When caching is disabled, the response is silently dropped.
            if(!cacheInitialized.get()) {
                log.warn("Cache not initialized! Cannot store response in cache.");
                return;
            }

            if(!cacheConfiguration.isEnableCaching()) {
                log.debug("Cache is not enabled! Cannot store response in cache.");
                return;
            }

            cache.put(key, response);
            log.debug("Cached response for key: {}", key);

        } finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * Checks if the given key exists in the cache.
     *
     * @param key the cache key to check
     * @return true if the key exists in the cache, false otherwise
     */
    public boolean containsKey(AICacheKey key) {
        // Acquire read lock for efficient concurrent reads
        lock.readLock().lock();
        try {

            if(!cacheInitialized.get()) {
                log.warn("Cache not initialized! Cannot check if key exists in cache.");
                return false;
            }

            // Disabled caching reports false even for keys stored earlier.
            if(!cacheConfiguration.isEnableCaching()) {
                log.debug("Cache is not enabled! Cannot check if key exists in cache.");
                return false;
            }

            return cache.containsKey(key);

        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Clear all cache entries.
     */
    public void clear() {
        // Acquire write lock for exclusive write access
        lock.writeLock().lock();
        try {

            if(!cacheInitialized.get()) {
                log.warn("Cache not initialized! Cannot clear cache.");
                return;
            }

            // Unlike get, put and containsKey, clearing runs even when caching is disabled.
            cache.clear();
            log.debug("Cache cleared");

        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Get cache status for monitoring.
     *
     * @return status information
     */
    public String getStatus() {
        // Acquire read lock for efficient concurrent reads
        lock.readLock().lock();
        try {

            if(!cacheInitialized.get()) {
                log.warn("Cache not initialized! Cannot get cache status.");
                // Callers get null rather than a status text before initialization.
                return null;
            }

            return String.format("Cache '%s' is %s", CACHE_NAME, cacheManager.getStatus().toString());

        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Delete all cache data from disk and reinitialize cache manager.
     * Thread-safe operation that ensures no concurrent access during the clear operation.
     */
    public void clearAndReinitialize() throws CacheException {
        // Acquire write lock to ensure exclusive access during cache destruction
        lock.writeLock().lock();
        try {
            log.debug("Destroying OpenAI cache disk storage while preserving initialization at: {}", cacheDir == null ? "null" : cacheDir.getAbsolutePath());

            // After this check, persisted entries are deleted and the cache is rebuilt with the
            // same directory and configuration.
            if(!cacheInitialized.get()) {
                log.warn("Cache not initialized! Nothing to destroy.");
                return;
            }

            try {
                destroyCacheInternal(true);

                log.debug("Cache disk destruction complete - cache remains operational");

            } catch (Exception e) {
                log.error("Error destroying cache disk storage", e);
                throw new CacheException("Failed to destroy cache disk storage", e);
            }

        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Close the cache and clean up resources.
     * Thread-safe shutdown that ensures no concurrent access during cleanup.
     */
    public void shutdown() {
        // Acquire write lock to ensure exclusive access during shutdown
        lock.writeLock().lock();
        try {

            log.debug("Shutting down OpenAI cache at: {}", cacheDir == null ? "null" : cacheDir.getAbsolutePath());

            // Disk data stays in place, unlike in shutdownAndDestroy.
            if (!cacheInitialized.get()) {
                log.warn("Cache not created!");
                return;
            }

            // Close cache manager
            try {
                // If close throws, the failure is only logged, and the manager, cache and flag
                // keep their values.
                if (cacheManager != null) {
                    cacheManager.close();
                    log.debug("Cache manager closed successfully");
                    this.cacheManager = null;
                    cacheInitialized.set(false);
                    this.cache = null;

                    log.debug("Cache manager shutdown complete");
                }
            } catch (Exception e) {
                log.warn("Error shutting down cache manager", e);
            }

        } finally {
            // Always release the write lock
            lock.writeLock().unlock();
        }
    }

    /**
     * Create cache key from completion request parameters.
     *
     * @param model the model name
     * @param messages the conversation messages
     * @param responseFormat the response format type
     * @param jsonSchemaContent the JSON schema content (if responseFormat is json_schema)
     * @return cache key
     */
    public static AICacheKey createCacheKey(String model, List<Message> messages, String responseFormat, String jsonSchemaContent) {
        return new AICacheKey(model, messages, responseFormat, jsonSchemaContent);
    }

    /**
     * Delete all cache data from disk (cache files, index files, etc.).
     * This should only be called when you want to completely clear all persistent data.
     * Thread-safe operation that ensures no concurrent access during the clear operation.
     */
    public void shutdownAndDestroy() throws CacheException {
        // Acquire write lock to ensure exclusive access during cache destruction
        lock.writeLock().lock();
        try {
            // Runs without checking the flag; when no manager or cache exists, it does nothing.
            // Afterwards the flag is false and is not set again.
            destroyCacheInternal(false);
        } catch (Exception e) {
            log.error("Error destroying cache disk storage", e);
            throw new CacheException("Failed to destroy cache disk storage", e);
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Updates the cache configuration and reinitializes the cache.
     * This method will get a lock.
     *
     * @param cacheConfiguration the cache configuration to update
     * @throws CacheException if cache update fails
     */
    public void updateCacheConfiguration(AICacheConfiguration cacheConfiguration) throws CacheException {

        // Acquire write lock for exclusive access during configuration update
        lock.writeLock().lock();
        // shutdown and initializeCacheInternal take the write lock again; this works only because
        // the lock is reentrant. shutdown clears the flag, and reinitialize=true makes
        // initialization run regardless. The directory from the last initialization is reused.
        try {

            // Shutdown current cache
            shutdown();

            // Update configuration
            this.cacheConfiguration = cacheConfiguration;

            initializeCacheInternal(this.cacheDir, cacheConfiguration, true);

        } finally {
            lock.writeLock().unlock();
        }

    }

    /**
     * Internal method to destroy cache disk storage.
     * Called by clearAndReinitialize() and shutdownAndDestroy().
     * Must be called within a write lock.
     *
     * @param reinitialize whether to reinitialize the cache manager after destruction
     * @throws Exception if destruction fails
     */
    private void destroyCacheInternal(boolean reinitialize) throws Exception {

        // Clear the cache if it exists
        if (cacheManager != null && cache != null) {

            // Clear all cache entries
            cache.clear();
            // Must run under the write lock. The manager is closed next, so the cleared entries
            // are discarded with it.
            log.debug("Cache entries cleared");

            // Shutdown the cache manager to release resources
            cacheManager.close();
            log.debug("Cache manager closed");

            // Delete persistent cache storage if it's a PersistentCacheManager
            if (cacheManager instanceof PersistentCacheManager persistentManager) {
                // Captured so the walk below can remove whatever is left in the folder after
                // Ehcache destroys its data.
                File currentCacheDir = cacheDir;

                persistentManager.destroy();
                log.debug("Persistent cache storage destroyed");

                // Manually remove the cache directory
                try {
                    // Reverse path order deletes files before their folders. Results of the
                    // individual deletes are ignored.
                    if (currentCacheDir != null && currentCacheDir.exists()) {
                        // Delete the entire directory structure
                        if (Files.exists(currentCacheDir.toPath())) {
                            try (Stream<Path> walk = Files.walk(currentCacheDir.toPath())) {
                                walk.sorted(Comparator.reverseOrder())
                                    .map(Path::toFile)
                                    .forEach(File::delete);
                            }
                        }
                        log.debug("Cache directory removed: {}", currentCacheDir.getAbsolutePath());
                    }
                } catch (IOException e) {
                    log.warn("Failed to remove cache directory: {}", currentCacheDir.getAbsolutePath(), e);
                }

            } else {
                // For non-persistent caches, just clear them
                log.debug("Heap-only cache cleared and ready for use");
            }

            // Reset the state for potential reinitialization
            this.cacheManager = null;
            // The flag must be false before initializeCache below runs. Otherwise its early check
            // returns without building a new cache.
            cacheInitialized.set(false);
            this.cache = null;

            if (reinitialize) {
                // Reinitialize with existing cache directory and configuration
                initializeCache(cacheDir, cacheConfiguration);
            }

        }

    }

}
