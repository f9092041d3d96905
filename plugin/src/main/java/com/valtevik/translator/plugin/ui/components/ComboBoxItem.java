package com.valtevik.translator.plugin.ui.components;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;

import java.util.Objects;

import lombok.Getter;

/**
 * Represents an item in the combo box that can be either a header or a selectable model.
 */
public class ComboBoxItem {
  /**
   * The category 
   */
  @Getter
  private final String category;

  /**
   * The model info
   */
  @Getter
  private final ModelDescriptor modelDescriptor;

  /**
   * Constructor for header items
   * 
   * @param category The header text
   */
  public ComboBoxItem(String category, ModelDescriptor modelDescriptor) {
    // With a null descriptor this is a header. With a descriptor it is a selectable item that also
    // carries its category.
    this.category = category;
    this.modelDescriptor = modelDescriptor;
  }

  /**
   * Constructor for selectable model items
   * 
   * @param modelDescriptor The model
   * @param isHeader Boolean flag to differentiate from the header constructor
   * (not used)
   */
  public ComboBoxItem(ModelDescriptor modelDescriptor, boolean isHeader) {
    // isHeader is ignored. Items built here never have a category.
    this.category = null;
    this.modelDescriptor = modelDescriptor;
  }

  /**
   * @return The value for this item (model value or null for headers)
   */
  public String getValue() {
    // A null value marks a header. GroupedComboBoxModel refuses to select such items.
    return modelDescriptor != null ? modelDescriptor.getId() : null;
  }

  /**
   * @return The text to display for this item
   */
  public String getDisplayText() {
    // The UI label is preferred over the id. Null only when there is no descriptor.
    String toRet = null;

    if (modelDescriptor != null) {
      if (modelDescriptor.getUiLabel() != null) {
        toRet = modelDescriptor.getUiLabel();
      } else {
        toRet = modelDescriptor.getId();
      }
    }

    return toRet;
  }

  /**
   * @return The tooltip text for this item
   */
  public String getDescription() {
    return modelDescriptor != null ? modelDescriptor.getDescription() : null;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    ComboBoxItem that = (ComboBoxItem) obj;
    // Equality uses only category and model id, so the same model under two categories gives two
    // distinct items. hashCode uses the same two fields.
    return Objects.equals(category, that.category) &&
        Objects.equals(getValue(), that.getValue());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getValue(), category);
  }

}
