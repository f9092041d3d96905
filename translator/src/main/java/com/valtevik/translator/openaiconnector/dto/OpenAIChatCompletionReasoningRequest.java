package com.valtevik.translator.openaiconnector.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Chat completion request for a reasoning model, which also carries the reasoning effort.
 */
@Getter
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OpenAIChatCompletionReasoningRequest extends OpenAIChatCompletionRequest {

  @JsonProperty("reasoning_effort")
  private String reasoningEffort;
}
