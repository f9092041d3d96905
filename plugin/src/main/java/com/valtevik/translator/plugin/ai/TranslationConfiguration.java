package com.valtevik.translator.plugin.ai;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Translation configuration that implements ITranslationJobSettings,
 * ensuring that both "configurationName" and model ID fields are properly serialized and deserialized.
 * 
 * The model IDs are FQIDs (Fully Qualified IDs) containing the provider.
 */
@Data
@Builder
@JsonDeserialize(builder = TranslationConfiguration.TranslationConfigurationBuilder.class)
public class TranslationConfiguration implements ITranslationJobSettings {

  /**
   * The name of the translation configuration.
   * This is the unique identifier for the configuration.
   */
  private String configurationName;

  /**
   * The FQID (Fully Qualified ID) for the translation model with provider prefix.
   * It is used to translate the text.
   */
  private String translationModel;

  /**
   * A flag that indicates if quality checks should be performed after translation.
   * If true, the checkQualityModel will be used for introspection.
   * 
   * Default value is true (quality checks enabled). If the field is omitted (not present in configuration),
   * it will default to true. Explicitly setting it to false will disable quality checks.
   */
  @Builder.Default
  private boolean qualityChecksEnabled = true;

  /**
   * The FQID (Fully Qualified ID) for the model that will be used for quality checks.
   * It is used to evaluate the quality of the translation.
   * This can be the same model as translationModel or a different one.
   */
  private String checkQualityModel;

  /**
   * List of FQIDs (Fully Qualified IDs) for models to use when retranslating.
   */
  @Builder.Default
  private List<String> retryModels = new ArrayList<>();

  /**
   * Returns the retry models as a comma-separated string for UI editing.
   * 
   * @return a comma-separated string of retry model FQIDs
   */
  @JsonIgnore
  public String getRetryModelsAsString() {
    // Null and empty lists both show as an empty string, so the UI field is blank either way.
    if (retryModels == null || retryModels.isEmpty()) {
      return "";
    }
    return String.join(", ", retryModels);
  }

  /**
   * Sets the retry models from a comma-separated string (from UI).
   * 
   * @param modelsString comma-separated string of FQIDs
   */
  @JsonIgnore
  public void setRetryModelsFromString(String modelsString) {
    // The list can be null if it was set to null through the setter or by JSON, because the
    // builder default only applies when the field is omitted.
    if (retryModels == null) {
      retryModels = new ArrayList<>();
    }
    // Clearing first makes the string replace the list instead of appending to it; a null or blank
    // string leaves it empty.
    retryModels.clear();
    if (modelsString != null && !modelsString.trim().isEmpty()) {
      // Splits on commas and trims each part, dropping empty ones, so " a, ,b " gives [a, b]. This
      // parses the ", "-joined text from getRetryModelsAsString back into the same list.
      String[] models = modelsString.split(",");
      for (String model : models) {
        String trimmed = model.trim();
        if (!trimmed.isEmpty()) {
          retryModels.add(trimmed);
        }
      }
    }
  }

  // Interface implementation methods for ITranslationJobSettings

  /**
   * Gets the configuration ID (required by ITranslationJobSettings).
   * This is the same as configurationName.
   * Note: Uses @JsonIgnore to prevent duplication in JSON serialization.
   * 
   * @return the configuration ID
   */
  @JsonIgnore
  @Override
  public String getConfigurationID() {
    // configurationName is the key the settings provider matches against when looking up a
    // configuration.
    return configurationName;
  }

  /**
   * Gets the translation engine (required by ITranslationJobSettings).
   * This is the same as translationModel.
   * Note: Uses @JsonIgnore to prevent duplication in JSON serialization.
   * 
   * @return the translation model ID
   */
  @JsonIgnore
  @Override
  public String getTranslationEngine() {
    return translationModel;
  }

  /**
   * Gets the introspection engine (required by ITranslationJobSettings).
   * This is the same as checkQualityModel.
   * Note: Uses @JsonIgnore to prevent duplication in JSON serialization.
   * 
   * @return the check quality model ID
   */
  @JsonIgnore
  @Override
  public String getIntrospectionEngine() {
    return checkQualityModel;
  }

