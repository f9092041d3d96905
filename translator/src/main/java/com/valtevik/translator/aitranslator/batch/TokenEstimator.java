package com.valtevik.translator.aitranslator.batch;

import com.valtevik.translator.api.AITranslatorMetadata;
import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;
import com.valtevik.translator.util.PromptConfigurationReader;
import com.valtevik.translator.util.XMLEncodingDetector;
import com.valtevik.translator.util.XmlEncodingInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Utility class for estimating token usage during translation batch processing.
 * 
 * <p>The algorithm accounts for character-to-token ratios and expansion factors, which vary significantly between languages.</p>
 * 
 * @see TokenLanguageExpansionCalculator
 */
@Slf4j
public class TokenEstimator {

	/**
	 * Throwing here also blocks instantiation through reflection; every member is static.
	 */
	private TokenEstimator() {
		throw new UnsupportedOperationException("Utility class cannot be instantiated");
	}

	/**
	 * Default context window token limit for AI models, used when no limit is configured for a model.
	 */
	public static final int MAX_AI_MODEL_CONTEXT_WINDOW_TOKENS = 1047576;

	/**
	 * Default output token limit for AI models, used when no limit is configured for a model.
	 */
	public static final int MAX_AI_MODEL_OUTPUT_TOKENS = 32768;
	
	/**
	 * Safety margin to prevent underestimation (20% buffer)
	 */
	private static final double SAFETY_MARGIN = 1.2;

	/**
	 * Maximum ratio between the estimated total tokens for translating a text and the estimated total tokens required to produce the output.
	 */
	public static final double MAX_TOKENS_MULTIPLIER = 1.5;

	/**
	 * Estimates the worst-case token count for the complete translation conversation.
	 * 
	 * <p>This method simulates the error recovery scenario where translation verification
	 * fails and a correction instruction must be sent. A typical 4-message conversation
	 * includes 2 API requests (request tokens) and 2 API responses (response tokens):</p>
	 * 
	 * <pre>
	 * API Request 1:
	 *   - System: 1024 tokens (system prompt with translation instructions)
	 *   - User:   10240 tokens (TM + translation task)
	 *   - Response: 10240 tokens (response tokens)
	 * 
	 * API Request 2 (if the response of API request 1 does not pass the verification):
	 *   - User: 10240 tokens (correction instruction)
	 *   - Response: 10240 tokens (response tokens) </pre>
	 * 
	 *
	 * @param systemPromptCharCount  Character count of the system prompt
	 * @param textToTranslateCharCount Character count of the user message (translation request)
	 * @param sourceLang ISO 639-1 code for source language (e.g., "en")
	 * @param targetLang ISO 639-1 code for target language (e.g., "de")
	 * @return Total estimated token count for input and output tokens.
	 */
	public static int estimateWorstCaseContextWindowTokens(int systemPromptCharCount,
														  int textToTranslateCharCount,
														  String sourceLang, String targetLang) {
		// Arguments are checked before any lookup or logging. Zero counts are allowed and give an
		// estimate of 0.
		if (systemPromptCharCount < 0) {
			throw new IllegalArgumentException("System prompt character count cannot be negative");
		}
		if (textToTranslateCharCount < 0) {
			throw new IllegalArgumentException("Text to translate character count cannot be negative");
		}
		if (sourceLang == null) {
			throw new NullPointerException("Source language cannot be null");
		}
		if (targetLang == null) {
			throw new NullPointerException("Target language cannot be null");
		}

		// Get language configurations
		TokenLanguageExpansionCalculator.LanguageTokenEstimation englishLanguageConfig = TokenLanguageExpansionCalculator.getLanguageTokenConfig("en");
		// The system prompt is always measured with the "en" ratio, whatever sourceLang and
		// targetLang are. Unknown codes fall back to DEFAULT_CONFIG inside getLanguageTokenConfig.
		TokenLanguageExpansionCalculator.LanguageTokenEstimation sourceLanguageConfig = TokenLanguageExpansionCalculator.getLanguageTokenConfig(sourceLang);
		TokenLanguageExpansionCalculator.LanguageTokenEstimation targetLanguageConfig = TokenLanguageExpansionCalculator.getLanguageTokenConfig(targetLang);

		// Use conservative (lowest) ratio for token estimation
		double minCharPerTokenRatio = Math.min(
			sourceLanguageConfig.charPerTokenRatio(),
			targetLanguageConfig.charPerTokenRatio()
		);

		// Calculate tokens using conservative ratio
		int systemPromptTokens = (int) Math.ceil(systemPromptCharCount / englishLanguageConfig.charPerTokenRatio());
		// A lower chars-per-token ratio yields more tokens, so the smaller of the two is taken.
		// Translation memory is budgeted at three times the text: 1000 chars en→de give ceil(1000
		// / 4.0) × 3 = 750.
		int translationMemoryTokens = ((int) Math.ceil(textToTranslateCharCount / minCharPerTokenRatio)) * 3;
		// Uses the source ratio only: 1000 English chars give 250 tokens.
		int textToTranslateTokens = (int) Math.ceil(textToTranslateCharCount / sourceLanguageConfig.charPerTokenRatio());
		// For en→de this is max(1.3, 1.6) = 1.6.
		double expansion = Math.max(sourceLanguageConfig.baseExpansionFactor(), targetLanguageConfig.baseExpansionFactor()); // worst-case expansion factor

		// according the figure in the javadoc
		int userMessageTokens = translationMemoryTokens + textToTranslateTokens;
		// The second user message and the correction each count the text twice, and the correction
		// also repeats the system prompt.
		int secondUserMessageTokens = textToTranslateTokens * 2;
		int assistantMessageTokens = textToTranslateTokens;
		int correctionMessageTokens = systemPromptTokens + textToTranslateTokens * 2;

		// Worked example with a 2000-char prompt and 1000 chars en→de: 500 + 1000 + 500 + 1000 +
		// 250 = 3250 before scaling.
		int totalTokens = systemPromptTokens + userMessageTokens + secondUserMessageTokens + correctionMessageTokens + assistantMessageTokens;

		// Margin and expansion scale input and output alike: 3250 × 1.2 × 1.6 ≈ 6240. A double
		// above Integer.MAX_VALUE saturates at Integer.MAX_VALUE on the cast.
		totalTokens = (int) Math.ceil(totalTokens * SAFETY_MARGIN * expansion);

		log.debug("systemPromptTokens: {}, userMessageTokens: {}, assistantMessageTokens: {}, correctionMessageTokens: {}, ", systemPromptTokens, userMessageTokens, assistantMessageTokens, correctionMessageTokens);
		log.debug("Worst-case retry token estimate: srcLang={}, tgtLang={}, expansion={}, total={}",
			sourceLang, targetLang, String.format("%.2f", expansion), totalTokens);

		return totalTokens;
	}

