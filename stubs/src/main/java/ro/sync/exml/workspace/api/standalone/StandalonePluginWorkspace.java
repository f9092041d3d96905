package ro.sync.exml.workspace.api.standalone;

import javax.swing.Action;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;

/**
 * Stand-in for the host editor's workspace API of the standalone application: views, menus,
 * editors, preferences folder, messages and project.
 */
public interface StandalonePluginWorkspace extends PluginWorkspace {

  /**
   * @param customizer Called for each view the host builds.
   */
  void addViewComponentCustomizer(ViewComponentCustomizer customizer);

  /**
   * @param viewId       The view id.
   * @param requestFocus Whether the view gets the focus.
   */
  void showView(String viewId, boolean requestFocus);

  /**
   * @param customizer Called with the main menu bar.
   */
  void addMenuBarCustomizer(MenuBarCustomizer customizer);

  /**
   * @param action An action of the host.
   * @return The action's id, or null.
   */
  String getOxygenActionID(Action action);

  /**
   * @param listener    Told about opened editors.
   * @param editingArea The editing area.
   */
  void addEditorChangeListener(WSEditorChangeListener listener, int editingArea);

  /**
   * @return The folder of the preferences.
   */
  String getPreferencesDirectory();

  /**
   * @return The plug-in's translated messages.
   */
  PluginResourceBundle getResourceBundle();

  /**
   * @return The project.
   */
  ProjectController getProjectManager();
}
