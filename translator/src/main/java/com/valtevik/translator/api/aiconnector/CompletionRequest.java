/*
 * Carries the messages and response format for one chat completion request.
 */
package com.valtevik.translator.api.aiconnector;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CompletionRequest {
  List<Message> messages;
  ResponseFormat responseFormat;
}
