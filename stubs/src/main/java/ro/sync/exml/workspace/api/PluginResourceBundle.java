package ro.sync.exml.workspace.api;

/**
 * Stand-in for the host editor's access to a plug-in's translated messages.
 */
public interface PluginResourceBundle {

  /**
   * @param key The message key.
   * @return The message, or the key when there is none.
   */
  String getMessage(String key);
}
