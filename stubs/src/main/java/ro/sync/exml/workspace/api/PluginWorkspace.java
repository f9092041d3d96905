package ro.sync.exml.workspace.api;

import java.io.File;
import java.net.URL;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Stand-in for the host editor's workspace API as a plug-in sees it.
 */
public interface PluginWorkspace {

  /**
   * @return The storage of the options.
   */
  WSOptionsStorage getOptionsStorage();

  void showErrorMessage(String message);

  /**
   * @param message The message.
   * @param cause   The cause, may be null.
   */
  void showErrorMessage(String message, Throwable cause);

  void showInformationMessage(String message);

  /**
   * Shows a question with one button per answer.
   *
   * @param title   The title.
   * @param message The message.
   * @param buttons The button names.
   * @param ids     The id returned for each button.
   * @return The id of the pressed button, or -1 when the dialog was closed.
   */
  int showConfirmDialog(String title, String message, String[] buttons, int[] ids);

  /**
   * Shows the preferences dialog.
   *
   * @param pageKeys       The keys of the pages to show.
   * @param pageKeyToSelect The key of the page to select.
   * @param showChildren   Whether child pages are shown too.
   */
  void showPreferencesPages(String[] pageKeys, String pageKeyToSelect, boolean showChildren);

  /**
   * @param title       The dialog title.
   * @param extensions  The file extensions to show.
   * @param description The description of the extensions.
   * @param save        true for a save dialog, false for an open dialog.
   * @return The chosen file, or null.
   */
  File chooseFile(String title, String[] extensions, String description, boolean save);

  /**
   * @param initialFile The file selected first, may be null.
   * @param title       The dialog title.
   * @param extensions  The file extensions to show.
   * @param description The description of the extensions.
   * @param save        true for a save dialog, false for an open dialog.
   * @return The chosen file, or null.
   */
  File chooseFile(File initialFile, String title, String[] extensions, String description, boolean save);

  /**
   * @return The main frame of the application (a {@link java.awt.Frame}).
   */
  Object getParentFrame();

  /**
   * @return Utility methods.
   */
  UtilAccess getUtilAccess();

  /**
   * Opens a file in an editor.
   *
   * @param url The file.
   * @return true when it was opened.
   */
  boolean open(URL url);
}
