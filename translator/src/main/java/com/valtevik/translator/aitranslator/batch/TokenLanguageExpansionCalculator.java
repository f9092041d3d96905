package com.valtevik.translator.aitranslator.batch;

import java.util.Map;

/**
 * Provides token expansion estimates for different languages during translation.
 * 
 * <p>Token expansion occurs because different languages have different character-to-token ratios
 * and varying translation expansion characteristics. For example:
 * <ul>
 *   <li>Latin-based languages (EN, DE, FR, ES) use ~4.0-5.5 chars per token with moderate expansion</li>
 *   <li>Non-Latin scripts (TH, HI) use fewer chars per token but have higher expansion factors</li>
 * </ul>
 * 
 * <p>The values are conservative to prevent underestimation
 * and account for language structural differences.
 * 
 *
 */
public class TokenLanguageExpansionCalculator {

	/**
	 * Configuration for a single language including token estimation parameters.
	 * 
	 * @param baseExpansionFactor Multiplier for token expansion during translation (e.g., 1.3 = 30% growth)
	 * @param charPerTokenRatio Average characters per token for this language (varies by writing system)
	 */
	public record LanguageTokenEstimation(
			double baseExpansionFactor,
			double charPerTokenRatio
	) {
	}

	/**
	 * Language-specific token estimation configurations.
	 * 
	 * <p>Values are conservative estimates.
	 * They account for:
	 * <ul>
	 *   <li>Character-to-token ratio (varies by writing system and morphology)</li>
	 *   <li>Translation expansion factors (structural differences between languages)</li>
	 * </ul>
	 */
	private static final Map<String, LanguageTokenEstimation> LANGUAGE_CONFIGS = Map.ofEntries(
			// Latin-based languages: Low to moderate expansion
			Map.entry("en", new LanguageTokenEstimation(1.3, 4.0)),      // English baseline
			Map.entry("es", new LanguageTokenEstimation(1.4, 4.5)),      // Spanish - moderate expansion
			Map.entry("fr", new LanguageTokenEstimation(1.4, 4.5)),      // French - moderate expansion
			Map.entry("de", new LanguageTokenEstimation(1.6, 5.5)),      // German - higher expansion, longer words
			Map.entry("it", new LanguageTokenEstimation(1.4, 4.5)),      // Italian - moderate expansion
			Map.entry("pt", new LanguageTokenEstimation(1.4, 4.5)),      // Portuguese - moderate expansion
			Map.entry("ro", new LanguageTokenEstimation(1.4, 4.5)),      // Romanian - moderate expansion

			// Non-Latin languages: Higher expansion, different token density
			Map.entry("ar", new LanguageTokenEstimation(1.5, 4.0)),      // Arabic - high expansion, RTL
			Map.entry("he", new LanguageTokenEstimation(1.5, 4.0)),      // Hebrew - high expansion, RTL
			Map.entry("hi", new LanguageTokenEstimation(1.6, 3.5)),      // Hindi - very high expansion
			Map.entry("th", new LanguageTokenEstimation(1.9, 2.0)),      // Thai - extreme expansion, no spaces
			Map.entry("vi", new LanguageTokenEstimation(1.5, 4.0)),      // Vietnamese - moderate expansion

			// Languages with very long words: Highest expansion potential
			Map.entry("tr", new LanguageTokenEstimation(1.7, 5.5)),      // Turkish - agglutinative, long words
			Map.entry("fi", new LanguageTokenEstimation(1.8, 6.0)),      // Finnish - very long compound words
			Map.entry("hu", new LanguageTokenEstimation(1.8, 6.0))       // Hungarian - agglutinative, long words
	);

	/**
	 * Default configuration for unknown languages.
	 * Uses conservative intermediate values suitable for most Latin and similar scripts.
	 */
	public static final LanguageTokenEstimation DEFAULT_CONFIG = new LanguageTokenEstimation(1.5, 4.5);

	/**
	 * Get token estimation configuration for a language.
	 * 
	 * <p>Returns language-specific configuration if available, otherwise returns
	 * {@link #DEFAULT_CONFIG}. Language codes are normalized to ISO 639-1 format (2 letters, lowercase).
	 * 
	 *
	 * @param languageCode ISO 639-1 code (e.g., "en", "de") or locale (e.g., "en-US", "de-DE")
	 * @return Configuration with expansion factor and character-per-token ratio
	 */
	public static LanguageTokenEstimation getLanguageTokenConfig(String languageCode) {
		// Null, empty or whitespace-only codes get DEFAULT_CONFIG instead of failing.
		// LANGUAGE_CONFIGS is built with Map.ofEntries, so it is immutable and a duplicate key
		// would fail class initialization.
		if (languageCode == null || languageCode.isBlank()) {
			return DEFAULT_CONFIG;
		}

		// Normalize to ISO 639-1 (2-letter lowercase)
		String normalizedLang = languageCode.toLowerCase().substring(0, Math.min(2, languageCode.length()));
		
		// Only the first two lowercased characters form the key, so "en-US" and "EN" both hit
		// "en". A one-letter code never matches, and " de" becomes " d" and gets the default. A
		// three-letter code takes the entry of its first two letters, so "fil" uses the "fi"
		// values. Lower ratios mean more tokens: 1000 Thai chars count as 500 tokens against 250
		// for English.
		return LANGUAGE_CONFIGS.getOrDefault(normalizedLang, DEFAULT_CONFIG);
	}

}
