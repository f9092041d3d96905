package com.valtevik.translator.plugin.ui.components;

import com.valtevik.translator.plugin.ui.util.ThemeColorProvider;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Custom renderer for grouped combo box items Handles both header/group labels
 * and selectable items
 */
public class GroupComboBoxRenderer implements ListCellRenderer<ComboBoxItem> {

  /**
   * One label is reused for every cell. Each branch therefore sets font and tooltip explicitly so
   * values from a previous cell do not carry over.
   */
  private final DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

  @Override
  public Component getListCellRendererComponent(JList<? extends ComboBoxItem> list, ComboBoxItem value, int index,
      boolean isSelected, boolean cellHasFocus) {
    JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected,
        cellHasFocus);

    // Header: no model value but a category.
    if (value != null && value.getValue() == null && value.getCategory() != null) {
      // Category header item
      renderer.setText(value.getCategory());
      renderer.setToolTipText(value.getCategory());

      // Category header styling
      renderer.setFont(renderer.getFont().deriveFont(Font.BOLD));
      renderer.setForeground(ThemeColorProvider.getInstance().getGroupSeparatorColor());
      renderer.setBackground(UIManager.getColor("ComboBox.background"));
    } else if (value != null && value.getValue() != null) {
      // Model item
      boolean isInDropdown = index >= 0;

      if (isInDropdown) {
        // In dropdown with indentation
        renderer.setText("    " + value.getDisplayText());
      } else {
        // In collapsed field - show model name with category
        String textInField = value.getDisplayText();
        if (value.getCategory() != null) {
          // For example, "label [category]", so the collapsed field still shows the group.
          textInField = textInField + " [" + value.getCategory() + "]";
        }
        renderer.setText(textInField);
      }

      renderer.setFont(renderer.getFont().deriveFont(Font.PLAIN));
      renderer.setEnabled(true);

      // Set tooltip with description if available
      String itemTooltip = value.getDescription();
      if (itemTooltip != null) {
        // Use HTML for better multiline tooltip support
        renderer.setToolTipText("<html><body style='width:400px;'>" + itemTooltip + "</html>");
      } else {
        renderer.setToolTipText(null);
      }
    }

    // A null value or an item with neither value nor category keeps the default rendering.
    return renderer;
  }
}
