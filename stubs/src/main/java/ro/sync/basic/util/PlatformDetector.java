package ro.sync.basic.util;

/**
 * Stand-in for the host editor's platform detection.
 */
public final class PlatformDetector {
  private PlatformDetector() {
  }

  /**
   * @return true on macOS.
   */
  public static boolean isMacOS() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
  }
}