	/**
	 * Estimates the output budget as twice the expanded target text, dividing the source character
	 * count by the target ratio. For 1000 chars into "de", ceil(1000 / 5.5) = 182 tokens, then
	 * ceil(182 × 1.2 × 1.6 × 2) = 699.
	 */
	public static int estimateWorstCaseOutputTokens(int textToTranslateCharCount, String targetLang) {
		if (textToTranslateCharCount < 0) {
			throw new IllegalArgumentException("Text to translate character count cannot be negative");
		}
		if (targetLang == null) {
			throw new NullPointerException("Target language cannot be null");
		}

		TokenLanguageExpansionCalculator.LanguageTokenEstimation languageConfig = TokenLanguageExpansionCalculator.getLanguageTokenConfig(targetLang);
		int textToTranslateTokens = (int) Math.ceil(textToTranslateCharCount / languageConfig.charPerTokenRatio());
		double expansion = languageConfig.baseExpansionFactor(); // worst-case expansion factor
		int totalTokens = (int) Math.ceil(textToTranslateTokens * SAFETY_MARGIN * expansion * 2);

		log.debug("textToTranslateTokens: {}, expansion={}, total={}", textToTranslateTokens, String.format("%.2f", expansion), totalTokens);

		return totalTokens;
	}

	/**
	 * Get the minimum token limit for context window across all configured translation engines, validator engine and retry engines. This ensures
	 * that the token limit is compatible with all engines in the translation workflow.
	 *
	 * @return The minimum token limit (defaults to 1047576 if no engines are available)
	 */
	public static int getMinimumContextWindowLimit(ITranslationJobSettings settings) {
		if (settings == null) {
			throw new NullPointerException("Translation job settings cannot be null");
		}

		// Integer.MAX_VALUE marks that no limit has been seen yet; each engine lowers it through
		// Math.min.
		int minLimit = Integer.MAX_VALUE;
		// The translation engine is always looked up, and a null or unconfigured id yields the
		// default. minLimit stays Integer.MAX_VALUE after this only if that model is configured
		// with exactly Integer.MAX_VALUE.
		Integer limit = getContextWindowLimitForModel(settings, settings.getTranslationEngine());
		minLimit = Math.min(minLimit, limit);
		log.debug("Translation engine '{}' has token limit of {}", settings.getTranslationEngine(), limit);

		// Get main validation engine limit
		if (settings.isIntrospectionEnabled()) {
			// The introspection engine counts only while introspection is enabled and its id is
			// non-empty.
			String introspectionEngine = settings.getIntrospectionEngine();
			if (introspectionEngine != null && !introspectionEngine.isEmpty()) {
				limit = getContextWindowLimitForModel(settings, introspectionEngine);
				minLimit = Math.min(minLimit, limit);
				log.debug("Introspection engine '{}' has token limit of {}", introspectionEngine, limit);
			}
		}

		// Get retry engines limits
		List<String> retryEngines = settings.getRetryTranslationEngines();
		// A null list, and null or empty entries in it, are skipped rather than given the default.
		if (retryEngines != null) {
			for (String retryEngine : retryEngines) {
				if (retryEngine != null && !retryEngine.isEmpty()) {
					limit = getContextWindowLimitForModel(settings, retryEngine);
					minLimit = Math.min(minLimit, limit);
					log.debug("Retry engine '{}' has token limit of {}", retryEngine, limit);
				}
			}
		}

		// Return minimum or default if no engines configured
		if (minLimit == Integer.MAX_VALUE) {
			log.warn("No engines configured in translation job settings, using default token limit of {}", MAX_AI_MODEL_CONTEXT_WINDOW_TOKENS);
			return MAX_AI_MODEL_CONTEXT_WINDOW_TOKENS;
		}

		log.debug("Minimum token limit across all configured engines: {}", minLimit);
		return minLimit;
	}

