package com.valtevik.translator.plugin.ui.components;

import com.valtevik.translator.plugin.ui.util.ThemeColorProvider;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Custom JProgressBarUI implementation, that centers the value on the progress bar.
 */
public class CenteredProgressBarUI extends BasicProgressBarUI {
  /**
   * Theme color provider
   */
  private final ThemeColorProvider themeColorProvider;
  
  /**
   * Constructor
   */
  public CenteredProgressBarUI() {
    this.themeColorProvider = ThemeColorProvider.getInstance();
  }
  
  /**
   * Theme colors are set after the parent has painted, so they take effect on later paints.
   */
  @Override
  protected void paintDeterminate(Graphics g, JComponent c) {
    // Call parent to do the main painting
    super.paintDeterminate(g, c);
    
    // Fix colors after the painting
    applyThemeColors();
  }
  
  @Override
  protected void paintIndeterminate(Graphics g, JComponent c) {
    // Call parent to do the main painting
    super.paintIndeterminate(g, c);
    
    // Fix colors after the painting
    applyThemeColors();
  }
  
  /**
   * Apply theme colors to the progress bar component
   */
  private void applyThemeColors() {
    // Apply background color from theme
    Color backgroundColor = themeColorProvider.getProgressBarBackgroundColor();
    // A null theme color leaves the current value. progressBar is null until the UI is installed.
    if (backgroundColor != null && progressBar != null) {
      progressBar.setBackground(backgroundColor);
    }
    
    // Apply border color from theme
    Color borderColor = themeColorProvider.getProgressBarBorderColor();
    if (borderColor != null && progressBar != null) {
      progressBar.setBorder(BorderFactory.createLineBorder(borderColor));
    }
  }
  
  @Override
  protected void paintString(Graphics g, int x, int y, int width, int height, int amountFull,
      Insets b) {
    // Without Graphics2D the string is not drawn at all.
    if (!(g instanceof Graphics2D)) {
      return;
    }

    Graphics2D g2d = (Graphics2D) g;
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    String progressString = progressBar.getString();
    // A null or empty string draws nothing.
    if (progressString == null || progressString.isEmpty()) {
      return;
    }

    // Determine font
    Font font = progressBar.getFont();
    g2d.setFont(font);
    FontMetrics metrics = g2d.getFontMetrics(font);

    final int stringWidth = metrics.stringWidth(progressString);
    final int stringHeight = metrics.getHeight();
    final int ascent = metrics.getAscent();

    // Calculate center position
    Rectangle bounds = progressBar.getBounds();
    // Centered against the whole bar bounds, not the x/y/width/height or insets passed in.
    // Example: width 200 and text width 60 give x 70. Height 20, text height 16 and ascent 12 give
    // baseline 14.
    final int centerX = (bounds.width - stringWidth) / 2;
    final int centerY = (bounds.height - stringHeight) / 2 + ascent;

    // Set text color
    g2d.setColor(getSelectionForeground());

    // Progressive coloring for the string
    if (progressBar.getPercentComplete() < 1.0) {
      // The fill edge cuts through the text, so the text is drawn twice under complementary clips.
      // Example: centerX 70, text width 60, amountFull 100. The left 30px use the selection
      // foreground and the right 30px use the selection background.
      if (amountFull > centerX && amountFull < centerX + stringWidth) {
        // Draw the string in two different colors, depending on the progress
        g2d.setClip(0, 0, amountFull, bounds.height);
        g2d.drawString(progressString, centerX, centerY);
        g2d.setColor(getSelectionBackground());
        g2d.setClip(amountFull, 0, bounds.width - amountFull, bounds.height);
        g2d.drawString(progressString, centerX, centerY);
      } else if (amountFull <= centerX) {
        // All the string in the second color
        g2d.setColor(getSelectionBackground());
        g2d.drawString(progressString, centerX, centerY);
      } else {
        // All the string in the foreground color
        g2d.setColor(getSelectionForeground());
        g2d.drawString(progressString, centerX, centerY);
      }
    } else {
      // At 100% the whole string uses the selection foreground set above.
      g2d.drawString(progressString, centerX, centerY);
    }
  }
}
