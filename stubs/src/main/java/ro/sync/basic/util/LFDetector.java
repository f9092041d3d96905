package ro.sync.basic.util;

import javax.swing.UIManager;

/**
 * Stand-in for the host editor's look-and-feel detection.
 */
public final class LFDetector {
  private LFDetector() {
  }

  /**
   * @return true when the Nimbus look and feel is set.
   */
  public static boolean isNimbusLF() {
    return "Nimbus".equals(UIManager.getLookAndFeel().getName());
  }
}
