package com.valtevik.translator.api.aiconnector;

import java.util.List;

/**
 * Interface for Translation Job related settings.
 */
public interface ITranslationJobSettings {
  
  
  /**
   * @return The unique identifier used for storing all configurations of the translation job. 
   */
  String getConfigurationID();
  
  /**
   * @return The configuration of the translation engine.
   */
  String getTranslationEngine();
  
  
  /**
   * @return The configuration of the introspection engine.
   */
  String getIntrospectionEngine();
  
  
  /**
   * @return <code>true</code> if the user enabled an introspection engine.
   */
  boolean isIntrospectionEnabled();
  
  
  /**
   * @return <code>true</code> if the user enabled the introspection for all topics.
   */
  boolean performIntrospectionForAllUnits();
  
  /**
   * @return The list of the other translation engines that should be used
   *         when one fails to provide a translation.
   */
  List<String> getRetryTranslationEngines();
  
  /**
   * @return The specific context window size for the provided model name, or null if none is known.
   */
  Integer getContextWindowForModel(String modelName);

  
  /**
   * @return <code>true</code> if the given model is a reasoning model.
   */
  boolean isReasoningModel(String modelName);
  
  
  /**
   * @return The specific maximum number of tokens the model is allowed to generate in a single request.
   */
  Integer getMaxOutputTokensForModel(String modelName);
  
}
