/*
 * Immutable cache settings built through a Lombok builder, which Jackson also uses to read them
 * from JSON.
 */
package com.valtevik.translator.api.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonDeserialize(builder = AICacheConfiguration.AICacheConfigurationBuilder.class)
public class AICacheConfiguration {
  /**
   * Defaults: caching on, cache file size 100, time to live 7.
   */
  public static final AICacheConfiguration DEFAULT_CACHE_CONFIGURATION =
    AICacheConfiguration.builder()
      .enableCaching(true)
      .cacheFileSizeMB(100)
      .timeToLiveDays(7)
      .build();
      
  private final boolean enableCaching;
  private final int cacheFileSizeMB;
  private final int timeToLiveDays;
  
  /**
   * Lombok fills this builder; the empty prefix lets Jackson map JSON keys to builder methods like
   * enableCaching(...).
   */
  @JsonPOJOBuilder(withPrefix = "")
  public static class AICacheConfigurationBuilder {}
}
