package com.valtevik.translator.plugin.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.translator.api.aiconnector.AIConnectorException;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.CompletionRequest;
import com.valtevik.translator.api.aiconnector.CompletionResponse;
import com.valtevik.translator.api.aiconnector.Message;
import com.valtevik.translator.api.aiconnector.ResponseFormat;
import com.valtevik.translator.api.aiconnector.Usage;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.util.TextUtil;
import com.valtevik.translator.util.ExceptionHandlerUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.ai.AIAccess;

/**
 * AI Executor implementation that uses Oxygen's built-in AI Positron API.
 * 
 * <p>Uses the {@code AIAccess.invokeAI} method, which provides:</p>
 * <ul>
 *   <li>JSON schema validation through Oxygen's {@code ResponseSchemaValidator}</li>
 *   <li>Automatic support for OpenAI structured output</li>
 *   <li>Better integration with Oxygen's AI ecosystem</li>
 * </ul>
 * 
 */
@Slf4j
public class OxygenAIExecutor implements AIExecutor {
  
  /** Key for model used in request parameters */
  private static final String MODEL_PARAMETER_KEY = "model";
  
  /** Key for JSON schema response format in request parameters */
  private static final String RESPONSE_FORMAT_JSON_SCHEMA_KEY = "response_format_json_schema";
  
  /** Default name for response schema when schema name is not specified */
  private static final String DEFAULT_RESPONSE_SCHEMA_NAME = "response_schema";
  
  /** Keys used in schema JSON structure */
  private static final String SCHEMA_NAME_KEY = "name";
  private static final String SCHEMA_KEY = "schema";
  private static final String SCHEMA_STRICT_KEY = "strict";
  
  /** Role identifier for assistant messages in completion responses */
  private static final String ASSISTANT_MESSAGE_ROLE = "assistant";
  
  /**
   * May be null; this is checked on each request, not at construction.
   */
  private final AIAccess aiAccess;
  
  /**
   * Constructor for OxygenAIExecutor.
   * 
   * @param aiAccess the AIAccess instance from Oxygen. If null, completion requests fail
   *                 with an {@link AIConnectorException}.
   */
  public OxygenAIExecutor(AIAccess aiAccess) {
    this.aiAccess = aiAccess;
  }
  
  /**
   * Verify that AI Positron is installed and available.
   * 
   * @throws AIConnectorException if AI Positron is not installed or available
   */
  private void verifyPositronInstalled() throws AIConnectorException {
    if (aiAccess == null) {
      String errorMessage = Translator.getInstance().getTranslation("Positron_Not_Available_Error");
      log.error("AIAccess is null - Positron may not be installed or configured");
      throw new AIConnectorException(errorMessage);
    }
  }
  
  /**
   * Verifica daca modelul este suportat de connector.
   * Daca nu este suportat, arunca o exceptie.
   * 
   * <p>Uses the flexible model matching logic. If a similar model is found,
   * the request proceeds (AI service can check the model ID in the parameters).</p>
   * 
   * @param model the model name to check
   * @throws AIConnectorException if the model is not supported
   */
  private void verifyModelSupported(String model) throws AIConnectorException {
    // Fetches the full model list from the service on every request. If loading fails the map is
    // empty, and every model is then reported unsupported.
    Map<String, List<ModelDescriptor>> availableAIModels = PositronModelsProvider.getAllModels();
    // The match only decides whether the request goes ahead; the caller's model string is sent,
    // not the matched ID.
    String similarModel = ModelIdentifierUtil.findSimilarModel(model, availableAIModels);
    
    if (similarModel == null) {
      String errorMessage = TextUtil.formatText("Unsupported_Model_Error", model);
      log.error("Model {} is not supported by the AI connector", model);
      throw new AIConnectorException(errorMessage);
    }
  }
  
