package com.valtevik.translator.plugin.ai;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.ai.AIAccess;

/**
 * Provider for Positron models - interacts with the Oxygen AI API
 * to retrieve and manage models by provider.
 */
public final class PositronModelsProvider {
  
  private static final Logger log = LoggerFactory.getLogger(PositronModelsProvider.class);
  
  private PositronModelsProvider() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
  
  /**
   * Get all available models for all providers from the Oxygen AI API.
   * 
   * <p>Normal behavior - returns map of provider name to list of models.</p>
   * 
   * @return map of provider names to model lists, or empty map if the API call fails
   */
  public static Map<String, List<ModelDescriptor>> getAllModels() {
    // Starts empty and is replaced by the service's map, so the order follows that map. When
    // access is unavailable or loading throws, the empty map is returned.
    Map<String, List<ModelDescriptor>> toRet = new LinkedHashMap<>();
    
    try {
      AIAccess aiAccess = AIPositronHelper.getAIAccessSupport();
      if(aiAccess != null) {
        // Oxygen AI API returns a map with provider as key and list of model descriptors as value
        toRet = aiAccess.getSupportedModels();
      }
    } catch (IOException e) {
      // Failures are logged and swallowed, so callers cannot tell a failure from having no models.
      log.error("Failed to load models from Oxygen AI API", e);
      // Return empty map instead of throwing exception
    } catch (Exception e) {
      log.error("Unexpected error while loading models from Oxygen AI API", e);
    }
    
    return toRet;
  }
  
  /**
   * Get the provider name for a given model.
   * <p>Normal behavior - returns the provider name or null if not found.</p>
   * 
   * @param modelId the model ID
   * @return the provider name, or null if model is not found
   */
  public static String getProviderForModel(String modelId) {
    // Exact match only, unlike getModelById, and the first provider in map order wins. Each lookup
    // loads the model list again.
    if(modelId != null) {
      for (Map.Entry<String, List<ModelDescriptor>> entry : getAllModels().entrySet()) {
        for (ModelDescriptor modelDescriptor : entry.getValue()) {
          if(modelId.equals(modelDescriptor.getId())) {
            return entry.getKey();
          }
        }
      }
    }
    
    return null;
  }
  
  /**
   * Get a model descriptor by its model ID.
   * 
   * <p>Normal behavior - returns the model descriptor or null if not found.</p>
   * 
   * <p>Uses flexible matching - if exact match not found, tries to find a model whose ID
   * appears after "::" in the requested (namespaced) model ID.</p>
   * 
   * @param modelId the model ID to search for
   * @return the ModelDescriptor, or null if model is not found
   */
  public static ModelDescriptor getModelById(String modelId) {
    // Matching runs the other way from findSimilarModel: the requested ID must end with "::"
    // followed by the descriptor ID. So "cfg::gpt-4.1-mini" matches a "gpt-4.1-mini" descriptor,
    // not a "gpt-4.1" one. An exact match anywhere takes precedence; otherwise the first such
    // descriptor in map order wins.
    ModelDescriptor toRet = null;
    
    if(modelId != null) {
      for (List<ModelDescriptor> models : getAllModels().values()) {
        for (ModelDescriptor model : models) {
          String modelDescId = model.getId();
          
          // Try exact match first
          if(modelId.equals(modelDescId)) {
            toRet = model;
            break;
          }
          
          // Flexible match — matches if the requested model ID ends with "::" + the descriptor's model ID
          if(toRet == null && modelId != null && modelId.endsWith(AIConstants.MODEL_SEPARATOR + model.getId())) {
            toRet = model;
          } 
        }
      }
    }
    
    return toRet;
  }
  
  /**
   * Get all models for a specific provider.
   * 
   * @param providerName provider name (e.g., "Groq", "OpenAI", "Anthropic", "Google")
   * @return list of models for the provider, or empty list if provider not found
   */
  public static List<ModelDescriptor> getModelsForProvider(String providerName) {
    // An unknown provider gets a new empty list on each call.
    return getAllModels().getOrDefault(providerName, new ArrayList<>());
  }
  
  /**
   * Extract the provider key from a namespaced model identifier.
   * 
   * <p>A namespaced model identifier has the format {@code configurationId::modelId}.</p>
   * 
   * <p>Example: {@code "com.valtevik.translator.plugin.aiconfig.provider::gpt-4"} returns
   * {@code "com.valtevik.translator.plugin.aiconfig.provider"}</p>
   * 
   * @param modelId the namespaced model identifier
   * @return the provider key (everything before "::"), or empty string if modelId is null, empty, or doesn't contain "::"
   */
  public static String extractProviderKeyFromModelId(String modelId) {
    String toRet = "";
    
    if (modelId != null && !modelId.isEmpty()) {
      int separatorIndex = modelId.indexOf(AIConstants.MODEL_SEPARATOR);
      // The index must be greater than zero, so a leading separator yields "". "::gpt-4" gives "",
      // and "aips::gpt-4.1" gives "aips".
      if (separatorIndex > 0) {
        toRet = modelId.substring(0, separatorIndex);
      }
    }
    
    return toRet;
  }
    
}
