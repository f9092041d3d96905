/*
 * Holds the model's per-unit evaluations, which Jackson fills from snake_case JSON fields, and
 * judges them against fixed thresholds. The static isTranslationValid applies the pass rule to one
 * Evaluation. The instance isTranslationValid and createIssuesString both walk the list with that
 * rule, the first to give an overall verdict and the second to describe only the failing units.
 */
package com.valtevik.translator.aitranslator.batch.validator;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A class that aggregates the results of batch translation validation and provides utility methods
 * for assessing the validity of translations based on quality metrics.
 * It includes nested classes for different types of evaluations and methods to check if translations meet quality standards.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AIBatchValidatorResult {

  /**
   * The threshold is inclusive: a quality of 80 passes and 79 fails.
   */
  public static final int MIN_TRANSLATION_QUALITY = 80;
  /**
   * Compared case-sensitively with equals, so "Yes" or "YES" counts as a failure.
   */
  public static final String YES_RESPONSE = "yes";
  /**
   * A shared instance with an empty list, which isTranslationValid treats as valid and
   * createIssuesString renders as an empty string.
   */
  public static final AIBatchValidatorResult EMPTY_VALIDATOR_RESULT =
      new AIBatchValidatorResult(new ArrayList<>());

  @JsonProperty("evaluations")
  private List<Evaluation> evaluations;

  /**
   * All three checks must hold, and a missing sub-object counts as a failure. For example, quality
   * 85 with same_xml_structure "yes" but wrapping_similar_text "no" is invalid.
   */
  public static boolean isTranslationValid(Evaluation evaluation) {
    return evaluation.getXmlStructurePreserved() != null &&
        YES_RESPONSE.equals(
        evaluation.getXmlStructurePreserved().getSameXmlStructure()) &&
        evaluation.getElementsWrappingSimilarTextNodes() != null &&
        YES_RESPONSE.equals(
            evaluation.getElementsWrappingSimilarTextNodes().getWrappingSimilarText()) &&
        evaluation.getTextTranslationQuality() != null &&
        evaluation.getTextTranslationQuality().getQuality() >= MIN_TRANSLATION_QUALITY;
  }

  /**
   * JsonIgnore keeps this boolean method out of JSON serialization. A null or empty list is valid,
   * while a single null entry makes the whole result invalid.
   */
  @JsonIgnore
  public boolean isTranslationValid() {
    if(evaluations==null || evaluations.isEmpty()){
      return true;
    }
    return evaluations.stream().allMatch(evaluation ->
        evaluation != null && isTranslationValid(evaluation));
  }

  public String createIssuesString() {
    if(evaluations==null || evaluations.isEmpty()){
      return "";
    }
    StringBuilder issuesBuilder = new StringBuilder();

    for (Evaluation evaluation : evaluations) {
      // Null entries are skipped here, unlike in isTranslationValid, where they fail the result.
      if (evaluation == null || isTranslationValid(evaluation)) {
        continue;
      }

      issuesBuilder.append("<tu id=\"").append(evaluation.getId()).append("\">\n");
      issuesBuilder.append("Issues:\n");

      // These sections mirror the checks in isTranslationValid, but a null sub-object adds no
      // line. A unit that fails only because of a missing object therefore gets a block with just
      // the Issues header.
      if (evaluation.getTextTranslationQuality() != null
          && evaluation.getTextTranslationQuality().getQuality() < MIN_TRANSLATION_QUALITY) {
        issuesBuilder.append("- Text quality is low (quality: ").append(
            evaluation.getTextTranslationQuality().getQuality()).append(")\n");
        if (evaluation.getTextTranslationQuality().getExplanation() != null) {
          issuesBuilder.append("  explanation: ")
              .append(evaluation.getTextTranslationQuality().getExplanation())
              .append("\n");
        }
      }

      if (evaluation.getXmlStructurePreserved() != null &&
          !YES_RESPONSE.equals(
              evaluation.getXmlStructurePreserved().getSameXmlStructure())) {
        issuesBuilder.append("- XML Structure NOT Preserved\n");
        if (evaluation.getXmlStructurePreserved().getExplanation() != null) {
          issuesBuilder.append("  explanation: ")
              .append(evaluation.getXmlStructurePreserved().getExplanation())
              .append("\n");
        }
      }

      if (evaluation.getElementsWrappingSimilarTextNodes() != null &&
          !YES_RESPONSE.equals(
              evaluation.getElementsWrappingSimilarTextNodes().getWrappingSimilarText())) {
        issuesBuilder.append("- Elements wrapping similar text nodes incorrect\n");
        if (evaluation.getElementsWrappingSimilarTextNodes().getExplanation() != null) {
          issuesBuilder.append("  explanation: ")
              .append(evaluation.getElementsWrappingSimilarTextNodes().getExplanation())
              .append("\n");
        }
      }
      issuesBuilder.append("</tu>\n");
    }

    // Removes the newline after the last closing tag. For example, one failing unit gives "<tu
    // id=\"a\">\nIssues:\n- XML Structure NOT Preserved\n</tu>".
    if (issuesBuilder.length() > 0
        && issuesBuilder.charAt(issuesBuilder.length() - 1) == '\n') {
      issuesBuilder.setLength(issuesBuilder.length() - 1);
    }

    return issuesBuilder.toString();
  }

  @NoArgsConstructor
  @Data
  public static class Evaluation {

    @JsonProperty("id")
    private String id;

    @JsonProperty("text_translation_quality")
    private TextTranslationQuality textTranslationQuality;

    @JsonProperty("xml_structure_preserved")
    private XmlStructurePreserved xmlStructurePreserved;

    @JsonProperty("elements_wrapping_similar_text_nodes")
    private ElementsWrappingSimilarTextNodes elementsWrappingSimilarTextNodes;
  }

  @NoArgsConstructor
  @Data
  public static class TextTranslationQuality {

    /**
     * Because this is a primitive int, a reply without quality deserializes as 0 and fails the
     * threshold.
     */
    @JsonProperty("quality")
    private int quality;

    @JsonProperty("explanation")
    private String explanation;
  }

  @NoArgsConstructor
  @Data
  public static class XmlStructurePreserved {

    @JsonProperty("same_xml_structure")
    private String sameXmlStructure;

    @JsonProperty("explanation")
    private String explanation;
  }

  @NoArgsConstructor
  @Data
  public static class ElementsWrappingSimilarTextNodes {

    @JsonProperty("wrapping_similar_text")
    private String wrappingSimilarText;

    @JsonProperty("explanation")
    private String explanation;
  }
}
