package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.table.TableModel;

/**
 * Stand-in for the host editor's factory of Swing components: plain Swing components.
 */
public final class OxygenUIComponentsFactory {
  private OxygenUIComponentsFactory() {
  }

  public static JMenuItem createMenuItem(Action action) {
    return new JMenuItem(action);
  }

  public static Menu createMenu(String text) {
    return new Menu(text);
  }

  public static JTable createTable(TableModel model) {
    return new JTable(model);
  }

  /**
   * @param action   The action.
   * @param showText Whether the action's name is shown beside its icon.
   * @return The button.
   */
  public static JButton createToolbarButton(Action action, boolean showText) {
    JButton button = new JButton(action);
    button.setHideActionText(!showText);
    return button;
  }

  public static JButton createButton(Action action) {
    return new JButton(action);
  }

  public static <T> JComboBox<T> createComboBox(ComboBoxModel<T> model) {
    return new JComboBox<>(model);
  }

  /**
   * Creates a tool tip for the component that shows the line breaks of its text.
   *
   * @param component The component.
   * @return The tool tip.
   */
  public static JToolTip installMultilineTooltip(JComponent component) {
    JToolTip toolTip = new JToolTip() {
      private static final long serialVersionUID = 1L;

      @Override
      public void setTipText(String tipText) {
        if (tipText != null && !tipText.startsWith("<html>")) {
          tipText = "<html>" + tipText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
              .replace("\n", "<br>") + "</html>";
        }
        super.setTipText(tipText);
      }
    };
    toolTip.setComponent(component);
    return toolTip;
  }
}
