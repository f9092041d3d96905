package com.valtevik.translator.plugin.ui.util;

import java.awt.Color;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import ro.sync.basic.util.OSXAppearanceUtil;
import ro.sync.basic.util.PlatformDetector;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.util.ColorTheme;
import ro.sync.exml.workspace.api.util.ColorThemeUtilities;

/**
 * Provides color values based on the current theme (light or dark).
 * This singleton class ensures that color requesters have a single entry point
 * and only retrieve colors from this provider.
 */
public class ThemeColorProvider {
  
  /**
   * Lazy holder for the singleton instance.
   */
  private static class Helper {
    /**
     * The JVM initializes Helper only when INSTANCE is first read, so the singleton is built on
     * the first getInstance call. Class initialization makes that creation thread-safe without
     * explicit locking.
     */
    static final ThemeColorProvider INSTANCE = new ThemeColorProvider();
  }
  
  public static ThemeColorProvider getInstance() {
    return Helper.INSTANCE;
  }

  /**
   * The default color of hyperlink labels.
   */
  private static final int[] LINK_COLOR = new int[]{0, 0, 178};
  
  /**
   * The color of the group separator.
   */
  public static final Color GROUP_SEPARATOR_COLOR = new Color(127, 157, 185);
  
  /**
   * The color of the group separator for dark theme.
   */
  public static final Color GROUP_SEPARATOR_COLOR_DARK = new Color(126, 155, 182);

  /**
   * The color of hyperlink labels while hovering.
   */
  private static final int[] HOVERED_LINK_COLOR = new int[]{0, 0, 255};
  
  /**
   * The default color of hyperlink labels for dark theme.
   */
  private static final int[] LINK_COLOR_DARK_THEME = new int[]{157, 206, 254};
  
  /**
   * The color of hyperlink labels while hovering for dark theme.
   */
  private static final int[] HOVERED_LINK_COLOR_DARK_THEME = new int[]{229, 229, 229};
  
  private static final int[] ERROR_BACKGROUND_COLOR = new int[]{231, 76, 60};
  private static final int[] ERROR_BACKGROUND_COLOR_DARK_THEME = new int[]{197, 92, 81};

  /**
   * The color of the XLIFF validation error scale label for light themes.
   */
  private static final int[] XLIFF_VALIDATION_ERROR_COLOR_LIGHT = new int[]{255, 60, 60};

  /**
   * The color of the XLIFF validation error scale label for dark themes.
   */
  private static final int[] XLIFF_VALIDATION_ERROR_COLOR_DARK = new int[]{242, 102, 71};
  
  /**
   * The default color of borders.
   */
  private static final int[] DEFAULT_VIEW_BORDER_COLOR = new int[]{171, 173, 179};
  
  /**
   * The default color of view tabs' borders for light theme on Windows and Linux.
   */
  private static final int[] DEFAULT_VIEW_TABS_BORDER_COLOR_LIGHT_THEME = new int[]{194, 217, 239};
  
  /**
   * The default color of view tabs' borders for light default blue theme on MacOS.
   */
  private static final int[] DEFAULT_VIEW_TABS_BORDER_COLOR_MAC_BLUE = new int[]{194, 217, 239};
  
  /**
   * The default color of view tabs' borders for light graphite theme on MacOS.
   */
  private static final int[] DEFAULT_VIEW_TABS_BORDER_COLOR_MAC_GRAPHITE = new int[]{217, 217, 217};
  
  /**
   * The color of the disclaimer text for light themes.
   * This is the current hardcoded value: #666666
   */
  private static final int[] DISCLAIMER_COLOR_LIGHT_THEME = new int[]{102, 102, 102};
  
  /**
   * The color of the disclaimer text for dark themes.
   * This is the current hardcoded value: #808080
   */
  private static final int[] DISCLAIMER_COLOR_DARK_THEME = new int[]{128, 128, 128};
  
  /**
   * The highlight color for attachments in light theme.
   * This is a light blue color.
   */
  private static final int[] ATTACHMENT_HIGHLIGHT_COLOR_LIGHT_THEME = new int[]{200, 220, 255};
  
  /**
   * The highlight color for attachments in dark theme.
   * This is a blue color suitable for dark backgrounds.
   */
  private static final int[] ATTACHMENT_HIGHLIGHT_COLOR_DARK_THEME = new int[]{100, 150, 200};
  
  /**
   * The color of the progress bar border in dark theme.
   */
  private static final int[] PROGRESS_BAR_BORDER_COLOR_DARK = new int[]{210, 210, 210};
  
  /**
   * The color of the progress bar background in dark theme.
   */
  private static final int[] PROGRESS_BAR_BACKGROUND_COLOR_DARK = new int[]{180, 180, 180};
  
  /**
   * The default selection color for task cards in light theme.
   * This is a Windows-like blue color.
   */
  private static final int[] TASK_CARD_SELECTION_COLOR_LIGHT = new int[]{0, 120, 215};
  
