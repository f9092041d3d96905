package com.valtevik.translator.plugin.ui.components;

import java.util.Objects;

import javax.swing.DefaultComboBoxModel;

/**
 * Custom combo box model that prevents non-selectable items from being selected
 */
public class GroupedComboBoxModel extends DefaultComboBoxModel<ComboBoxItem> {
  private static final long serialVersionUID = 1L;
  
  @Override
  public void setSelectedItem(Object anObject) {
    // Prevent selection of headers
    if (anObject instanceof ComboBoxItem) {
      ComboBoxItem item = (ComboBoxItem) anObject;
      // Headers are ignored silently and the current selection stays. Non-item objects and null go
      // to the default behavior.
      if (item.getValue() == null) {
        return; // Don't select headers
      }
    }
    super.setSelectedItem(anObject);
  }
  
  /**
   * @return The selected model value
   */
  public String getSelectedModelValue() {
    Object selected = getSelectedItem();
    if (selected instanceof ComboBoxItem) {
      ComboBoxItem item = (ComboBoxItem) selected;
      return item.getValue();
    }
    return null;
  }
  
  /**
   * Sets selection to a specific model by value
   * 
   * @param modelValue The model value to select
   */
  public void setSelectedModelValue(String modelValue) {
    for (int i = 0; i < getSize(); i++) {
      ComboBoxItem item = getElementAt(i);
      // The first match wins. A null argument matches the first header, which is then refused, so
      // the selection does not change. An unknown value also leaves the selection unchanged.
      if (Objects.equals(item.getValue(), modelValue)) {
        setSelectedItem(item);
        break;
      }
    }
  }
  
  /**
   * Find a model by its value
   * 
   * @param modelValue The value to search for
   * @return The ComboBoxItem with matching value, or null
   */
  public ComboBoxItem getItemByModelValue(String modelValue) {
    ComboBoxItem toRet = null;
    
    for (int i = 0; i < getSize(); i++) {
      ComboBoxItem item = getElementAt(i);
      // Unlike setSelectedModelValue, headers are skipped, so a null argument returns null. The
      // first match wins on duplicates.
      if (item.getValue() != null && item.getValue().equals(modelValue)) {
        toRet = item;
        break;
      }
    }

    return toRet;
  }
}
