package ro.sync.exml.plugin.option;

import javax.swing.JComponent;

import ro.sync.exml.workspace.api.PluginWorkspace;

/**
 * Stand-in for the host editor's plug-in extension that adds a page to the preferences.
 */
public abstract class OptionPagePluginExtension {

  /**
   * @param pluginWorkspace The workspace.
   * @return The page component.
   */
  public abstract JComponent init(PluginWorkspace pluginWorkspace);

  /**
   * Saves the page's values.
   *
   * @param pluginWorkspace The workspace.
   */
  public abstract void apply(PluginWorkspace pluginWorkspace);

  /**
   * Puts the default values in the page.
   */
  public abstract void restoreDefaults();

  /**
   * @return The page title.
   */
  public abstract String getTitle();

  /**
   * @return The keys of the options that a project can hold.
   */
  public abstract String[] getProjectLevelOptionKeys();

  /**
   * @return The page key.
   */
  public abstract String getKey();
}
