/*
 * Holds classpath resource paths of the plugin's icon images as string constants, and the private
 * constructor keeps the class from being instantiated, so it is used only through its static
 * fields.
 */
package com.valtevik.translator.plugin.ui.util;

/**
 * Constants class for icons.
 */
public class Icons {

  /**
   * Each path begins with a slash, which makes it absolute from the classpath root when passed to
   * Class.getResource.
   */
  public static final String ADD = "/static/Add16.png";
  public static final String EDIT = "/static/Edit16.png";
  public static final String RESUME = "/static/ApplyStyleSheet16.png";
  public static final String DELETE = "/static/XLIFFTrashIconStatusBar16.png";
  public static final String FILE_CHOOSER_ICON = "/images/Open16.png";
  public static final String SETTINGS = "/static/SettingsToolbar16.png";

  public static final String DOWNLOAD = "/static/StageSelected16.png";

  public static final String STOP = "/static/XLIFFStop16.png";
  public static final String REMOVE = "/static/Remove16.png";
  public static final String POSITRON = "/static/PositronConnect24.png";
  public static final String AI_AGENT = "/static/AIAgentChat24.png";
  public static final String ERROR_ICON = "/static/Error16.png";

  public static final String PLUGIN_ICON = "/static/DockableFrameAITranslator16.png";
  public static final String RELOAD = "/static/Refresh16.png";

  public static final String QUESTION_ICON = "/images/Help32.png";
  public static final String SMALL_WARNING_ICON = "/static/Warning10.png";


  /**
   * Empty private constructor, so no instance can be created from outside.
   */
  private Icons() {
  }
}
