package com.valtevik.translator.api.aiconnector;

/**
 * Exposes job settings for a specific configuration ID.
 */
public interface TranslationJobSettingsProvider {
  /**
   * Keyed by a connector prefix id, the same kind of identifier that AIExecutor.chatCompletion
   * receives.
   */
  ITranslationJobSettings getTranslationConfiguration(String connectorPrefixId);
}
