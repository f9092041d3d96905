package com.valtevik.translator.aitranslator;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Serialized job report. Null fields are left out of the JSON, and unknown properties are ignored
 * when reading it back.
 */
@AllArgsConstructor
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TranslationJobReport {


  /**
   * The pattern writes whole seconds only, so sub-second precision is lost on a round trip. The
   * literal 'Z' is correct only because the zone is fixed to UTC.
   */
  @JsonProperty("started_at")
  @JsonFormat(shape = JsonFormat.Shape.STRING,
      pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'",
      timezone = "UTC")
  private Instant createdAt;

  @JsonProperty("ended_at")
  @JsonFormat(shape = JsonFormat.Shape.STRING,
      pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'",
      timezone = "UTC")
  private Instant endedAt;

  /**
   * Primitive, so it is always written. It only grows through incrementTranslationDuration and is
   * not derived from the two instants.
   */
  @JsonProperty("duration_ms")
  private long durationMs;

  /**
   * Builder.Default keeps these initializers for builder-created instances. Without it the builder
   * would leave them null.
   */
  @JsonProperty("volume_coverage")
  @Builder.Default
  private TUStats tuStats = new TUStats();

  /**
   * LinkedHashMap keeps models in first-update order. The text report lists them in that order.
   */
  @JsonProperty("io_chars_volume_by_model")
  @Builder.Default
  private Map<String, ModelStats> modelStats = new LinkedHashMap<>();

  @JsonProperty("quality_checks")
  private QualityChecks qualityChecks;

  /**
   * Increments the duration of the translation process by a specified time.
   *
   * @param translationTimeMs the amount of time in milliseconds to increment the translation
   *                          duration by
   */
  public void incrementTranslationDuration(long translationTimeMs) {
    this.durationMs += translationTimeMs;
  }

  /**
   * Updates the input character statistics for a given model.
   *
   * @param model       the model whose input character statistics need to be updated
   * @param inputChars  the number of input characters to add to the existing statistics
   */
  public void updateModelStatsInputChars(String model, long inputChars) {
    // The first update for a model creates a zeroed entry, so its input and output counts end up
    // in the same entry.
    ModelStats existing = modelStats.computeIfAbsent(model, k -> new ModelStats());
    existing.setInputChars(existing.getInputChars() + inputChars);
  }

  /**
   * Updates the output character statistics for a given model.
   *
   * @param model  the model whose output character statistics need to be updated
   * @param outputChars the number of output characters to add to the existing statistics
   */
  public void updateModelStatsOutputChars(String model, long outputChars) {
    ModelStats existing = modelStats.computeIfAbsent(model, k -> new ModelStats());
    existing.setOutputChars(existing.getOutputChars() + outputChars);
  }

  /**
   * Calculates the total character consumption across all models by summing the input and output
   * characters for each model.
   *
   * @return the sum of all input and output characters across all models
   */
  @JsonIgnore
  public long getTotalCharacterConsumption() {
    // Ignored for JSON because it is derived. Example: A 100 in/50 out plus B 20/30 gives 200. An
    // empty map gives 0.
    return this.modelStats.values()
        .stream()
        .mapToLong(stats -> stats.getInputChars() + stats.getOutputChars())
        .sum();
  }

  @JsonIgnore
  public long getTotalInputChars() {
    return this.modelStats.values()
        .stream()
        .mapToLong(ModelStats::getInputChars)
        .sum();
  }

  @JsonIgnore
  public long getTotalOutputChars() {
    return this.modelStats.values()
        .stream()
        .mapToLong(ModelStats::getOutputChars)
        .sum();
  }

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  @Builder(toBuilder = true)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class QualityChecks {

    @JsonProperty("checks_run")
    private int checksRun;

    @JsonProperty("checks_failed")
    private int checksFailed;
  }
}
