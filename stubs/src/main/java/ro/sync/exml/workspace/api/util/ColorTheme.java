package ro.sync.exml.workspace.api.util;

/**
 * Stand-in for the host editor's colour theme.
 */
public interface ColorTheme {

  /**
   * @return true for a dark theme.
   */
  boolean isDarkTheme();
}
