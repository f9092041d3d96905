package com.valtevik.translator.aitranslator;

import com.fasterxml.jackson.databind.JsonNode;
import com.valtevik.translator.api.aiconnector.AIConnectorException;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.CompletionRequest;
import com.valtevik.translator.api.aiconnector.CompletionResponse;
import com.valtevik.translator.api.aiconnector.Message;
import com.valtevik.translator.api.aiconnector.ResponseFormat;
import com.valtevik.translator.cache.AICacheKey;
import com.valtevik.translator.cache.AICacheManager;
import com.valtevik.translator.jobs.events.ReceiveAIResponseEvent;
import com.valtevik.translator.jobs.events.SendAIRequestEvent;
import com.valtevik.translator.jobs.events.TranslationRequestType;
import com.valtevik.translator.jobs.execution.TranslationSession;
import com.valtevik.translator.util.TranslationUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Wrapper around AIExecutor that adds caching functionality.
 * 
 * This class decorates an existing AIExecutor with cache capabilities:
 * - Checks cache before making API calls
 * - Stores responses in cache after successful API calls
 */
@Slf4j
public class AIConnectorWithCache {
  
  /**
   * The retry in callExecutorWithRetry matches this exact exception message; any other text, even
   * with extra detail, is rethrown without a retry.
   */
  private static final String STREAM_RESET_ERROR_MESSAGE = "stream was reset: INTERNAL_ERROR";
  
  /**
   * The underlying AI executor being decorated.
   */
  private AIExecutor aiExecutor;
  /**
   * Supplies the optional cache manager, the event publisher and the report that counts characters
   * per model.
   */
  private TranslationSession translationSession;

  /**
   * Conversation history kept across calls until clearAllMessages. Each call appends its messages
   * and any reply with content, so every request resends all earlier turns.
   */
  private List<Message> allMessages = new ArrayList<>();

  /**
   * Null means debug logging is off.
   */
  private Path debugFile = null;

  /**
   * Creates a cache-enabled wrapper around AI executor and cache manager.
   * @param translationSession the translation session containing configuration
   * @param aiExecutor the AI executor to decorate with caching capabilities
   */
  public AIConnectorWithCache(
      TranslationSession translationSession,
      AIExecutor aiExecutor) {
    this.aiExecutor = aiExecutor;
    this.translationSession = translationSession;
  }

  
  /**
   * Sends a chat completion request with caching.
   *
   *
   * @param messages the conversation messages
   * @param model the AI model to use
   * @return the completion response
   */
  public CompletionResponseRecord chatCompletion(List<Message> messages, String model, TranslationRequestType requestType) 
      throws AIConnectorException, InterruptedIOException {
    return chatCompletion(messages, model, null, requestType);
  }

