package com.valtevik.translator.aitranslator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The TranslationModelOutcome class represents the result of translation requests
 * for a specific model. It encapsulates information about the translation outcome,
 * including the model identifier, total translation requests, and quality introspection checks.
 */
@AllArgsConstructor
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TranslationModelOutcome {

  /**
   * The associated model for the translation request.
   */
  @JsonProperty("model")
  private String model;
  /**
   * The total number of translation requests.
   */
  @JsonProperty("translation_requests")
  private int totalTranslationRequests;

  /**
   * These keys carry an introspection prefix, unlike the checks_run/checks_failed keys of
   * TranslationJobReport.QualityChecks. The two types do not share JSON field names.
   */
  @JsonProperty("introspection_checks_run")
  private int checksRun;

  @JsonProperty("introspection_checks_failed")
  private int checksFailed;
}
