package com.valtevik.translator.api.aiconnector;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One chat message. Jackson writes it as {"role", "content"}; toString holds both fields, and the
 * cache key is built from it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Message implements Serializable {
  private static final long serialVersionUID = 1L;

  private String role;
  private String content;
}