  /**
   * The default selection color for task cards in dark theme.
   * This is a darker color suitable for dark backgrounds.
   */
  private static final int[] TASK_CARD_SELECTION_COLOR_DARK = new int[]{55, 55, 55};
  
  /**
   * The card border color for light theme.
   */
  private static final int[] TASK_CARD_BORDER_COLOR_LIGHT = new int[]{230, 230, 230};
  
  /**
   * The card border color for dark theme.
   */
  private static final int[] TASK_CARD_BORDER_COLOR_DARK = new int[]{80, 80, 80};

  /**
   * Assigned only in the constructor, so the theme is read once for the life of the singleton and
   * later theme switches are not seen. It stays null when no plugin workspace or no theme was
   * available at that moment.
   */
  private ColorTheme colorTheme;
    
  private ThemeColorProvider() {
    // If getPluginWorkspace or getColorTheme returns null, the chain ends empty and colorTheme
    // becomes null instead of throwing.
    this.colorTheme = Optional.ofNullable(PluginWorkspaceProvider.getPluginWorkspace())
        .map(ColorThemeUtilities::getColorTheme)
        .orElse(null);
  }
  
  /**
   * @return <code>true</code> if the current theme is dark and <code>false</code> for
   * light theme. When it cannot be determined, <code>false</code> is returned.
   */
  public boolean isDarkTheme() {
    // A null theme counts as light. Most getters below follow the same rule through the filter on
    // isDarkTheme.
    return colorTheme != null && colorTheme.isDarkTheme();
  }
  
  /**
   * @return the color of hyperlinks.
   */
  public Color getLinkColor() {
    // Both a null theme and a light theme fall through to orElse. Each call returns a new Color,
    // so callers get no shared instance.
    int[] linkColor = Optional.ofNullable(colorTheme)
        .filter(ColorTheme::isDarkTheme)
        .map(t -> LINK_COLOR_DARK_THEME)
        .orElse(LINK_COLOR);
    
    return new Color(linkColor[0], linkColor[1], linkColor[2]);
  }
  
  /**
   * @return the color of group separator: light blue for light theme and light steel blue for dark theme.
   */
  public Color getGroupSeparatorColor() {
    // Unlike the other getters, this returns the shared public Color constants rather than a new
    // instance per call.
    return Optional.ofNullable(colorTheme)
        .filter(ColorTheme::isDarkTheme)
        .map(t -> GROUP_SEPARATOR_COLOR_DARK)
        .orElse(GROUP_SEPARATOR_COLOR);
  }
  
  /**
   * @return the color of the error background.
   */
  public Color getErrorBackgroundColor() {
    int[] errorColor = Optional.ofNullable(colorTheme)
        .filter(ColorTheme::isDarkTheme)
        .map(t -> ERROR_BACKGROUND_COLOR_DARK_THEME)
        .orElse(ERROR_BACKGROUND_COLOR);

    return new Color(errorColor[0], errorColor[1], errorColor[2]);
  }

  /**
   * @return the color used for the xliff validation error scale
   */
  public Color getXliffValidationErrorColor() {
    int[] validationColor = Optional.ofNullable(colorTheme)
        .filter(ColorTheme::isDarkTheme)
        .map(t -> XLIFF_VALIDATION_ERROR_COLOR_DARK)
        .orElse(XLIFF_VALIDATION_ERROR_COLOR_LIGHT);

    return new Color(validationColor[0], validationColor[1], validationColor[2]);
  }
  
  /**
   * @return the background color for the Me card.
   */
  public Color getMeCardBackgroundColor() {
    // These values are inline literals rather than constants: 100,100,100 gray for dark themes and
    // 245,245,245 near-white otherwise.
    int[] meColor = Optional.ofNullable(colorTheme)
        .filter(ColorTheme::isDarkTheme)
        .map(t -> new int[] { 100, 100, 100})
        .orElse(new int[] { 245, 245, 245});
    return new Color(meColor[0], meColor[1], meColor[2]);
  }
  
  /**
   * @return the color of hyperlinks when they are hovered.
   */
  public Color getLinkHoverColor() {
    int[] linkColor = Optional.ofNullable(colorTheme)
        .filter(ColorTheme::isDarkTheme)
        .map(t -> HOVERED_LINK_COLOR_DARK_THEME)
        .orElse(HOVERED_LINK_COLOR);
    
    return new Color(linkColor[0], linkColor[1], linkColor[2]);
  }
  
