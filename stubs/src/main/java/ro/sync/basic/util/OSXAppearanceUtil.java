package ro.sync.basic.util;

/**
 * Stand-in for the host editor's macOS appearance detection.
 */
public final class OSXAppearanceUtil {
  private OSXAppearanceUtil() {
  }

  /**
   * @return false: the stand-in always reports the graphite, not the blue, accent colour.
   */
  public static boolean isBlueAppearance() {
    return false;
  }
}
