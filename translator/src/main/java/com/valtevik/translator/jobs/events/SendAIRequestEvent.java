/*
 * Records an outgoing completion request with its model name and request type, and renders it as a
 * log block framed by at-sign lines. Each message of the request is printed with its role on one
 * line, then its content, followed by a blank line.
 */
package com.valtevik.translator.jobs.events;

import com.valtevik.translator.api.aiconnector.CompletionRequest;
import com.valtevik.translator.api.aiconnector.Message;

public class SendAIRequestEvent extends TranslationEvent {
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;
  private final CompletionRequest request;
  private final TranslationRequestType requestType;
  private final String model;
  
  /**
   * Constructor
   * 
   * @param request
   * @param model
   */
  public SendAIRequestEvent(
      CompletionRequest request, String model, TranslationRequestType requestType) {
    super(SendAIRequestEvent.class, TranslationEventType.OPENAI_REQUEST_SENT);
    
    this.request = request;
    this.model = model;
    this.requestType = requestType;
  }
  
  @Override
  public String getDetailedDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("@@@@@@@@@\n");
    sb.append(String.format("Sending OpenAI request for '%s' event. Model: ", requestType)).append(model);
    sb.append("\n");
    for (Message message: request.getMessages()) {
      sb.append("Message role: ").append(message.getRole());
      sb.append("\n");
      // System message content is never printed verbatim. A TRANSLATE request shows a
      // ${SYSTEM_PROMPT} placeholder, an INTROSPECTION request shows ${INTROSPECTION_PROMPT}, and
      // any other request type prints nothing after the role line.
      if ("system".equals(message.getRole())) {
        if (TranslationRequestType.TRANSLATE.equals(requestType)) {
          sb.append("${SYSTEM_PROMPT}\n");
        } else if (TranslationRequestType.INTROSPECTION.equals(requestType)) {
          sb.append("${INTROSPECTION_PROMPT}\n");
        }
      } else {
        sb.append(message.getContent());
        sb.append("\n");
      }
      
      sb.append("\n");
    }
    sb.append("@@@@@@@@@\n");
    return sb.toString();
  }

}