  /**
   * Gets color of MultiTabDocumentViewTitle border for light theme.
   * It differs for each case described below.
   * 
   * @return the color of MultiTabDocumentViewTitle border for light theme.
   * 
   */
  public Color getViewTabsBorderColor() {
    // This default applies to dark themes and also to a null theme. That differs from the other
    // getters, where a null theme yields the light value.
    int[] viewTabBorderColor = DEFAULT_VIEW_BORDER_COLOR;
    
    if (colorTheme != null && !colorTheme.isDarkTheme()) {
      if (PlatformDetector.isMacOS()) {
        // The macOS blue appearance uses the same RGB, 194,217,239, as the Windows and Linux light
        // value. Any other macOS appearance gets the graphite gray.
        if (OSXAppearanceUtil.isBlueAppearance()) {
          viewTabBorderColor = DEFAULT_VIEW_TABS_BORDER_COLOR_MAC_BLUE;
        } else {
          viewTabBorderColor = DEFAULT_VIEW_TABS_BORDER_COLOR_MAC_GRAPHITE;
        }
      } else {
        viewTabBorderColor = DEFAULT_VIEW_TABS_BORDER_COLOR_LIGHT_THEME;
      }
    }
    
    return new Color(viewTabBorderColor[0], viewTabBorderColor[1], viewTabBorderColor[2]);
  }
  
  /**
   * @return the color of the disclaimer text.
   * Adapts to light or dark theme for optimal readability.
   */
  public Color getDisclaimerColor() {
    int[] disclaimerColor = Optional.ofNullable(colorTheme)
        .filter(ColorTheme::isDarkTheme)
        .map(t -> DISCLAIMER_COLOR_DARK_THEME)
        .orElse(DISCLAIMER_COLOR_LIGHT_THEME);
    
    return new Color(disclaimerColor[0], disclaimerColor[1], disclaimerColor[2]);
  }
  
  /**
   * @return the highlight color for attachments.
   * Adapts to light or dark theme for optimal readability.
   */
  public Color getAttachmentHighlightColor() {
    int[] attachmentColor = Optional.ofNullable(colorTheme)
        .filter(ColorTheme::isDarkTheme)
        .map(t -> ATTACHMENT_HIGHLIGHT_COLOR_DARK_THEME)
        .orElse(ATTACHMENT_HIGHLIGHT_COLOR_LIGHT_THEME);
    
    return new Color(attachmentColor[0], attachmentColor[1], attachmentColor[2]);
  }
  
  /**
   * Gets the hover background color for toolbar buttons.
   * Gray for dark theme, semi-transparent black for light theme.
   * 
   * @return the background color for button hover states
   */
  public Color getButtonHoverBackgroundColor() {
    if (colorTheme != null && colorTheme.isDarkTheme()) {
      return Color.GRAY;
    } else {
      // Alpha 20 out of 255 is about 0.078, so the underlying background stays mostly visible.
      return new Color(0, 0, 0, 20); // 8% opacity
    }
  }
  
  /**
   * Gets the border color for progress bars.
   * 
   * @return the border color for progress bars.
   */
  public Color getProgressBarBorderColor() {
    Color borderColor = null;
    
    if (colorTheme != null && colorTheme.isDarkTheme()) {
      borderColor = new Color(PROGRESS_BAR_BORDER_COLOR_DARK[0], 
                              PROGRESS_BAR_BORDER_COLOR_DARK[1], 
                              PROGRESS_BAR_BORDER_COLOR_DARK[2]);
    } else {
      // A light theme or a null theme gets plain white.
      borderColor = Color.WHITE;
    }
    
    return borderColor;
  }
  
  /**
   * Gets the background color for progress bars.
   * 
   * @return the background color for progress bars.
   */
  public Color getProgressBarBackgroundColor() {
    Color backgroundColor = null;
    
    if (colorTheme != null && colorTheme.isDarkTheme()) {
      backgroundColor = new Color(PROGRESS_BAR_BACKGROUND_COLOR_DARK[0], 
                                  PROGRESS_BAR_BACKGROUND_COLOR_DARK[1], 
                                  PROGRESS_BAR_BACKGROUND_COLOR_DARK[2]);
    } else {
      // A throwaway JProgressBar is created on each call, so the result tracks the look and feel
      // installed at call time.
      backgroundColor = new JProgressBar().getBackground();
    }
    
    return backgroundColor;
  }
  
  /**
   * @return the default text color for labels and other swing components.
   */
  public Color getDefaultTextColor() {
    // This does not depend on colorTheme and works the same when the theme is null.
    return new JLabel().getForeground();
  }
  
  /**
   * @return the selection color for task cards (Windows-like selection).
   * Adapts to light or dark theme for optimal readability.
   */
  public Color getTaskCardSelectionColor() {
    int[] selectionColor = Optional.ofNullable(colorTheme)
        .filter(ColorTheme::isDarkTheme)
        .map(t -> TASK_CARD_SELECTION_COLOR_DARK)
        .orElse(TASK_CARD_SELECTION_COLOR_LIGHT);
    
    return new Color(selectionColor[0], selectionColor[1], selectionColor[2]);
  }
  
  /**
   * @return the border color for task cards.
   * Adapts to light or dark theme.
   */
  public Color getTaskCardBorderColor() {
    int[] borderColor = Optional.ofNullable(colorTheme)
        .filter(ColorTheme::isDarkTheme)
        .map(t -> TASK_CARD_BORDER_COLOR_DARK)
        .orElse(TASK_CARD_BORDER_COLOR_LIGHT);
    
    return new Color(borderColor[0], borderColor[1], borderColor[2]);
  }
}
