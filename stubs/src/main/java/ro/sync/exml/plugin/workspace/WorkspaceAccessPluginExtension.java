package ro.sync.exml.plugin.workspace;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Stand-in for the host editor's plug-in extension that gets the workspace at start.
 */
public interface WorkspaceAccessPluginExtension {

  /**
   * Called when the application has started.
   *
   * @param pluginWorkspaceAccess The workspace.
   */
  void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess);

  /**
   * Called when the application closes.
   *
   * @return true when the application may close.
   */
  boolean applicationClosing();
}
