/*
 * Asks an AI model to grade a batch translation and parses the reply into an
 * AIBatchValidatorResult. evaluate first tries structured output by passing the parsed batch
 * correction schema to the connector. If that reply cannot be mapped, it turns off structured
 * output on the shared TranslationSession and falls back to evaluateWithJsonOutput, which pastes
 * the schema into the system prompt and strips markdown fences before parsing. Both paths send
 * their requests through the one AIConnectorWithCache built in the constructor from the session
 * and executor.
 */
package com.valtevik.translator.aitranslator.batch.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.aitranslator.AIConnectorWithCache;
import com.valtevik.translator.aitranslator.CompletionResponseRecord;
import com.valtevik.translator.api.aiconnector.AIConnectorException;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.AIValidatorException;
import com.valtevik.translator.api.aiconnector.Message;
import com.valtevik.translator.jobs.events.TranslationRequestType;
import com.valtevik.translator.jobs.execution.TranslationSession;
import com.valtevik.translator.util.PromptConfigurationReader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AIBatchValidator {

  /**
   * Placed between the introspection prompt and the raw schema text in the fallback system prompt,
   * so the instruction sentence directly precedes the schema.
   */
  private static final String JSON_OBJECT_INSTRUCTIONS =
      "\n\nRespond with only one JSON object. The JSON must follow this JSON Schema:\n";
  private AIConnectorWithCache connectorWithCache;
  private String model;
  private TranslationSession translationSession;


  public AIBatchValidator(String model,
      TranslationSession translationSession, AIExecutor aiConnector) {
    connectorWithCache = new AIConnectorWithCache(translationSession, aiConnector);
    this.model = model;
    this.translationSession = translationSession;
  }

  /**
   * Works like the three-argument constructor, except that a non-null debugFile switches the
   * connector into debug mode; a null debugFile gives the same object as the shorter constructor.
   */
  public AIBatchValidator(String model,
      TranslationSession translationSession, AIExecutor aiConnector,
      Path debugFile) {
    connectorWithCache = new AIConnectorWithCache(translationSession, aiConnector);
    if (debugFile != null) {
      connectorWithCache.enableDebugMode(debugFile);
    }
    this.model = model;
    this.translationSession = translationSession;
  }

  /**
   * Returns the parsed report. An empty model reply on either path raises AIValidatorException,
   * and a schema that cannot be read raises AIConnectorException.
   */
  public AIBatchValidatorResult evaluate(String translationResult, String sourceLanguage,
      String targetLanguage)
      throws AIConnectorException, InterruptedIOException, AIValidatorException {
    AIBatchValidatorResult report = null;

    // The session flag is shared state: once it is set to false below, every later evaluate on the
    // same session goes straight to the fallback.
    if(translationSession.isStructuredOutputAvailable()) {

      JsonNode schemaObj = null;
      ObjectMapper objectMapper;
      try {
        objectMapper = new ObjectMapper();

        // The schema is parsed before any model call, so a malformed schema fails without a
        // request being sent.
        schemaObj = objectMapper.readTree(
            PromptConfigurationReader.getInstance().getBatchCorrectionSchema());
      } catch (IOException e) {
        throw new AIConnectorException("Error reading batch correction schema", e);
      }

      List<Message> messages = new ArrayList<>();

      String batchIntrospectionPrompt = PromptConfigurationReader.getInstance().getBatchIntrospectionPrompt(sourceLanguage, targetLanguage);

      messages.add(new Message("system", batchIntrospectionPrompt));
      log.debug("Validation prompt: \n\n{}\n----------------------", batchIntrospectionPrompt);

      messages.add(new Message("user", translationResult));
      log.debug("Translation to validate: \n\n{}\n----------------------", translationResult);

      log.debug("Validating translation with model: {}", model);
      // Here the schema node itself is handed to the connector; the fallback path only describes
      // the schema in the prompt text.
      CompletionResponseRecord r = connectorWithCache.chatCompletion(
          messages, model, schemaObj, TranslationRequestType.INTROSPECTION);

      String json = r.completionResponse().getMessage().getContent();
      if (json == null || json.isEmpty()) {
        throw new AIValidatorException(
            String.format("No validation result received from the AI model: %s", model));
      }

      try {
        report = objectMapper.readValue(json, AIBatchValidatorResult.class);
        log.debug("Validation result: {}", report);
      } catch (JsonProcessingException e) {
        // Only a mapping failure lands here. report stays null, which sends control into the
        // fallback below, and the flag is turned off so later batches skip the structured attempt.
        log.warn("Structured output is not available. Trying to use JSON output instead.");
        translationSession.setStructuredOutputAvailable(false);
      }
    }

    // report is null both when structured output was already off and when the structured reply
    // failed to parse.
    if(report == null) {
      // Fall back to asking for plain JSON described in the prompt
      report = evaluateWithJsonOutput(translationResult, sourceLanguage, targetLanguage);
    }

    return report;
  }

  private AIBatchValidatorResult evaluateWithJsonOutput(String translationResult, String sourceLanguage, String targetLanguage) throws AIConnectorException, InterruptedIOException, AIValidatorException {
    AIBatchValidatorResult report = null;
    String schema = PromptConfigurationReader.getInstance().getBatchCorrectionSchema();

    ObjectMapper objectMapper;
    try {
      objectMapper = new ObjectMapper();
      // The parsed tree is discarded; this call only makes sure the schema is valid JSON before it
      // is sent in the prompt.
      objectMapper.readTree(
          PromptConfigurationReader.getInstance().getBatchCorrectionSchema());
    } catch (IOException e) {
      throw new AIConnectorException("Error reading batch correction schema", e);
    }

    connectorWithCache.clearAllMessages();
    List<Message> messages = new ArrayList<>();

    String batchIntrospectionPrompt = PromptConfigurationReader.getInstance().getBatchIntrospectionPrompt(sourceLanguage, targetLanguage);
    // The system prompt becomes the introspection prompt, two newlines, the instruction sentence
    // and then the schema text verbatim.
    String responseFormat = JSON_OBJECT_INSTRUCTIONS + schema;
    messages.add(new Message("system", batchIntrospectionPrompt+responseFormat));
    log.debug("Validation prompt: \n\n{}\n----------------------", batchIntrospectionPrompt);

    messages.add(new Message("user", translationResult));
    log.debug("Translation to validate: \n\n{}\n----------------------", translationResult);

    log.debug("Validating translation with model: {}", model);
    // No schema argument is passed here, so the JSON format is requested only through the prompt
    // text.
    CompletionResponseRecord r = connectorWithCache.chatCompletion(messages, model,
        TranslationRequestType.INTROSPECTION);

      String json = r.completionResponse().getMessage().getContent();
      if (json == null || json.isEmpty()) {
        throw new AIValidatorException(
            String.format("No validation result received from the AI model: %s", model));
      }

      try {
        // The logged and reported string is the cleaned one, so a parse error below shows the text
        // after fence removal.
        json = cleanJsonResponse(json);
        log.info("Cleaned JSON response: {}", json);
        report = objectMapper.readValue(cleanJsonResponse(json), AIBatchValidatorResult.class);
        log.info("Validation result: {}", report);
      } catch (JsonProcessingException e) {
        // A parse failure here is final: there is no further fallback, and it is rethrown as
        // AIValidatorException.
        log.error("Error parsing validation result: {}", json, e);
        throw new AIValidatorException(String.format("Error parsing validation result: %s", json), e);
      }

    return report;
  }

  /**
   * Strips markdown fences. For "```json\n{...}\n```", the first replace drops the opening fence
   * and its whitespace, the second drops the closing fence, and trim leaves "{...}".
   */
  private String cleanJsonResponse(String llmResponse) {
    // Remove markdown code blocks
    return llmResponse.replaceAll("```json\\s*", "")
        .replaceAll("```\\s*", "")
        .trim();
  }
}
