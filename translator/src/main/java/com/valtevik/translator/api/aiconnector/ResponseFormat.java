package com.valtevik.translator.api.aiconnector;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Requested reply format: the type ("json_schema") and the JSON schema the reply must follow.
 */
@Data
@NoArgsConstructor
public class ResponseFormat {
  private String type;
  private JsonNode jsonSchema;
}
