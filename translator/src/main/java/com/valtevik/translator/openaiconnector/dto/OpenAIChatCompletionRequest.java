package com.valtevik.translator.openaiconnector.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Body of the OpenAI chat completion request. Null fields are left out. The type info writes no
 * type field: it makes Jackson write the runtime class, so that a subclass's fields are sent although
 * the service interface declares this type.
 */
@Getter
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.EXISTING_PROPERTY)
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