  /**
   * Sends a chat completion request with caching.
   *
   *
   * @param messages the conversation messages
   * @param model the AI model to use
   * @param schemaObj JSON schema object for response format (enables JSON mode).
   * @return the completion response
   */
  public CompletionResponseRecord chatCompletion(List<Message> messages, String model, JsonNode schemaObj, TranslationRequestType requestType) 
      throws AIConnectorException, InterruptedIOException {

    // The new messages are appended before the cache lookup, so both the key and the request cover
    // the whole history. The caller's Message objects are then normalized in place.
    allMessages.addAll(messages);
    // Create request object
    CompletionRequest request = new CompletionRequest();
    // Normalize line breaks in all messages before sending
	normalizeMessagesNewlines(allMessages.toArray(new Message[0]));
    request.setMessages(allMessages);
    
    // Configure JSON schema format if provided
    if (schemaObj != null) {
      ResponseFormat responseFormat = new ResponseFormat();
      responseFormat.setType("json_schema");
      responseFormat.setJsonSchema(schemaObj);
      request.setResponseFormat(responseFormat);
    }
    
    CompletionResponse response = null;
    boolean responseFromCache = false;
    // Set only when a cache manager is present; the put further down is guarded by the same
    // condition.
    AICacheKey cacheKey = null;
    
    // Only check cache if cache manager is available
    if(translationSession.getCacheManager().isPresent()) {
      AICacheManager cacheManager =  translationSession.getCacheManager().get();
      // Generate cache key including model, messages, and JSON schema
      String responseFormatType = schemaObj != null ? "json_schema" : null;
      String jsonSchemaContent = schemaObj != null ? schemaObj.toString() : null;
      // The key is built from already normalized messages, so texts that differ only in line
      // endings share an entry. The schema is in the key, so one prompt with two schemas gets two
      // entries.
      cacheKey = AICacheManager.createCacheKey(model, allMessages, responseFormatType, jsonSchemaContent);
      CompletionResponse cachedResponse = cacheManager.get(cacheKey);
      
      if (cachedResponse != null) {
        // messages.size() counts only the messages passed to this call, not the history.
        log.debug("Cache HIT - returning cached response for model: {}, messages: {}, schema: {}", 
            model, messages.size(), (schemaObj != null));
        
          // Check if cached response has valid message content
          if (cachedResponse.getMessage() != null && cachedResponse.getMessage().getContent() != null) {
            response = cachedResponse;
            responseFromCache = true;
            log.debug("Cache HIT - returning cached response for model: {}, messages: {}", model, response.getMessage());
          } else {
            log.warn("Cached response has NULL message.");
            // Don't return cached response with null message, treat as cache miss
            response = null;
            responseFromCache = false;
          }
          
      } else {
        log.debug("Cache response is null");
      }
    } else {
      log.debug("Cache is disabled");
    }
    
    // Fire the SendAIRequestEvent
    translationSession.getTranslationEventsPublisher().fireTranslationEvent(new SendAIRequestEvent(request, model, requestType));
    
    // Log AI request details to debug file if debug mode is enabled
    logAIRequest(request, model);

    if (response == null) {
      // Cache miss - make API call
      log.debug("No cached response. Send request to AI engine: {}. Messages count: {}", model, request.getMessages().size());
      // Input characters are counted only for real calls; cache hits add nothing to model stats.
      translationSession.getTranslationReport().updateModelStatsInputChars(model, TranslationUtil.getCharacterNumbers(request.getMessages().toArray(new Message[0])));

      // The response may be null; then nothing is cached, counted or appended, and the record
      // holds null.
      response = callExecutorWithRetry(model, request);
      
      // Store successful response in cache if cache is enabled and response has valid content
      if (response != null && response.getMessage() != null && response.getMessage().getContent() != null) {
        // store successful response in cache if cache is enabled
        if (translationSession.getCacheManager().isPresent() ) {
          AICacheManager cacheManager =  translationSession.getCacheManager().get();
          cacheManager.put(cacheKey, response);
          log.debug("Response cached successfully for key: {}", cacheKey);
        }
        // Output characters are counted only for fresh responses that have content.
        translationSession.getTranslationReport().updateModelStatsOutputChars(model, TranslationUtil.getCharacterNumbers(response.getMessage()));
      }
    }
    
    // Log AI response details to debug file if debug mode is enabled
    logAIResponse(response, model);
    
 // Add assistant response to conversation for next iteration
    if (response != null && response.getMessage() != null && response.getMessage().getContent() != null) {
      // The reply is normalized in place, so the returned response carries the normalized text
      // too.
      Message assistantMessage = response.getMessage();
      // Normalize line breaks in assistant message content
      normalizeMessagesNewlines(assistantMessage);
      // A reply without content is not added, so the next request has no assistant turn for this
      // exchange.
      allMessages.add(assistantMessage);
    }
    
    // Fire the ReceiveAIResponseEvent
    translationSession.getTranslationEventsPublisher().fireTranslationEvent(new ReceiveAIResponseEvent(response, responseFromCache));

    // cachedTranslation is true only when a cached entry with content was used.
    return new CompletionResponseRecord(response, responseFromCache);
  }


/**
 * Order matters: replacing lone "\r" first would turn "\r\n" into "\n\n". Null content is left as
 * is; a null element throws NullPointerException.
 */
private void normalizeMessagesNewlines(Message ...messages) {
	for(Message message: messages) {
		String content = message.getContent();
		if (content != null) {
			// First replace \r\n with \n, then any remaining \r with \n
			content = content.replace("\r\n", "\n");
			content = content.replace("\r", "\n");
			message.setContent(content);
		}
	}
}

/**
 * Retries once, and only for the stream-reset message; a second failure of any kind propagates.
 * InterruptedIOException passes through without a retry.
 */
private CompletionResponse callExecutorWithRetry(String model, CompletionRequest request) throws AIConnectorException, InterruptedIOException {
	// Cache miss or no cache - make actual API call with retry on specific error
	CompletionResponse response = null;
	try {
	  response = aiExecutor.chatCompletion(model, request);
	} catch (AIConnectorException e) {
	  if (!STREAM_RESET_ERROR_MESSAGE.equals(e.getMessage())) {
	    // Re-throw the exception if it's not the specific error we want to retry
	    throw e;
	  }
	  
	  // If it is the specific error, retry once
	  log.error("stream was reset error for model: {}. Retrying...", model);
	  response = aiExecutor.chatCompletion(model, request);
	}
	return response;
}

  
  /**
   * Enables debug logging of AI requests and responses to the specified file.
   * @param debugFile the file path where debug information should be written
   */
  public void enableDebugMode(Path debugFile) {
    // Passing null turns debug logging off again.
    this.debugFile = debugFile;
  }
  
