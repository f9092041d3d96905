/*
 * Lists the chat models the connector can call. Each one pairs a lookup code with the model name
 * sent to the API, an optional reasoning effort and a numeric id. getModelByCode turns a
 * configured string into a constant, and getModelById does the same for an id. Both return null
 * when nothing matches.
 */
package com.valtevik.translator.openaiconnector;

import java.util.Arrays;
import java.util.Locale;

public enum AIModel {

  OPENAI_GPT_4_1_NANO("gpt-4.1-nano", "gpt-4.1-nano", null, 1),
  OPENAI_GPT_4O_MINI("gpt-4o-mini", "gpt-4o-mini", null, 2),
  OPENAI_GPT_4_1_MINI("gpt-4.1-mini", "gpt-4.1-mini", null, 3),
  OPENAI_GPT_4_1_2025_04_14("gpt-4.1-2025-04-14", "gpt-4.1-2025-04-14", null, 5),
  OPENAI_GPT_4_1("gpt-4.1", "gpt-4.1", null, 6),
  OPENAI_GPT_5_MINIMAL_REASONING("gpt-5-minimal-reasoning","gpt-5", "minimal", 7),
  OPENAI_GPT_5_LOW_REASONING("gpt-5-low-reasoning", "gpt-5", "low", 8),
  OPENAI_GPT_5_MEDIUM_REASONING("gpt-5-medium-reasoning", "gpt-5", "medium", 9),
  OPENAI_GPT_5__MINI_MINIMAL_REASONING("gpt-5-mini-minimal-reasoning", "gpt-5-mini", "minimal", 10),
  OPENAI_GPT_5__MINI_LOW_REASONING("gpt-5-mini-low-reasoning", "gpt-5-mini", "low", 11),
  OPENAI_GPT_5__MINI_MEDIUM_REASONING("gpt-5-mini-medium-reasoning", "gpt-5-mini", "medium", 12),
  OPENAI_GPT_5__NANO_MINIMAL_REASONING("gpt-5-nano-minimal-reasoning", "gpt-5-nano", "minimal", 13),
  OPENAI_GPT_5__NANO_LOW_REASONING("gpt-5-nano-low-reasoning", "gpt-5-nano", "low", 14),
  OPENAI_GPT_5__NANO_MEDIUM_REASONING("gpt-5-nano-medium-reasoning", "gpt-5-nano", "medium", 15),
  OPENAI_GPT_5_1_NONE_REASONING("gpt-5.1-none-reasoning", "gpt-5.1", "none", 16),
  OPENAI_GPT_5_1_LOW_REASONING("gpt-5.1-low-reasoning", "gpt-5.1", "low", 17),
  OPENAI_GPT_5_1_MEDIUM_REASONING("gpt-5.1-medium-reasoning", "gpt-5.1", "medium", 18);
  
  /**
   * Ids run from 1 to 18 with 4 unused, so getModelById(4) returns null.
   */
  private final int modelId;

  private final String modelName;
  
  /**
   * Null for models that take no reasoning effort. Several constants share one model name and
   * differ only here, for example gpt-5 with minimal, low or medium.
   */
  private final String reasoningEffort;
  
  private final String code;

  AIModel(String code, String modelName, String reasoningEffort, int modelId) {
    this.modelName = modelName;
    this.modelId = modelId;
    this.reasoningEffort = reasoningEffort;
    this.code = code;
  }

  public boolean isReasoningModel() {
    return reasoningEffort != null;
  }

  public String getModelName() {
    return modelName;
  }

  public int getModelId() {
    return modelId;
  }

  public String getReasoningEffort() {
    return reasoningEffort;
  }
  
  public String getCode() {
    return code;
  }
  
  @Override
  public String toString() {
    return modelName;
  }

  /**
   * Scans values() in declaration order and returns the first constant whose id matches.
   */
  public static AIModel getModelById(int modelId) {
    return Arrays.asList(AIModel.values()).stream()
        .filter(openAIProviderModel -> openAIProviderModel.getModelId() == modelId)
        .findFirst().orElse(null);
}
  
  /**
   * The code must not be null, since trim() would throw. Matching ignores case after trimming, so
   * " GPT-5-LOW-REASONING " finds OPENAI_GPT_5_LOW_REASONING.
   */
  public static AIModel getModelByCode(String code) {
	String modelCodeLower = code.trim().toLowerCase(Locale.ENGLISH);
	// Plain "gpt-4.1" resolves to the dated snapshot model
	if ("gpt-4.1".equals(modelCodeLower)) {
		return OPENAI_GPT_4_1_2025_04_14;
	}
	
    return Arrays.asList(AIModel.values()).stream()
        .filter(openAIProviderModel -> openAIProviderModel.getCode().toLowerCase(Locale.ENGLISH).equals(modelCodeLower))
        .findFirst().orElse(null);
}
}
