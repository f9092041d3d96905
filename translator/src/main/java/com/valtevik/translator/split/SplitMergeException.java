package com.valtevik.translator.split;

/**
 * Base exception for split and merge operations.
 */
public class SplitMergeException extends Exception {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor with message.
   *
   * @param message the error message
   */
  public SplitMergeException(String message) {
    // Message only; getCause() stays null.
    super(message);
  }

  /**
   * Constructor with message and cause.
   *
   * @param message the error message
   * @param cause the cause of the exception
   */
  public SplitMergeException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor with cause.
   *
   * @param cause the cause of the exception
   */
  public SplitMergeException(Throwable cause) {
    // Throwable takes the message from cause.toString(), or null when cause is null.
    super(cause);
  }
}
