package com.valtevik.translator.api.aiconnector;

import java.io.InterruptedIOException;

/**
 * Defines execution operations over AI.
 */
public interface AIExecutor {
  /**
   * Performs the translation using the chat completion prompt.
   * 
   * @param connectorPrefixId  Identifier of a specific connector configuration.
   * @param request           The translation request containing input and
   *                           formatting.
   * @return The completion response containing the translated text.
   * @throws InterruptedIOException Operation aborted.
   * @throws AIConnectorException   Translation exception.
   */
  CompletionResponse chatCompletion(String connectorPrefixId, CompletionRequest request)
      throws AIConnectorException, InterruptedIOException;
  
}
