package com.valtevik.translator.plugin.ui.components;

import com.valtevik.translator.plugin.ui.util.UIComponentsUtil;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.JToolTip;

import ro.sync.basic.util.URLUtil;

/**
 * This label could be configured to truncate the set text.
 */
public class AppLabel extends JLabel {

  /**
   * If the label text must be truncated.
   */
  private final boolean shouldTruncateText;
  /**
   * The original text set by the user.
   */
  private String originalText;

  /**
   * Constructor.
   */
  public AppLabel() {
    // Defaults to no truncation.
    this(false);
  }

  /**
   * Constructor.
   * 
   * @param shouldTruncateText If the text must be truncated.
   */
  public AppLabel(boolean shouldTruncateText) {
    super();
    this.shouldTruncateText = shouldTruncateText;
  }

  @Override
  public void setText(String text) {
    // Only the filtered text is stored, displayed and used as tooltip.
    text = URLUtil.filterPasswords(text);
    
    this.originalText = text;

    // We must set the tooltip since the label can have truncated text
    this.setToolTipText(originalText);

    super.setText(originalText);
  }

  @Override
  public Dimension getPreferredSize() {
    // Width 1 lets layouts shrink the label freely while keeping one text line of height. This
    // applies when truncation is on or the text is empty. If font metrics are unavailable, the
    // default size applies.
    if (shouldTruncateText || originalText == null || originalText.isEmpty()) {
      FontMetrics fm = getFontMetrics(getFont());
      if (fm != null) {
        return new Dimension(1, fm.getHeight());
      }
    }
    return super.getPreferredSize();
  }

  @Override
  public JToolTip createToolTip() {
    // Make the tooltip multiline.
    // Otherwise is shown on one line and it looks ugly.
    return UIComponentsUtil.createMultilineTooltip(this)
        .orElseGet(() -> super.createToolTip());
  }
}
