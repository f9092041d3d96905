package ro.sync.exml.workspace.api.standalone;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Stand-in for the host editor's description of a view: id, component, title and icon.
 */
public class ViewInfo {
  private final String viewID;
  private JComponent component;
  private String title;
  private Icon icon;

  /**
   * @param viewID The view id.
   */
  public ViewInfo(String viewID) {
    this.viewID = viewID;
  }

  public String getViewID() {
    return viewID;
  }

  public JComponent getComponent() {
    return component;
  }

  public void setComponent(JComponent component) {
    this.component = component;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
  }
}
