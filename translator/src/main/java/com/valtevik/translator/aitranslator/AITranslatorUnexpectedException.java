/*
 * An unchecked exception, so callers need not declare it, with an optional wrapped cause.
 */
package com.valtevik.translator.aitranslator;

public class AITranslatorUnexpectedException extends RuntimeException {
  
  public AITranslatorUnexpectedException(String message) {
    super(message);
  }
  
  public AITranslatorUnexpectedException(String message, Throwable cause) {
    super(message, cause);
  }
}
