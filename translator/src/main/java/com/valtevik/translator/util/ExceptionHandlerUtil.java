package com.valtevik.translator.util;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.CancellationException;

/**
 * Tells apart the errors to show to the user from a stop the user asked for.
 */
public final class ExceptionHandlerUtil {

  /**
   * Marker that the AI service puts in the error when it refuses the content.
   */
  private static final String INAPPROPRIATE_CONTENT_MARKER = "Inappropriate_content";

  private ExceptionHandlerUtil() {
    // utility class
  }

  /**
   * False when the throwable, or any of its causes, comes from a stop or an interrupt.
   */
  public static boolean shouldShowErrorMessage(Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof InterruptedIOException || t instanceof InterruptedException
          || t instanceof ClosedByInterruptException || t instanceof CancellationException) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when the message of the throwable, or of one of its causes, holds the inappropriate
   * content marker.
   */
  public static boolean isInappropriateContentError(Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t.getMessage() != null && t.getMessage().contains(INAPPROPRIATE_CONTENT_MARKER)) {
        return true;
      }
    }
    return false;
  }
}
