/*
 * Reads a properties file once, in the constructor, and resolves its translation, introspection
 * and retry engine entries to models. It then serves their codes through the job settings
 * interface. Each missing key falls back to the dated gpt-4.1 snapshot, and any name that resolves
 * to no model stops construction with IllegalArgumentException. The remaining settings are fixed
 * values and are not read from the file.
 */
package com.valtevik.translator.openaiconnector;

import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AITranslatorPropConfiguration implements ITranslationJobSettings{

	private AIModel translationModel;
	private AIModel introspectionModel;
	private List<AIModel> retryTranslationModels;
	

	public AITranslatorPropConfiguration(File confProperties) throws IOException {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(confProperties.toPath())) {
			props.load(in);
		}

		log.debug("Loading translation configuration from file: {}", confProperties.getAbsolutePath());

		String trModel = props.getProperty("translation-engine", AIModel.OPENAI_GPT_4_1_2025_04_14.getModelName());
		this.translationModel = AIModel.getModelByCode(trModel);
		
		String introspectionModelStr = props.getProperty("introspection-engine", AIModel.OPENAI_GPT_4_1_2025_04_14.getModelName());
		this.introspectionModel = AIModel.getModelByCode(introspectionModelStr);
		// Both lookups finish before this check, so when both fail the message names only the
		// translation value.
		if (translationModel == null || introspectionModel == null) {
		  throw new IllegalArgumentException("Model " + (translationModel == null ? trModel : introspectionModelStr) + " not found");
		}

		
		String retryTranslationModelsStr = props.getProperty("retry-translation-engines", AIModel.OPENAI_GPT_4_1_2025_04_14.getModelName());

		this.retryTranslationModels = new ArrayList<>();
		// Entries are separated by commas and getModelByCode trims each one, so
		// "gpt-5-low-reasoning, gpt-4.1-mini" works. An empty value, or an empty entry between two
		// commas, matches nothing and throws.
		for(String modelStr: retryTranslationModelsStr.split(",")) {
		  AIModel retryModel = AIModel.getModelByCode(modelStr);
		  
		  if(retryModel == null) {
		    log.warn("Model '" + modelStr + "' not found");
		    throw new IllegalArgumentException("Model " + modelStr +" not found"); 
		  }
		  this.retryTranslationModels.add(retryModel);
		}
	}
	
	@Override
	public String getIntrospectionEngine() {
		return introspectionModel.getCode();
	}

	@Override
	public String getTranslationEngine() {
		return translationModel.getCode();
	}

	@Override
	public boolean isIntrospectionEnabled() {
		return true;
	}

	@Override
	public boolean performIntrospectionForAllUnits() {
		return false;
	}

	@Override
	public List<String> getRetryTranslationEngines() {
		// Codes come out in file order, and duplicates are kept.
		return retryTranslationModels.stream().map(AIModel::getCode).collect(Collectors.toList());
	}

	@Override
	public String getConfigurationID() {
		return OpenAIExecutor.OPENAI_CONNECTOR_NAME;
	}
	
	@Override
	public String toString() {
		return "AITranslatorPropConfiguration [translationModel=" + translationModel + ", introspectionModel="
				+ introspectionModel + ", retryTranslationModels=" + retryTranslationModels + "]";
	}

	@Override
	public Integer getContextWindowForModel(String modelId) {
		return 64000;
	}
	
	/**
	 * Answers false for any id; the argument is not read.
	 */
	@Override
	public boolean isReasoningModel(String modelId) {
	  return false;
	}

	/**
	 * Derived from the fixed 64000-token window with integer division: 64000 / 3 = 21333.
	 */
	@Override
	public Integer getMaxOutputTokensForModel(String modelId) {
		return getContextWindowForModel(modelId) / 3;
	}

}
