package com.valtevik.translator.jobs.execution;

import com.valtevik.translator.aitranslator.TranslationJobReport;
import com.valtevik.translator.api.AITranslatorMetadata;
import com.valtevik.translator.cache.AICacheManager;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Session holder for translation job components.
 * Contains events publisher, translator info, and report used throughout the translation process.
 */
@Builder
@Getter
@Setter
public final class TranslationSession {
    /**
     * With Builder.Default the builder keeps these initializers. Without it, built instances would
     * get null or false here.
     */
    @Builder.Default
    private AITranslatorMetadata translatorInfo = AITranslatorMetadata.builder().build();

    @Builder.Default
    private TranslationEventsPublisher translationEventsPublisher = new TranslationEventsPublisher();

    @Builder.Default
    private TranslationJobReport translationReport =  TranslationJobReport.builder().build();

    /**
     * There is no default, so this may be null. Lombok generates no getter because getCacheManager
     * is written out below, returning an Optional.
     */
    @Setter
    private AICacheManager cacheManager;

    /**
     * Both capability flags default to true unless the builder sets them.
     */
    @Builder.Default
    private boolean introspectionAvailable = true;

    @Builder.Default
    private boolean structuredOutputAvailable = true;

    /**
     * Get the cache manager if available
     * @return Optional cache manager
     */
    public Optional<AICacheManager> getCacheManager() {
        return Optional.ofNullable(cacheManager);
    }

}
