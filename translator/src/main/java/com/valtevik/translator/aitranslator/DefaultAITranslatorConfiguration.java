package com.valtevik.translator.aitranslator;

import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;
import com.valtevik.translator.openaiconnector.AIModel;

import java.util.Arrays;
import java.util.List;

import lombok.Setter;

/**
 * Lombok writes setters for every field. For the boolean fields named isReasoningModel and
 * isIntrospectionEnabled they are setReasoningModel and setIntrospectionEnabled.
 */
@Setter
public class DefaultAITranslatorConfiguration implements ITranslationJobSettings {

  /**
   * The AI model to use for translation.
   */
  private String translationEngine;

  /**
   * The AI model to use for introspection.
   */
  private String introspectionEngine;
  
  /**
   * The AI models to use for translation retry on failure. Each entry represents the model to be used on the corresponding retry attempt.
   */
  private List<String> retryTranslationEngines;

  /**
   * A boolean indicating whether introspection context should be used for all Translation Units.
   * If true, introspection context will be inserted for all TUs. 
   * If false, introspection context will be inserted only if the splitting mechanism is triggered.
   */
  private boolean performIntrospectionForAllUnits;

  /**
   * A boolean indicating whether the AI model is reasoning model.
   */
  private boolean isReasoningModel = false;

  /**
   * The maximum context window size for the AI model.
   * This value represents the maximum number of tokens that can be processed in a single request to the model.
   */
  private int contextWindow = 1_000_000;

  /**
   * A boolean indicating whether introspection is enabled.
   */
  private boolean isIntrospectionEnabled = true;
  
  /**
   * ID of the configuration used to init this settings
   */
  private String configID = "OpenAI";

  /**
   * Uses "OpenAI" as the configuration ID, the same as the field default.
   */
  public DefaultAITranslatorConfiguration(String translationEngine, boolean isIntrospectionEnabled, String introspectionEngine, List<String> retryTranslationEngines) {
    this("OpenAI", translationEngine, isIntrospectionEnabled, introspectionEngine, retryTranslationEngines);
  }

  /**
   * performIntrospectionForAllUnits stays false, contextWindow stays 1_000_000 and
   * isReasoningModel stays false.
   */
  public DefaultAITranslatorConfiguration(String configID, String translationEngine, boolean isIntrospectionEnabled,
          String introspectionEngine, List<String> retryTranslationEngines) {
 this.configID = configID;
 this.translationEngine = translationEngine;
 this.introspectionEngine = introspectionEngine;
 this.retryTranslationEngines = retryTranslationEngines;
 this.isIntrospectionEnabled = isIntrospectionEnabled;
}

  /**
   * The translation, introspection and all three retry attempts use the same model. Arrays.asList
   * returns a fixed-size list, so add or remove on it throws UnsupportedOperationException.
   */
  public DefaultAITranslatorConfiguration() { 
    translationEngine = AIModel.OPENAI_GPT_4_1_2025_04_14.getModelName();
    introspectionEngine = AIModel.OPENAI_GPT_4_1_2025_04_14.getModelName();
    retryTranslationEngines = Arrays.asList(
        AIModel.OPENAI_GPT_4_1_2025_04_14.getModelName(),
        AIModel.OPENAI_GPT_4_1_2025_04_14.getModelName(),
        AIModel.OPENAI_GPT_4_1_2025_04_14.getModelName()
        );
  }

	@Override
	public String getTranslationEngine() {
		return translationEngine;
	}

	@Override
	public String getIntrospectionEngine() {
		return introspectionEngine;
	}

	@Override
	public List<String> getRetryTranslationEngines() {
		return retryTranslationEngines;
	}

	@Override
	public boolean isIntrospectionEnabled() {
		return isIntrospectionEnabled;
	}

	@Override
	public boolean performIntrospectionForAllUnits() {
		return performIntrospectionForAllUnits;
	}
	
	@Override
  public String getConfigurationID() {
    return configID;
  }

	public void setPerformIntrospectionForAllUnits(boolean performIntrospectionForAllUnits) {
		this.performIntrospectionForAllUnits = performIntrospectionForAllUnits;
	}

  /**
   * The model name is ignored; every model gets the same window.
   */
  @Override
  public Integer getContextWindowForModel(String modelName) {
      return contextWindow;
  }

	/**
	 * The model name is ignored; one flag applies to every model.
	 */
	@Override
	public boolean isReasoningModel(String modelName) {
		return isReasoningModel;
	}

  @Override
  public Integer getMaxOutputTokensForModel(String modelName) {
      // Integer division on the unboxed window: the default 1_000_000 / 30 gives 33_333 tokens.
      return (getContextWindowForModel(modelName))/30;
  }
}