  @Override
  public CompletionResponse chatCompletion(String model, CompletionRequest request) throws AIConnectorException, InterruptedIOException {
    // Both checks run outside the try block, so their AIConnectorException reaches the caller
    // without being wrapped again.
    verifyPositronInstalled();
    // A null model always fails here. An empty one passes whenever any model ID contains "::", and
    // it is then left out of the parameters.
    verifyModelSupported(model);
    
    ObjectMapper mapper = new ObjectMapper();
    
    try {
      // Jackson's JsonProcessingException extends IOException, so serialization failures here and
      // below go to the IOException branch.
      String messagesJson = mapper.writeValueAsString(request.getMessages());
      
      // Prepare parameters
      Map<String, Object> parameters = new HashMap<>();
      
      // Add model to parameters if specified
      if (model != null && !model.isEmpty()) {
        parameters.put(MODEL_PARAMETER_KEY, model);
      }
      
      // Add JSON schema validation if requested
      ResponseFormat responseFormat = request.getResponseFormat();
      if (responseFormat != null && responseFormat.getJsonSchema() != null) {
        Map<String, Object> schemaMap = convertResponseFormatToSchema(responseFormat);
        String schemaJson = mapper.writeValueAsString(schemaMap);
        // The schema is passed as a JSON string, not as a map.
        parameters.put(RESPONSE_FORMAT_JSON_SCHEMA_KEY, schemaJson);
      }
      
      // Invoke AI through Oxygen's AIAccess API
      // The contextId is null as we don't have a specific context in this use case
      String aiResponse = aiAccess.invokeAI(null, messagesJson, parameters);
      
      // Wrap the response into a completion response
      return parseAIResponse(aiResponse);
      
    } catch (InterruptedIOException e) {
      // Re-throw InterruptedIOException as-is
      throw e;
    } catch (IOException e) {
      // InterruptedIOException extends IOException and is caught before this branch, so
      // cancellations are rethrown unwrapped. Swapping the catch order would wrap them.
      if (ExceptionHandlerUtil.shouldShowErrorMessage(e)) {
        log.error("Error calling AI through AIAccess", e);
      } else {
        log.debug("Error calling AI through AIAccess", e);
      }
      throw new AIConnectorException(e.getMessage(), e);
    } catch (Exception e) {
      // Also catches runtime exceptions from invokeAI and from building the response, and prefixes
      // the message.
      if (ExceptionHandlerUtil.shouldShowErrorMessage(e)) {
        log.error("Unexpected error during AI completion", e);
      } else {
        log.debug("Unexpected error during AI completion", e);
      }
      throw new AIConnectorException("Unexpected error during AI completion: " + e.getMessage(), e);
    }
  }
  
  /**
   * Convert ResponseFormat to a schema map for Oxygen AIAccess.
   * 
   * <p>The schema is automatically validated by Oxygen's {@code ResponseSchemaValidator}.</p>
   * 
   * @param responseFormat object that contains the JSON schema
   * @return map with schema structure containing name and schema fields
   */
  private Map<String, Object> convertResponseFormatToSchema(ResponseFormat responseFormat) {
    // Examples: {"name":"t","schema":{...}} gives the name "t" with the inner schema. A bare
    // {"type":"object"} gives the name "response_schema" with the whole node as the schema. A node
    // with a name but no schema key is sent whole, name included. strict is always true.
    Map<String, Object> schemaMap = new HashMap<>();
    JsonNode jsonSchema = responseFormat.getJsonSchema();
    
    // Extract name if available, otherwise use default
    if (jsonSchema != null && jsonSchema.has(SCHEMA_NAME_KEY)) {
      schemaMap.put(SCHEMA_NAME_KEY, jsonSchema.get(SCHEMA_NAME_KEY).asText());
    } else {
      schemaMap.put(SCHEMA_NAME_KEY, DEFAULT_RESPONSE_SCHEMA_NAME);
    }
    
    // Set strict to true by default
    schemaMap.put(SCHEMA_STRICT_KEY, true);
    
    // Extract schema if available, otherwise use the whole jsonSchema as schema
    if (jsonSchema != null && jsonSchema.has(SCHEMA_KEY)) {
      // The schema stays a JsonNode; the caller serializes it with the rest of the map.
      schemaMap.put(SCHEMA_KEY, jsonSchema.get(SCHEMA_KEY));
    } else if (jsonSchema != null) {
      schemaMap.put(SCHEMA_KEY, jsonSchema);
    }
    
    return schemaMap;
  }
  
  /**
   * Convert the AI response string to a CompletionResponse.
   * 
   * <p>The response text is used as is, as the content of an assistant message.</p>
   * 
   * @param aiResponse the raw response string from AIAccess
   * @return the CompletionResponse containing the AI's message and empty usage statistics
   * @throws IOException declared for response handling failures
   */
  private CompletionResponse parseAIResponse(String aiResponse) throws IOException {
    // Nothing is parsed. Both paths wrap the raw text, which may be null, unchanged in an
    // assistant message.
    try {
      // Create CompletionResponse with the response content
      Message assistantMessage = new Message(ASSISTANT_MESSAGE_ROLE, aiResponse);
      // Token counts from this executor are always zero.
      Usage usage = new Usage(0, 0, 0); // AIAccess doesn't provide token usage directly
      
      CompletionResponse response = new CompletionResponse();
      response.setMessage(assistantMessage);
      response.setUsage(usage);
      
      return response;
      
    } catch (Exception e) {
      // On failure, build the same plain text response
      log.debug("AI response is not valid JSON, treating as plain text: {}", aiResponse);
      Message assistantMessage = new Message(ASSISTANT_MESSAGE_ROLE, aiResponse);
      Usage usage = new Usage(0, 0, 0);
      
      CompletionResponse response = new CompletionResponse();
      response.setMessage(assistantMessage);
      response.setUsage(usage);
      
      return response;
    }
  }
}
