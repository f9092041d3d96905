package com.valtevik.translator.api.aiconnector;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The AI reply: the assistant message and the token usage. Serializable, as the value of the disk
 * cache.
 */
@Data
@NoArgsConstructor
public class CompletionResponse implements Serializable {
  private static final long serialVersionUID = 1L;

  private Message message;
  private Usage usage;
}
