package com.valtevik.translator.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.ToString;

/**
 * AI chat/completion error
 *
 */
@ToString
public class AIError {

  /**
   * Error details
   */
  @Getter
  @JsonProperty("error")
  private ErrorDetails errorDetails;

  /**
   * Error details
   */
  @Getter
  public static class ErrorDetails {

    /**
     * Error message
     */
    @JsonProperty("message")
    String message;

    /**
     * Error type
     */
    @JsonProperty("type")
    String type;

    /**
     * Error param
     */
    @JsonProperty("param")
    String param;

    /**
     * Error code
     */
    @JsonProperty("code")
    String code;
    
  }
}
