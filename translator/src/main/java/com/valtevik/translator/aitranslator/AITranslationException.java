/*
 * A checked exception for failed AI translation work that carries an AITranslationErrorCode
 * alongside the message and optional cause.
 */
package com.valtevik.translator.aitranslator;

/**
 * Exception thrown when AI translation operations fail.
 */
public class AITranslationException extends Exception {

  private final AITranslationErrorCode errorCode;

  public AITranslationException(String message, AITranslationErrorCode errorCode) {
    // Delegates with a null cause, so getCause returns null.
    this(message, null, errorCode);
  }

  public AITranslationException(String message, Throwable cause, AITranslationErrorCode errorCode) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public AITranslationErrorCode getErrorCode() {
    return errorCode;
  }
}
