package com.valtevik.translator.plugin.ai;

/**
 * Constants for AI model identifiers, display names, and configuration values.
 * 
 * <p>This class centralizes all AI-related constants to ensure consistency
 * across the codebase and make it easy to add new models or update existing ones.</p>
 */
public final class AIConstants {
  
  // Model identifiers 
  public static final String MODEL_GPT_4_1_MINI = "gpt-4.1-mini";
  /**
   * These IDs are the exact strings stored in default configurations and compared against Positron
   * model IDs, so they must keep the service's spelling.
   */
  public static final String MODEL_GPT_4_1 = "gpt-4.1";
  public static final String MODEL_GPT_5_1 = "gpt-5.1";
  /**
   * The Positron Service default joins this ID with the "aips" prefix, giving
   * "aips::gpt-4.1-2025-04-14".
   */
  public static final String MODEL_GPT_4_1_2025_04_14 = "gpt-4.1-2025-04-14";
  public static final String MODEL_CLAUDE_4_5_SONNET = "claude-sonnet-4-5";
  public static final String MODEL_GEMINI_2_5_FLASH = "gemini-2.5-flash";
  /**
   * Has no display name; it is the second retry model of the Gemini default configuration.
   */
  public static final String MODEL_GEMINI_2_5_PRO = "gemini-2.5-pro";
  
  // Display names (user-friendly names shown in UI)
  public static final String DISPLAY_GPT_4_1_MINI = "GPT 4.1-mini";
  public static final String DISPLAY_GPT_4_1 = "GPT 4.1";
  public static final String DISPLAY_GPT_5_1 = "GPT 5.1";
  public static final String DISPLAY_CLAUDE_4_5_SONNET = "Claude 4.5 Sonnet";
  public static final String DISPLAY_GEMINI_2_5_FLASH = "Gemini 2.5 Flash";
  
  // Special values
  public static final String MODEL_NONE = "none";
  public static final String DISPLAY_NONE = "None";
  public static final String MODEL_DEFAULT_GROUP = "<Default>";
  
  /** Prefix for AI Positron Service models */
  public static final String AI_POSITRON_SERVICE_MODEL_PREFIX = "aips";
  
  /** Prefix for AI Positron Service configuration name */
  public static final String AI_POSITRON_SERVICE_CONFIG_NAME_PREFIX = "AI Positron Service / ";
  
  /** Separator used to combine configuration ID and model ID in namespaced identifiers */
  public static final String MODEL_SEPARATOR = "::";
  
  /**
   * Throwing here also blocks instantiation through reflection.
   */
  private AIConstants() {
    throw new AssertionError("AIConstants is a utility class and should not be instantiated");
  }
}