	/**
	 * Get the token limit for context window for a specific model.
	 *
	 * @param modelId The model ID
	 * @return The token limit for context window for the model (defaults to 1047576 if model is not found)
	 */
	public static int getContextWindowLimitForModel(ITranslationJobSettings settings, String modelId) {
		// Unlike the getMinimum methods, null settings or a null id return the default instead of
		// throwing.
		if (settings == null) {
			return TokenEstimator.MAX_AI_MODEL_CONTEXT_WINDOW_TOKENS;
		}
		if (modelId == null) {
			return TokenEstimator.MAX_AI_MODEL_CONTEXT_WINDOW_TOKENS;
		}

		// A model with no configured window (null) also gets the default.
		return Optional.ofNullable(settings.getContextWindowForModel(modelId))
			.orElse(TokenEstimator.MAX_AI_MODEL_CONTEXT_WINDOW_TOKENS);
	}

	/**
	 * Get the token limit for output for a specific model.
	 *
	 * @param modelId The model ID
	 * @return The token limit for output for the model (defaults to 32768 if model is not found)
	 */
	public static int getOutputTokenLimitForModel(ITranslationJobSettings settings, String modelId) {
		if (settings == null) {
			return TokenEstimator.MAX_AI_MODEL_OUTPUT_TOKENS;
		}
		if (modelId == null) {
			return TokenEstimator.MAX_AI_MODEL_OUTPUT_TOKENS;
		}

		// Same null fallback as the context window, using MAX_AI_MODEL_OUTPUT_TOKENS.
		return Optional.ofNullable(settings.getMaxOutputTokensForModel(modelId))
			.orElse(TokenEstimator.MAX_AI_MODEL_OUTPUT_TOKENS);
	}

