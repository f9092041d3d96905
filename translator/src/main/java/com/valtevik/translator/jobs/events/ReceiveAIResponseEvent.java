/*
 * Wraps a completion response received from the AI connector, together with a flag saying whether
 * the response was served from cache. The detailed description turns the response into a
 * multi-line log block framed by hash lines.
 */
package com.valtevik.translator.jobs.events;

import com.valtevik.translator.api.aiconnector.CompletionResponse;
import com.valtevik.translator.api.aiconnector.Message;

public class ReceiveAIResponseEvent extends TranslationEvent {
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;
  private CompletionResponse response;
  private boolean fromCache;
  
  /**
   * Create a ReceivedOpenAIResponse-Event.
   */
  public ReceiveAIResponseEvent(CompletionResponse response, boolean fromCache) {
    super(ReceiveAIResponseEvent.class, TranslationEventType.OPENAI_RESPONSE_RECEIVED);
    this.response = response;
    this.fromCache = fromCache;
  }
  
  public boolean isFromCache() {
    return fromCache;
  }

  @Override
  public String getDetailedDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("\n########################");
    sb.append("\nReceived OpenAI response");
    // A cached response is marked here so that log readers can tell it apart from a live call.
    if (fromCache) {
      sb.append(" (FROM CACHE)");
    }
    sb.append(".");
    sb.append("\n");
    Message message = response.getMessage();
    // A response without a message still produces a complete framed block, with a fixed notice in
    // place of the role and content.
    if (message != null) {
      sb.append("Message role: ").append(message.getRole());
      sb.append("\n");
      sb.append(message.getContent());
    } else {
      sb.append("No message received from OpenAI.");
    }
    sb.append("\n########################");
    return sb.toString();
  }
}
