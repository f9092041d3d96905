package ro.sync.exml.workspace.api.util;

import java.net.URL;

/**
 * Stand-in for the host editor's utility API.
 */
public interface UtilAccess {

  /**
   * Expands editor variables such as ${home} and ${pd} (the project folder).
   *
   * @param text       The text with variables.
   * @param currentUrl The current file, may be null.
   * @return The text with the variables expanded.
   */
  String expandEditorVariables(String text, URL currentUrl);
}
