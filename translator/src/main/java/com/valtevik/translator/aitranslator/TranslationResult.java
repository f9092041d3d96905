package com.valtevik.translator.aitranslator;

/**
 * Record that encapsulates the results of a translation operation.
 * 
 * <p>This immutable record holds the counts of translation units in different 
 * states after a translation operation. It provides a concise way to return
 * multiple statistics from translation methods.</p>
 *
 * @param translatedCount Number of successfully translated units
 * @param failedTranslationCount Number of units that failed translation
 * @param needsReviewTranslationCount Number of units marked as needing review
 */
public record TranslationResult(
    int translatedCount,
    int failedTranslationCount,
    int needsReviewTranslationCount) {
}
