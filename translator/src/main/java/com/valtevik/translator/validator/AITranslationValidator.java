package com.valtevik.translator.validator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.aitranslator.AIConnectorWithCache;
import com.valtevik.translator.aitranslator.CompletionResponseRecord;
import com.valtevik.translator.api.aiconnector.AIConnectorException;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.Message;
import com.valtevik.translator.jobs.events.TranslationRequestType;
import com.valtevik.translator.jobs.execution.TranslationSession;
import com.valtevik.translator.util.PromptConfigurationReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Translation validator that uses AI language models to evaluate the quality
 * and preservation of XML structure in translations.
 */
@Slf4j
public class AITranslationValidator {

	/**
	 * The connector used for model inference.
	 */
	private AIConnectorWithCache connectorWithCache;
	private String model;

	/**
	 * Constructs an AITranslationValidator with the given AI connector.
	 *
	 * @param model
	 *            The model used for introspection/evaluation.
	 *
	 * @param translationSession
	 *            The current translation session.
	 * @param aiConnector
	 *            The connector responsible for communicating with the model.
	 */
	public AITranslationValidator(String model, TranslationSession translationSession, AIExecutor aiConnector) {
		// Each validator wraps the given executor in its own caching connector for this session.
		this.connectorWithCache = new AIConnectorWithCache(translationSession, aiConnector);
		this.model = model;
	}

	/**
	 * Evaluates the quality and XML structure preservation of a translation using
	 * an introspection prompt.
	 *
	 * @param toTranslate
	 *            The original XML content.
	 * @param translation
	 *            The translated XML content.
	 * @param sourceLanguage
	 *            The source language.
	 * @param targetLanguage
	 *            The target language.
	 * 
	 * @return An {@link AITranslationEvaluation} object containing the evaluation
	 *         result.
	 * 
	 * @throws IOException
	 * @throws AIConnectorException 
	 */
	public AITranslationEvaluation evaluate(final String toTranslate, final String translation, String sourceLanguage, String targetLanguage)
			throws IOException, AIConnectorException {

		ObjectMapper objectMapper = new ObjectMapper();

		// The schema is parsed on every call and sent with the request to shape the model's JSON
		// reply. A malformed schema fails here with an IOException.
		final JsonNode schemaObj = objectMapper.readTree(PromptConfigurationReader.getInstance().getIntrospectionSchema());

		List<Message> messages = new ArrayList<Message>();

		messages.add(new Message("system",
				PromptConfigurationReader.getInstance().getIntrospectionPrompt(sourceLanguage, targetLanguage)));
		// Source and translation go as two separate user messages, source first. Swapping them
		// swaps the roles the model sees.
		messages.add(new Message("user", toTranslate));
		messages.add(new Message("user", translation));

		log.debug("Validating translation with model: {}", model);
		
		// Goes through the caching connector and is tagged as an introspection request.
		CompletionResponseRecord response = connectorWithCache.chatCompletion(messages, model, schemaObj,
				TranslationRequestType.INTROSPECTION);

		final String json = response.completionResponse().getMessage().getContent();
		// Jackson rejects unknown keys by default and throws on malformed text. Absent keys leave
		// their parts null, which later makes isTranslationValid throw.
		return objectMapper.readValue(json, AITranslationEvaluation.class);
	}
}
