package com.valtevik.translator.plugin.ui.components;

import com.valtevik.translator.plugin.ui.util.UIComponentsUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.text.DefaultCaret;

import ro.sync.basic.util.LFDetector;

/**
 * A multiline label that wraps the text if is too long.
 *
 */
public class MultilineLabel extends JTextArea {
  /**
   * Minimum width.
   */
  private static final int MIN_WIDTH = 50;

  /**
   * Default width
   */
  public static final int DEFAULT_WIDTH = 100;

  /**
   * Approximate preferred width.
   */
  private int approxWidth;

  /**
   * Constructor.
   */
  public MultilineLabel() {
    // Starts with no text.
    this(null);
  }

  /**
   * Constructor.
   *
   * @param message The label text
   */
  public MultilineLabel(String message) {
    this(message, false);
  }

  /**
   * Constructor.
   *
   * @param text  The label text
   * @param boldText <code>true</code> to make the text bold.
   */
  public MultilineLabel(String text, boolean boldText) {
    // Default approximate width is 100.
    this(text, boldText, DEFAULT_WIDTH);
  }

  /**
   * Constructor.
   *  @param text The label text
   * @param boldText <code>true</code> to bold the text.
   * @param approxWidth Approximate preferred width of this label.
   */
  public MultilineLabel(String text, boolean boldText, int approxWidth) {
    super(text);
    this.approxWidth = approxWidth;
    if (boldText) {
      Font font = getFont();
      setFont(font.deriveFont(Font.BOLD));
    }
    setLineWrap(true);
    setWrapStyleWord(true);
    setEditable(false);
    // Not editable and not focusable, so it behaves like a label rather than a text field.
    setFocusable(false);
    setOpaque(false);
    if (LFDetector.isNimbusLF()) {
      // A fully transparent color keeps the background invisible under Nimbus.
      setBackground(new Color(0, 0, 0, 0));
    }

    DefaultCaret caret = (DefaultCaret) getCaret();
    // Setting text does not move the caret, so an enclosing scroll pane is not scrolled to it.
    caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
  }

  /**
   * Return minimum width to avoid un-necessary shrink of this component to 1
   * page line.
   */
  @Override
  public Dimension getMinimumSize() {
    Dimension minimumSize = super.getMinimumSize();
    // Width is always 50, whatever the text. Only the height comes from the text area.
    return new Dimension(MIN_WIDTH, minimumSize.height);
  }

  /**
   * @return The dimension to favourite the label horizontal shrinking ( the
   *         text must be wrapped ).
   */
  @Override
  public Dimension getPreferredSize() {
    Dimension preferredSize = super.getPreferredSize();
    // Caps the preferred width so the text wraps. Example: text wanting 300px with approxWidth 100
    // reports width 100.
    if (preferredSize.width > approxWidth) {
      preferredSize.width = approxWidth;
    }
    return preferredSize;
  }

  @Override
  public JToolTip createToolTip() {
    // Make the tooltip multiline.
    // Otherwise is shown on one line and it looks ugly.
    return UIComponentsUtil.createMultilineTooltip(this)
        .orElseGet(() -> super.createToolTip());
  }
}
