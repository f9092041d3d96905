package ro.sync.exml.workspace.api.standalone.project;

import java.io.File;

/**
 * Stand-in for the host editor's project API.
 */
public interface ProjectController {

  /**
   * @param folders The folders whose content changed.
   */
  void refreshFolders(File[] folders);
}
