/*
 * Pairs a completion response with whether it came from the cache.
 */
package com.valtevik.translator.aitranslator;

import com.valtevik.translator.api.aiconnector.CompletionResponse;

public record CompletionResponseRecord(CompletionResponse completionResponse, boolean cachedTranslation) {
}
