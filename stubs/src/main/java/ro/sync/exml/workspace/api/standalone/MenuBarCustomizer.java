package ro.sync.exml.workspace.api.standalone;

import javax.swing.JMenuBar;

/**
 * Stand-in for the host editor's hook that changes the main menu bar.
 */
@FunctionalInterface
public interface MenuBarCustomizer {

  /**
   * @param mainMenuBar The main menu bar.
   */
  void customizeMainMenu(JMenuBar mainMenuBar);
}
