package com.valtevik.translator.plugin.ai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.plugin.ui.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Utility class for initializing AI Translator configurations.
 * 
 * <p>This class is responsible for:
 * <ul>
 *   <li>Initializing default translation configurations on first run</li>
 *   <li>Providing a single source of truth for default models</li>
 * </ul>
 * The defaults are saved to the options storage when no configurations exist yet
 * and they were never initialized before.</p>
 */
@Slf4j
public final class DefaultAITranslationConfigurationProvider {
  
  /** ObjectMapper for JSON serialization/deserialization */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  
  private DefaultAITranslationConfigurationProvider() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
  
  /**
   * Initialize default translation configurations with predefined models if none exist.
   * 
   * <p>It checks if configurations exist in the options storage, and if not (and the
   * defaults were never initialized before), saves the default configurations and marks
   * them as initialized.</p>
   * 
   * <p>The defaults are intended as examples to help users get started quickly with first-time setup.
   * Once initialized, users can modify them through the panel UI.</p>
   */
  public static void initializeDefaultConfigurationsIfNeeded() {
    try {
      WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
      
      // Read with a null default so that a missing flag means the defaults were never written.
      String initializedFlag = optionsStorage.getOption(
          "oxygen.ai.translator.configurations.initialized", null);
      
      // An absent list reads as an empty string, which counts as empty below.
      String configurationsJson = optionsStorage.getOption(
          "oxygen.ai.translator.ai.configurations", "");
      
      // Both must hold: the list is empty (blank or exactly "[]") and the flag is missing. A user
      // who deleted every configuration after the first run keeps the empty list.
      boolean shouldInitialize = (configurationsJson == null || configurationsJson.trim().isEmpty() || 
                                  "[]".equals(configurationsJson)) && initializedFlag == null;
      
      if (shouldInitialize) {
        log.debug("First time initialization - saving default configurations");
        List<TranslationConfiguration> defaultConfigs = getDefaultConfigurations();
        // Serialization happens before either write, so a failure leaves storage untouched and the
        // next call tries again.
        String defaultConfigsJson = OBJECT_MAPPER.writeValueAsString(defaultConfigs);
        optionsStorage.setOption("oxygen.ai.translator.ai.configurations", defaultConfigsJson);
        // The flag is written after the list, so the list is in place whenever the flag is.
        optionsStorage.setOption("oxygen.ai.translator.configurations.initialized", Boolean.TRUE.toString());
      }
    } catch (JsonProcessingException e) {
      // Only serialization failures are caught; runtime errors reach the caller.
      log.error("Failed to initialize default configurations", e);
    }
  }
  
  /**
   * Get the list of default translation configurations with predefined models.
   * 
   * <p>The defaults are intended as examples to help users get started quickly. Users can modify
   * them later through the configuration panel UI.</p>
   * 
   * @return the list of default translation configurations (never null, contains 5 configurations)
   */
  public static List<TranslationConfiguration> getDefaultConfigurations() {
    // Each call builds a new mutable list of five entries in this order. The Claude entry turns
    // quality checks off and sets no check or retry models. The Gemini entry retries with Flash,
    // then Pro.
    List<TranslationConfiguration> configurations = new ArrayList<>();
    
    // Configurația 1: GPT 4.1-mini
    configurations.add(TranslationConfiguration.builder()
        .configurationName(TextUtil.formatText("Translate_With_Model", AIConstants.DISPLAY_GPT_4_1_MINI))
        .translationModel(AIConstants.MODEL_GPT_4_1_MINI)
        .checkQualityModel(AIConstants.MODEL_GPT_4_1)
        .retryModels(List.of(AIConstants.MODEL_GPT_4_1))
        .build());
    
    // Configurația 2: GPT 4.1
    configurations.add(TranslationConfiguration.builder()
        .configurationName(TextUtil.formatText("Translate_With_Model", AIConstants.DISPLAY_GPT_4_1))
        .translationModel(AIConstants.MODEL_GPT_4_1)
        .checkQualityModel(AIConstants.MODEL_GPT_4_1)
        .retryModels(List.of(AIConstants.MODEL_GPT_4_1))
        .build());
    
    // Configurația 3: GPT 5.1
    configurations.add(TranslationConfiguration.builder()
        .configurationName(TextUtil.formatText("Translate_With_Model", AIConstants.DISPLAY_GPT_5_1))
        .translationModel(AIConstants.MODEL_GPT_5_1)
        .checkQualityModel(AIConstants.MODEL_GPT_5_1)
        .retryModels(List.of(AIConstants.MODEL_GPT_5_1))
        .build());
    
    // Configurația 4: Claude 4.5 Sonnet (fără quality checks)
    configurations.add(TranslationConfiguration.builder()
        .configurationName(TextUtil.formatText("Translate_With_Model", AIConstants.DISPLAY_CLAUDE_4_5_SONNET))
        .translationModel(AIConstants.MODEL_CLAUDE_4_5_SONNET)
        .qualityChecksEnabled(false)
        .build());
    
    // Configurația 5: Gemini 2.5 Flash (cu quality checks)
    configurations.add(TranslationConfiguration.builder()
        .configurationName(TextUtil.formatText("Translate_With_Model", AIConstants.DISPLAY_GEMINI_2_5_FLASH))
        .translationModel(AIConstants.MODEL_GEMINI_2_5_FLASH)
        .checkQualityModel(AIConstants.MODEL_GEMINI_2_5_FLASH)
        .retryModels(List.of(AIConstants.MODEL_GEMINI_2_5_FLASH, AIConstants.MODEL_GEMINI_2_5_PRO))
        .build());
    
    return configurations;
  }
  
}
