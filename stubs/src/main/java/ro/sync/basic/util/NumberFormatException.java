package ro.sync.basic.util;

/**
 * Stand-in for the host editor's checked exception of a text that is not a number.
 */
public class NumberFormatException extends Exception {
  private static final long serialVersionUID = 1L;

  public NumberFormatException(String message) {
    super(message);
  }
}
