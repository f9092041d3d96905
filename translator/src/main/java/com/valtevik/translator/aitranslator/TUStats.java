/*
 * Counts translation units in total, left untranslated and needing review, serialized as
 * snake_case JSON; the two tallies change only through the increase methods, and the total is set
 * outright.
 */
package com.valtevik.translator.aitranslator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class TUStats {
  @JsonProperty("total_tus")
	private int totalTus;
  @JsonProperty("untranslated_tus")
	private int untranslatedTus;
  @JsonProperty("needs_review_tus")
  private int needsReviewTus;
  
  /**
   * Adds the given count with no check, so a negative argument lowers the tally and large sums can
   * wrap past the int range.
   */
  public void increaseUntranslatedTus(int failedTranslationCount) {
    untranslatedTus+=failedTranslationCount;
  }
  
  public void increaseNeedsReviewTus(int needsReviewTranslationCount) {
    needsReviewTus+=needsReviewTranslationCount;
  }

  public void setTotalTus(int totalUnits) {
    totalTus=totalUnits;
  }
  
  
}
