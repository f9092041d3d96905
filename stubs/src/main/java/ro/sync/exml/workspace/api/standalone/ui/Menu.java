package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.JMenu;

/**
 * Stand-in for the host editor's menu component: a plain {@link JMenu}.
 */
public class Menu extends JMenu {
  private static final long serialVersionUID = 1L;

  /**
   * @param text The menu name.
   */
  public Menu(String text) {
    super(text);
  }
}
