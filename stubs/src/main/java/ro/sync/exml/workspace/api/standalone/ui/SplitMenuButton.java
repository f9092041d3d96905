package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Stand-in for the host editor's button with a drop-down menu: a {@link JButton} that shows its
 * menu below itself when pressed.
 */
public class SplitMenuButton extends JButton {
  private static final long serialVersionUID = 1L;

  private final JPopupMenu popupMenu = new JPopupMenu();

  /**
   * The four flags choose the host's look of the button; the stand-in draws a plain button.
   *
   * @param text The text, may be null.
   * @param icon The icon, may be null.
   */
  public SplitMenuButton(String text, Icon icon, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
    super(text, icon);
    addActionListener(e -> popupMenu.show(this, 0, getHeight()));
  }

  /**
   * @param action The action of a new menu item.
   * @return The menu item.
   */
  public JMenuItem add(Action action) {
    return popupMenu.add(action);
  }

  public void addSeparator() {
    popupMenu.addSeparator();
  }
}