  /**
   * Checks if introspection (quality checks) is enabled (required by ITranslationJobSettings).
   * This is the same as qualityChecksEnabled.
   * Note: Uses @JsonIgnore to prevent duplication in JSON serialization.
   * 
   * @return true if quality checks are enabled, false otherwise
   */
  @JsonIgnore
  @Override
  public boolean isIntrospectionEnabled() {
    // Defaults to true through the builder, so stored JSON without this field enables quality
    // checks.
    return qualityChecksEnabled;
  }

  /**
   * Checks if introspection should be performed for all units (required by ITranslationJobSettings).
   * Always returns true, regardless of the model being used.
   * Note: Uses @JsonIgnore to prevent duplication in JSON serialization.
   * 
   * @return true (always)
   */
  @JsonIgnore
  @Override
  public boolean performIntrospectionForAllUnits() {
    // This is a constant and does not depend on qualityChecksEnabled or on any model.
    return true;
  }

  /**
   * Gets the engines that should be used for retranslating units (required by ITranslationJobSettings).
   * This is a copy of retryModels - a list of model FQIDs to use when retranslating.
   * Note: Uses @JsonIgnore to prevent duplication in JSON serialization.
   * 
   * @return the list of retry model IDs
   */
  @JsonIgnore
  @Override
  public List<String> getRetryTranslationEngines() {
    // Returns a new list, so callers cannot change the configuration's retry models through it; a
    // null list gives an empty one.
    return retryModels != null ? new ArrayList<>(retryModels) : new ArrayList<>();
  }

  /**
   * Gets the context window size for a model.
   * Returns null if the model is not found or doesn't have a context window defined.
   * 
   * @param modelId The model FQID
   * @return The context window size, or null if not found
   */
  @JsonIgnore
  @Override
  public Integer getContextWindowForModel(String modelId) {
    Integer toRet = null;
    // Null and empty IDs skip the lookup and return null, as does a model that is unknown or has
    // no window.
    if (modelId != null && !modelId.isEmpty()) {
      ModelDescriptor modelDescriptor = PositronModelsProvider.getModelById(modelId);
      toRet = modelDescriptor != null && modelDescriptor.getContextWindow() != null ?
          modelDescriptor.getContextWindow() : null;
    }
    return toRet;
  }

  /**
   * Checks if a model is a reasoning model.
   * 
   * @param modelId The model FQID
   * @return true if the model is a reasoning model, false otherwise
   */
  @JsonIgnore
  @Override
  public boolean isReasoningModel(String modelId) {
    boolean toRet = false;
    // A model that is not found counts as not a reasoning model.
    if (modelId != null) {
      ModelDescriptor modelDescriptor = PositronModelsProvider.getModelById(modelId);
      toRet = modelDescriptor != null && modelDescriptor.isReasoningModel();
    }
    return toRet;
  }

  /**
   * Gets the maximum output tokens for a model.
   * Returns null if the model is not found or doesn't have maxOutputTokens defined.
   * 
   * @param modelId The model FQID
   * @return The maximum output tokens limit, or null if not found
   */
  @JsonIgnore
  @Override
  public Integer getMaxOutputTokensForModel(String modelId) {
    Integer toRet = null;
    // As with the context window, a missing ID, an unknown model or an unset limit all give null.
    if (modelId != null && !modelId.isEmpty()) {
      ModelDescriptor modelDescriptor = PositronModelsProvider.getModelById(modelId);
      toRet = modelDescriptor != null && modelDescriptor.getMaxOutputTokens() != null ?
          modelDescriptor.getMaxOutputTokens() : null;
    }
    return toRet;
  }

  /**
   * Builder used by Jackson for deserialization; its body is generated by Lombok.
   */
  @JsonPOJOBuilder(withPrefix = "")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class TranslationConfigurationBuilder {
  }
}
