package com.valtevik.translator.openaiconnector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.translator.api.aiconnector.Message;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A chat message as the OpenAI API sends and receives it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenAIMessage {

  @JsonProperty("role")
  private String role;

  @JsonProperty("content")
  private String content;

  /**
   * Converts the messages one by one, keeping their order.
   */
  public static List<OpenAIMessage> fromMessage(List<Message> messages) {
    return messages.stream()
        .map(message -> new OpenAIMessage(message.getRole(), message.getContent()))
        .toList();
  }
}
