package com.valtevik.translator.openaiconnector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.translator.api.aiconnector.CompletionResponse;
import com.valtevik.translator.api.aiconnector.Message;
import com.valtevik.translator.api.aiconnector.Usage;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the OpenAI chat completion reply. Only the choices and the usage are read.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenAIChatCompletionResponse {

  @JsonProperty("choices")
  private List<Choice> choices;

  @JsonProperty("usage")
  private OpenAIUsage usage;

  /**
   * One reply choice.
   */
  @Data
  @NoArgsConstructor
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Choice {
    @JsonProperty("message")
    private OpenAIMessage message;
  }

  /**
   * Token counts of the call.
   */
  @Data
  @NoArgsConstructor
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class OpenAIUsage {
    @JsonProperty("prompt_tokens")
    private int promptTokens;

    @JsonProperty("completion_tokens")
    private int completionTokens;

    @JsonProperty("total_tokens")
    private int totalTokens;
  }

  /**
   * Keeps the message of the first choice and the usage; either stays null when the reply lacks
   * it.
   */
  public static CompletionResponse fromOpenAIResponse(OpenAIChatCompletionResponse openAIResponse) {
    CompletionResponse response = new CompletionResponse();
    if (openAIResponse.getChoices() != null && !openAIResponse.getChoices().isEmpty()) {
      OpenAIMessage message = openAIResponse.getChoices().get(0).getMessage();
      response.setMessage(new Message(message.getRole(), message.getContent()));
    }
    OpenAIUsage usage = openAIResponse.getUsage();
    if (usage != null) {
      response.setUsage(new Usage(usage.getPromptTokens(), usage.getCompletionTokens(), usage.getTotalTokens()));
    }
    return response;
  }
}
