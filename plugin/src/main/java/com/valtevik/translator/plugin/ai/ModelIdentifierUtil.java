package com.valtevik.translator.plugin.ai;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;

import java.util.List;
import java.util.Map;

/**
 * Utility class for handling namespaced model identifiers.
 * 
 * <p>Namespaced format: {@code configurationId::modelId}</p>
 * 
 * <p>Example: {@code com.valtevik.translator.plugin.aiconfig.provider::gpt-4.1-mini}
 * </p>
 * 
 * <p>Legacy format (backward compatibility): {@code gpt-4.1-mini} (without prefix)</p>
 */
public final class ModelIdentifierUtil {
  
  private ModelIdentifierUtil() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
  
  /**
   * Split a model identifier into configuration ID and model ID.
   * 
   * <p>If the identifier is namespaced (contains "::"), splits it into configurationId and modelId.
   * If the identifier is not namespaced (legacy format), returns null for configurationId.</p>
   * 
   * @param modelIdentifier the model identifier (namespaced or legacy format)
   * @return an array of two strings: [configurationId, modelId]. If not namespaced, configurationId is null
   */
  public static String[] splitModelIdentifier(String modelIdentifier) {
    // Always two elements; a null identifier gives [null, null].
    String[] toRet = new String[2];
    
    if (modelIdentifier != null && modelIdentifier.contains(AIConstants.MODEL_SEPARATOR)) {
      // Split by the separator, limiting to 2 parts
      String[] parts = modelIdentifier.split(AIConstants.MODEL_SEPARATOR, 2);
      // The split limit of 2 keeps later separators in the model part: "a::b::c" gives ["a",
      // "b::c"], and "::x" gives an empty, not null, configuration ID.
      toRet[0] = parts.length > 0 ? parts[0] : null; // configurationId
      toRet[1] = parts.length > 1 ? parts[1] : null; // modelId
    } else {
      // No separator — treat as legacy format (without prefix)
      toRet[0] = null; // configurationId
      toRet[1] = modelIdentifier; // modelId
    }
    
    return toRet;
  }
  
  /**
   * Build a namespaced model identifier from configuration ID and model ID.
   * 
   * @param configurationId the configuration unique ID (e.g., {@code "com.valtevik.translator.plugin.aiconfig.provider"})
   * @param modelId the model ID (e.g., {@code "gpt-4.1-mini"})
   * @return the namespaced identifier (e.g., {@code "com.valtevik.translator.plugin.aiconfig.provider::gpt-4.1-mini"})
   */
  public static String buildModelIdentifier(String configurationId, String modelId) {
    // A null model ID gives "cfg::"; a null configuration ID becomes the text "null" through
    // string concatenation.
    String model = modelId != null ? modelId : "";
    return configurationId + AIConstants.MODEL_SEPARATOR + model;
  }
  
  /**
   * Extract model ID from a namespaced identifier.
   * 
   * <p>If the identifier is namespaced, returns only the modelId part.
   * If the identifier is not namespaced (legacy format), returns the identifier as is.</p>
   * 
   * @param namespacedIdentifier the namespaced identifier or legacy format
   * @return the model ID part, or the original identifier if not namespaced
   */
  public static String extractModelId(String namespacedIdentifier) {
    if (namespacedIdentifier == null) {
      return null;
    }
    
    // Uses the first separator, as splitModelIdentifier does: "a::b::c" yields "b::c".
    int idx = namespacedIdentifier.indexOf(AIConstants.MODEL_SEPARATOR);
    return idx >= 0 ? namespacedIdentifier.substring(idx + AIConstants.MODEL_SEPARATOR.length()) : namespacedIdentifier;
  }
  
  /**
   * Build the default model identifier for Positron Service.
   * 
   * <p>The default uses the AI Positron Service configuration with GPT-4.1-2025-04-14 model.</p>
   * 
   * @return the default Positron Service model identifier (e.g., {@code "aips::gpt-4.1-2025-04-14"})
   */
  public static String buildPositronServiceDefaultModelIdentifier() {
    return buildModelIdentifier(AIConstants.AI_POSITRON_SERVICE_MODEL_PREFIX, AIConstants.MODEL_GPT_4_1_2025_04_14);
  }
  
  /**
   * Find a similar model in available models. If exact match not found, tries flexible matching
   * (e.g., matching just the model ID part without configuration prefix).
   * 
   * <p>Uses flexible matching to handle cases where the requested model is given without
   * its configuration prefix or when models are moved to different configurations.</p>
   * 
   * @param requestedModel the model identifier to find (may be in old format without config name)
   * @param availableModels map of available models by configuration ID
   * @return the ID of the best matching model, or null if no match is found
   */
  public static String findSimilarModel(String requestedModel, Map<String, List<ModelDescriptor>> availableModels) {
    // The result is the requested ID when some descriptor has exactly that ID. Otherwise it is the
    // first descriptor, in map order, whose ID contains "::" followed by the request.
    String toRet = null;
    
    if (requestedModel != null && availableModels != null) {
      
      for (List<ModelDescriptor> modelList : availableModels.values()) {
        for (ModelDescriptor modelDescriptor : modelList) {
          String modelId = modelDescriptor.getId();
          
          // Try exact match first
          if (requestedModel.equals(modelId)) {
            toRet = modelDescriptor.getId();
            // This break leaves only the inner loop. Later lists are still scanned, but only
            // another exact match can replace the result.
            break;
          }
          
          // Flexible match — just model part without prefix, matches if namespaced model ID contains "::" + requested
          if (toRet == null && modelId != null && modelId.contains(AIConstants.MODEL_SEPARATOR + requestedModel)) {
            // This is containment, not a suffix test: "gpt-4.1" also matches "cfg::gpt-4.1-mini",
            // and an empty request matches any namespaced ID.
            toRet = modelDescriptor.getId();
          } 
        }
      }
    }
    
    return toRet;
  }
  
  /**
   * Check if a model supports native JSON structured output (json_schema).
   * 
   * <p>GPT, O-series and Gemini models are considered to support native JSON structured output.
   * Other known models are not.</p>
   * 
   * @param modelId the model identifier (can be null or empty)
   * @return true if the model supports native structured output (true for a null or empty model ID)
   */
  public static boolean supportsStructuredOutput(String modelId) {
    // Null or empty IDs return true.
    boolean toRet = true;
    
    if (modelId != null && !modelId.isEmpty()) {
      // Convert to lowercase for case-insensitive comparison
      String lowerModelId = modelId.toLowerCase();
      
      // Check for known supported models
      // GPT models (including versioned ones like gpt-4.1-mini, gpt-5.1, etc.)
      boolean isGPT = lowerModelId.contains("gpt-");
      
      // O-series models: o1, o2, o3, etc.
      // The "o" must be at the start or preceded by a non-alphanumeric character
      boolean isOSeries = lowerModelId.matches(".*(?:^|[^a-zA-Z0-9])o\\d+.*");
      
      // Gemini models
      boolean isGemini = lowerModelId.contains("gemini-");
      
      // Any other ID, such as "claude-sonnet-4-5", returns false.
      toRet = isGPT || isOSeries || isGemini;
    }
    
    return toRet;
  }
}
