package com.valtevik.translator.util;

import com.valtevik.translator.api.AITranslatorMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the prompts and JSON schemas sent to the AI models. They ship as resources in the
 * "/prompts/" folder, with "${name}" placeholders filled in by the getters.
 */
public final class PromptConfigurationReader {

  /**
   * The single instance.
   */
  private static final PromptConfigurationReader INSTANCE = new PromptConfigurationReader();

  /**
   * Heading of the user instructions, appended to the translation prompts when there are any.
   */
  private static final String USER_INSTRUCTIONS_HEADING = "\n\nAlso follow these instructions from the user:\n";

  private final String batchSystemPrompt = readPrompt("batch-system-prompt.txt");
  private final String polySystemPrompt = readPrompt("poly-system-prompt.txt");
  private final String batchCorrectionPrompt = readPrompt("batch-correction-prompt.txt");
  private final String batchCorrectionSchema = readPrompt("batch-correction-schema.json");
  private final String batchIntrospectionPrompt = readPrompt("batch-introspection-prompt.txt");
  private final String introspectionPrompt = readPrompt("introspection-prompt.txt");
  private final String introspectionSchema = readPrompt("introspection-schema.json");

  private PromptConfigurationReader() {
    // Singleton
  }

  /**
   * @return The single instance.
   */
  public static PromptConfigurationReader getInstance() {
    return INSTANCE;
  }

  /**
   * @return The system prompt for translating a chunk of trans-units.
   */
  public String getBatchSystemPrompt(AITranslatorMetadata metadata, String sourceLanguage, String targetLanguage) {
    return withUserInstructions(withLanguages(batchSystemPrompt, sourceLanguage, targetLanguage), metadata);
  }

  /**
   * @return The system prompt for translating one &lt;to-translate&gt; element.
   */
  public String getPolySystemPrompt(AITranslatorMetadata metadata, String sourceLanguage, String targetLanguage) {
    return withUserInstructions(withLanguages(polySystemPrompt, sourceLanguage, targetLanguage), metadata);
  }

  /**
   * @param issues The issues found by the quality check.
   * @return The user message asking to correct a chunk translation.
   */
  public String getBatchCorrectionPrompt(String issues) {
    return batchCorrectionPrompt.replace("${issues}", issues);
  }

  /**
   * @return The JSON schema of the reply to the batch quality check.
   */
  public String getBatchCorrectionSchema() {
    return batchCorrectionSchema;
  }

  /**
   * @return The system prompt of the batch quality check.
   */
  public String getBatchIntrospectionPrompt(String sourceLanguage, String targetLanguage) {
    return withLanguages(batchIntrospectionPrompt, sourceLanguage, targetLanguage);
  }

  /**
   * @return The system prompt of the quality check of one translation.
   */
  public String getIntrospectionPrompt(String sourceLanguage, String targetLanguage) {
    return withLanguages(introspectionPrompt, sourceLanguage, targetLanguage);
  }

  /**
   * @return The JSON schema of the reply to the quality check of one translation.
   */
  public String getIntrospectionSchema() {
    return introspectionSchema;
  }

  private static String withLanguages(String prompt, String sourceLanguage, String targetLanguage) {
    return prompt.replace("${sourceLanguage}", sourceLanguage).replace("${targetLanguage}", targetLanguage);
  }

  /**
   * Fills the user instructions placeholder, with nothing when the metadata holds no instructions.
   */
  private static String withUserInstructions(String prompt, AITranslatorMetadata metadata) {
    String instructions = metadata != null ? metadata.getUserInstructions() : null;
    return prompt.replace("${userInstructions}",
        TranslationUtil.isBlank(instructions) ? "" : USER_INSTRUCTIONS_HEADING + instructions.trim());
  }

  private static String readPrompt(String name) {
    try (InputStream is = PromptConfigurationReader.class.getResourceAsStream("/prompts/" + name)) {
      return new String(is.readAllBytes(), StandardCharsets.UTF_8).strip();
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read prompt " + name, e);
    }
  }
}
