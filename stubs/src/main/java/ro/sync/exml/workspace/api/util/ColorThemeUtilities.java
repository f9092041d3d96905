package ro.sync.exml.workspace.api.util;

import java.awt.Color;

import javax.swing.UIManager;

import ro.sync.exml.workspace.api.PluginWorkspace;

/**
 * Stand-in for the host editor's colour theme access: the theme is dark when the Swing panel
 * background is dark.
 */
public final class ColorThemeUtilities {
  private ColorThemeUtilities() {
  }

  /**
   * @param workspace The workspace.
   * @return The current colour theme.
   */
  public static ColorTheme getColorTheme(PluginWorkspace workspace) {
    return () -> {
      Color background = UIManager.getColor("Panel.background");
      return background != null
          && (background.getRed() + background.getGreen() + background.getBlue()) / 3 < 128;
    };
  }
}
