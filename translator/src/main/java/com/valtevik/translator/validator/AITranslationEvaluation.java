/*
 * Holds the JSON verdict a model returns when judging a translation, with snake_case keys mapped
 * onto three nested parts that isTranslationValid combines into one pass or fail answer. The
 * validator builds it with Jackson from the completion's message content, using the no-argument
 * constructor and setters.
 */
package com.valtevik.translator.validator;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class AITranslationEvaluation {

	/**
	 * The bound is inclusive, so a quality of 80 passes and 79 fails.
	 */
	public static final int MIN_TRANSLATION_QUALITY = 80;
	/**
	 * Matched case-sensitively through equals, so "Yes" or "YES" counts as a failure.
	 */
	public static final String YES_RESPONSE = "yes";

	@JsonProperty("xml_structure_preserved")
	private XmlStructurePreserved xmlStructurePreserved;

	@JsonProperty("text_translation_quality")
	private TextTranslationQuality textTranslationQuality;

	@JsonProperty("elements_wrapping_similar_text_nodes")
	private ElementsWrappingSimilarTextNodes elementsWrappingSimilarTextNodes;
	
	/**
	 * 
	 * @return <code>true</code> if the translation is considered valid, <code>false</code> otherwise.
	 */
	public boolean isTranslationValid() {
		// All three checks must pass. If a nested object is absent from the JSON, its field stays
		// null and this call throws NullPointerException.
		return YES_RESPONSE.equals(xmlStructurePreserved.getSameXmlStructure())
				&& YES_RESPONSE.equals(elementsWrappingSimilarTextNodes.getWrappingSimilarText())
				&& textTranslationQuality.getQuality() >= MIN_TRANSLATION_QUALITY;
	}

	/**
	 * Nested parts print through their own Lombok toString.
	 */
	@Override
	public String toString() {
		return "OpenAI translation evaluation: {\n"
				+ "textTranslationQuality=" 
				+ textTranslationQuality + "\n" 
				+ "xmlStructurePreserved=" 
				+ xmlStructurePreserved +"\n" 
				+ "elementsWrappingSimilarTextNodes=" 
				+ elementsWrappingSimilarTextNodes + "}";
	}
	
	@Builder
	@Getter
	@Setter
	@EqualsAndHashCode
	@ToString
	@NoArgsConstructor
	@AllArgsConstructor
	public static class XmlStructurePreserved {
		@JsonProperty("explanation")
		private String explanation;

		@JsonProperty("same_xml_structure")
		private String sameXmlStructure;
	}

	@Builder
	@Getter
	@Setter
	@EqualsAndHashCode
	@ToString
	@NoArgsConstructor
	@AllArgsConstructor
	public static class TextTranslationQuality {
		/**
		 * If the key is absent, the primitive stays 0, which fails the quality check.
		 */
		@JsonProperty("quality")
		private int quality;

		@JsonProperty("explanation")
		private String explanation;
	}

	@Builder
	@Getter
	@Setter
	@EqualsAndHashCode
	@ToString
	@NoArgsConstructor
	@AllArgsConstructor
	public static class ElementsWrappingSimilarTextNodes {
		@JsonProperty("explanation")
		private String explanation;

		@JsonProperty("wrapping_similar_text")
		private String wrappingSimilarText;
	}

}
