/*
 * Immutable plugin settings; toBuilder() copies an instance into a builder so single fields can be
 * changed.
 */
package com.valtevik.translator.api.config;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder(toBuilder = true)
@ToString
@Getter
public class AITranslatorConfiguration {
  private final Integer maxParallelJobs;
  private final String translationDirectory;
  private final AICacheConfiguration cacheConfiguration; // Cache settings
  
}
