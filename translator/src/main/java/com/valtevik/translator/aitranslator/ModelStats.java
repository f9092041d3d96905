/*
 * Per-model character counts, serialized to JSON with snake_case names; null fields are left out
 * and unknown properties are ignored on reading.
 */
package com.valtevik.translator.aitranslator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor
public class ModelStats {
  /**
   * WRITE_ONLY means the model name is read from JSON but never written out when serializing.
   */
  @JsonProperty(value = "model", access = JsonProperty.Access.WRITE_ONLY)
  private String model;
  @JsonProperty(value = "input_chars")
  private long inputChars;
  @JsonProperty(value = "output_chars")
  private long outputChars;
}
