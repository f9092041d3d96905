package ro.sync.exml.workspace.api;

import standin.workspace.StandInWorkspace;

/**
 * Stand-in for the host editor's holder of the plug-in workspace. When no host has set a
 * workspace, one {@link StandInWorkspace} is created, so the plug-in's code also runs on its own.
 */
public final class PluginWorkspaceProvider {
  private static PluginWorkspace pluginWorkspace;

  private PluginWorkspaceProvider() {
  }

  /**
   * @return The workspace set by the host, else the stand-in workspace.
   */
  public static synchronized PluginWorkspace getPluginWorkspace() {
    if (pluginWorkspace == null) {
      pluginWorkspace = new StandInWorkspace();
    }
    return pluginWorkspace;
  }

  /**
   * @param workspace The workspace of the host.
   */
  public static synchronized void setPluginWorkspace(PluginWorkspace workspace) {
    pluginWorkspace = workspace;
  }
}
