/*
 * Immutable, serializable token counts of one AI reply, kept inside a cached CompletionResponse;
 * Lombok generates the constructor, getters, equals and toString.
 */
package com.valtevik.translator.api.aiconnector;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Token counts of one AI call.
 */
@Data
@AllArgsConstructor
public class Usage implements Serializable {
  private static final long serialVersionUID = 1L;

  private final int promptTokens;
  private final int completionTokens;
  private final int totalTokens;
}