	/**
	 * Get the minimum token limit for output across all configured translation engines, validator engine and retry engines. This ensures
	 * that the token limit is compatible with all engines in the translation workflow.
	 *
	 * @return The minimum token limit (defaults to 32768 if no engines are available)
	 */
	public static int getMinimumOutputTokenLimit(ITranslationJobSettings settings) {
		if (settings == null) {
			throw new NullPointerException("Translation job settings cannot be null");
		}

		// Same aggregation as getMinimumContextWindowLimit, applied to output limits.
		int minLimit = Integer.MAX_VALUE;
		Integer limit = getOutputTokenLimitForModel(settings, settings.getTranslationEngine());
		minLimit = Math.min(minLimit, limit);
		log.debug("Translation engine '{}' has token limit of {}", settings.getTranslationEngine(), limit);

		// Get main validation engine limit
		if (settings.isIntrospectionEnabled()) {
			String introspectionEngine = settings.getIntrospectionEngine();
			if (introspectionEngine != null && !introspectionEngine.isEmpty()) {
				limit = getOutputTokenLimitForModel(settings, introspectionEngine);
				minLimit = Math.min(minLimit, limit);
				log.debug("Introspection engine '{}' has token limit of {}", introspectionEngine, limit);
			}
		}

		// Get retry engines limits
		List<String> retryEngines = settings.getRetryTranslationEngines();
		if (retryEngines != null) {
			for (String retryEngine : retryEngines) {
				if (retryEngine != null && !retryEngine.isEmpty()) {
					limit = getOutputTokenLimitForModel(settings, retryEngine);
					minLimit = Math.min(minLimit, limit);
					log.debug("Retry engine '{}' has token limit of {}", retryEngine, limit);
				}
			}
		}

		// Return minimum or default if no engines configured
		if (minLimit == Integer.MAX_VALUE) {
			log.warn("No engines configured in translation job settings, using default token limit of {}", MAX_AI_MODEL_OUTPUT_TOKENS);
			return MAX_AI_MODEL_OUTPUT_TOKENS;
		}

		log.debug("Minimum token limit across all configured engines: {}", minLimit);
		return minLimit;
	}

	/**
	 * Estimates the whole job with the languages fixed to "en" and "de", and with the system
	 * prompt built for that pair.
	 */
	public static long estimateWorstCaseTokens(Path xliffPath, Path userInstructions, ITranslationJobSettings settings) {
		// --- Read user instructions and build system prompt ---
		String userInstructionsString = "";

		if (userInstructions != null) {
			try {
				 // A read failure is only logged, and the estimate continues with empty
				 // instructions.
				 userInstructionsString = Files.readString(userInstructions, StandardCharsets.UTF_8);
			} catch (IOException e) {
				log.warn("Error reading user instructions file", e);
			}
		}
		AITranslatorMetadata metadata = AITranslatorMetadata.builder().userInstructions(userInstructionsString).build();
		String systemPrompt = PromptConfigurationReader.getInstance().getBatchSystemPrompt(
			metadata,
			"en",
			"de"
		);

		// --- Read xlif file ---
		String xliffString = "";
		if (xliffPath != null) {
			try (InputStream xliffStream = Files.newInputStream(xliffPath)) {
				// The charset comes from the file's XML encoding. If reading fails, the file
				// counts as 0 characters.
				XmlEncodingInfo encodingInfo = XMLEncodingDetector.detectEncoding(xliffStream);
				xliffString = Files.readString(xliffPath, encodingInfo.charset());
			} catch (IOException e) {
				log.warn("Error reading xlif file", e);
			}
		}

		int tokens = TokenEstimator.estimateWorstCaseContextWindowTokens(
				systemPrompt.length(),
				(xliffString != null ? xliffString.length() : 0),
				"en",
				"de"
		);

		if (settings != null && settings.isIntrospectionEnabled()) {
			// Introspection doubles the estimate. The result stays an int and is widened to long
			// on return.
			tokens = (int) Math.ceil(tokens * 2.0);
			log.debug("Applied 2x cost multiplier for quality checks enabled");
		}

		return tokens;
	}

	/**
	 * Uses DEFAULT_CONFIG without the safety margin: 900 chars give 900 / 4.5 × 1.5 = 300 tokens.
	 */
	public static long convertToTokens(long charCount) {
		TokenLanguageExpansionCalculator.LanguageTokenEstimation defaultConfig = TokenLanguageExpansionCalculator.DEFAULT_CONFIG;
		return (long) Math.ceil(charCount / defaultConfig.charPerTokenRatio() * defaultConfig.baseExpansionFactor());
	}
}
