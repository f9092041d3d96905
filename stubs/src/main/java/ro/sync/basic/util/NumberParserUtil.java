package ro.sync.basic.util;

/**
 * Stand-in for the host editor's number parsing utility.
 */
public final class NumberParserUtil {
  private NumberParserUtil() {
  }

  /**
   * @param text The text.
   * @return The integer of the text.
   * @throws NumberFormatException When the text is not an integer.
   */
  public static int parseInt(String text) throws NumberFormatException {
    try {
      return Integer.parseInt(text == null ? null : text.trim());
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException(e.getMessage());
    }
  }
}
