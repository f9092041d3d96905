package com.valtevik.translator.openaiconnector.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.valtevik.translator.api.aiconnector.ResponseFormat;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The response_format of an OpenAI request.
 */
@Getter
@AllArgsConstructor
public class OpenAIResponseFormat {

  @JsonProperty("type")
  private String type;

  @JsonProperty("json_schema")
  private JsonNode jsonSchema;

  /**
   * Returns null for a null format, so the request leaves the field out.
   */
  public static OpenAIResponseFormat fromResponseFormat(ResponseFormat responseFormat) {
    return responseFormat == null ? null
        : new OpenAIResponseFormat(responseFormat.getType(), responseFormat.getJsonSchema());
  }
}
