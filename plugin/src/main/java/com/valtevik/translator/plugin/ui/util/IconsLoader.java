package com.valtevik.translator.plugin.ui.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads the icons named in {@link Icons} from the plugin's resources.
 */
public class IconsLoader {

  /**
   * Only the static method is used, so the class is never instantiated.
   */
  private IconsLoader() {
  }

  /**
   * Loads an icon from the plugin's resources.
   *
   * @param path The absolute resource path of the icon, one of the {@link Icons} constants.
   * @return The icon, or <code>null</code> if the resource is absent.
   */
  public static Icon loadIcon(String path) {
    URL resource = IconsLoader.class.getResource(path);
    return resource != null ? new ImageIcon(resource) : null;
  }
}
