package com.valtevik.translator.openaiconnector.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Body of the OpenAI chat completion request. Null fields are left out.
 */
@Getter
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OpenAIChatCompletionRequest {

  @JsonProperty("model")
  private String model;

  @JsonProperty("temperature")
  private Double temperature;

  @JsonProperty("messages")
  private List<OpenAIMessage> messages;

  @JsonProperty("response_format")
  private OpenAIResponseFormat responseFormat;
}