    /**
   * Logs the AI request details to the debug file.
   * @param request the completion request being sent
   * @param model the model being used
   */
  private void logAIRequest(CompletionRequest request, String model) {
    if (debugFile == null) {
      return;
    }
    
    StringBuilder content = new StringBuilder();
    content.append("\n").append("=".repeat(80)).append("\n");
    content.append("AI REQUEST - ").append(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)).append("\n");
    content.append("=".repeat(80)).append("\n");
    content.append("Model: ").append(model).append("\n");
    content.append("Message Count: ").append(request.getMessages().size()).append("\n");
    content.append("-".repeat(80)).append("\n");
    
    for (int i = 0; i < request.getMessages().size(); i++) {
      Message message = request.getMessages().get(i);
      content.append("\nMessage #").append(i + 1).append("\n");
      content.append("Role: ").append(message.getRole()).append("\n");
      content.append("Content:\n").append(message.getContent()).append("\n");
      content.append("-".repeat(40)).append("\n");
    }
    
    writeToDebugFile(content.toString());
  }
  
  /**
   * Logs the AI response details to the debug file.
   * @param response the completion response received
   * @param model the model that was used
   */
  private void logAIResponse(CompletionResponse response, String model) {
    // Responses without a message are not written.
    if (debugFile == null || response == null || response.getMessage() == null) {
      return;
    }
    
    StringBuilder content = new StringBuilder();
    content.append("\n").append("*".repeat(80)).append("\n");
    content.append("AI RESPONSE - ").append(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)).append("\n");
    content.append("*".repeat(80)).append("\n");
    content.append("Model: ").append(model).append("\n");
    content.append("Role: ").append(response.getMessage().getRole()).append("\n");
    content.append("Content:\n").append(response.getMessage().getContent()).append("\n");
    content.append("*".repeat(80)).append("\n");
    
    writeToDebugFile(content.toString());
  }
  
  /**
   * Writes content to the debug file safely.
   * @param content the content to write
   */
  private void writeToDebugFile(String content) {
    if (debugFile == null) {
      return;
    }
    
    try {
      // Ensure parent directory exists
      if (debugFile.getParent() != null) {
        // createDirectories does nothing when the directory already exists.
        Files.createDirectories(debugFile.getParent());
      }
      
      // Append to file (create if does not exist)
      try (BufferedWriter writer = Files.newBufferedWriter(debugFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
        writer.write(content);
        writer.flush();
      }
    } catch (IOException e) {
      log.error("Failed to write to debug file: {}", debugFile, e);
    }
  }

  // Method to empty out the messages for the next iteration.
  public void clearAllMessages() {
    // Call between unrelated conversations; otherwise earlier turns are resent and become part of
    // the cache key.
    allMessages.clear();
  }
}
