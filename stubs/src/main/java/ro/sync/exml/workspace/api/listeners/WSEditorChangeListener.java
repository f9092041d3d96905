package ro.sync.exml.workspace.api.listeners;

import java.net.URL;

/**
 * Stand-in for the host editor's listener of opened editors.
 */
public abstract class WSEditorChangeListener {

  /**
   * Called after an editor was opened.
   *
   * @param editorLocation The opened file.
   */
  public void editorOpened(URL editorLocation) {
  }
}
