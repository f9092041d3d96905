package com.valtevik.translator.plugin.preferences;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.translator.plugin.ai.PositronModelsProvider;
import com.valtevik.translator.plugin.ai.TranslationConfiguration;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.util.ModelsUIUtil;
import com.valtevik.translator.plugin.ui.util.TextUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Panel that displays a table of configurations with a name column
 * and a model column, plus buttons to Add, Edit and Delete entries in the table.
 */
public class ConfigurationsTablePanel extends JPanel {
  
  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Table component displaying configurations.
   */
  private JTable configurationsTable;
  
  /**
   * Table model for the configurations table.
   */
  private DefaultTableModel tableModel;
  
  /**
   * Button to add a new configuration.
   */
  private JButton addButton;
  
  /**
   * Button to edit the selected configuration.
   */
  private JButton editButton;
  
  /**
   * Button to delete the selected configuration.
   */
  private JButton deleteButton;
  
  /**
   * List of configurations.
   */
  private List<TranslationConfiguration> configurations;
  
  /**
   * Constructor.
   * 
   * @param initialConfigurations Initial list of configurations.
   */
  public ConfigurationsTablePanel(List<TranslationConfiguration> initialConfigurations) {
    super(new GridBagLayout());
    // Copies the list so later changes to the caller's list do not reach the table, and a null
    // list starts empty. Row i of the table always shows configurations.get(i).
    this.configurations = initialConfigurations != null ? 
        new ArrayList<>(initialConfigurations) : new ArrayList<>();
    
    final GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(0, 0, 0, 0);
    
    add(createTablePanel(), gbc);
  }
  
  /**
   * Create the panel with table and buttons.
   * 
   * @return The table panel.
   */
  private JPanel createTablePanel() {
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    
    // Create table model
    String[] columnNames = {
        TRANSLATOR.getTranslation("Name"),
        TRANSLATOR.getTranslation("AI_Model")
    };
    // Cells are read-only, so an entry can only be changed through the configuration dialog.
    tableModel = new DefaultTableModel(columnNames, 0) {
      @Override
      public boolean isCellEditable(int row, int column) {
        return false; // Table cells are not editable
      }
    };
    
    // Create table
    configurationsTable = OxygenUIComponentsFactory.createTable(tableModel);
    configurationsTable.setFillsViewportHeight(true);
    // Single selection, because edit and delete each act on exactly one row, using
    // getSelectedRow().
    configurationsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    configurationsTable.getTableHeader().setReorderingAllowed(false);
    configurationsTable.getTableHeader().setVisible(true);
    
    // Update button states when the selection changes
    configurationsTable.getSelectionModel().addListSelectionListener(e -> {
      // Ignores the events fired while a selection gesture is still in progress. Buttons are
      // updated once the selection settles.
      if (!e.getValueIsAdjusting()) {
        updateButtonStates();
      }
    });
    // Add double-click listener to edit row
    configurationsTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          int selectedRow = configurationsTable.getSelectedRow();
          // A double-click can happen when no row is selected, so there is nothing to edit.
          if (selectedRow != -1) {
            editConfiguration();
          }
        }
      }
    });
    
    // Populate table
    updateTableData();
    
    // Add table to scroll pane
    JScrollPane scrollPane = new JScrollPane(configurationsTable);
    // Preferred size of 500 x 150 pixels. In BorderLayout CENTER the scroll pane still grows with
    // the panel.
    scrollPane.setPreferredSize(new Dimension(500, 150));
    panel.add(scrollPane, BorderLayout.CENTER);
    
    // Create buttons panel
    JPanel buttonsPanel = createButtonsPanel();
    panel.add(buttonsPanel, BorderLayout.SOUTH);
    
    return panel;
  }
  
  /**
   * Create the buttons panel with Add, Edit and Delete buttons.
   * 
   * @return Buttons panel.
   */
  private JPanel createButtonsPanel() {
    JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    
    // Add button
    addButton = new JButton(new AbstractAction(TRANSLATOR.getTranslation("Add") + "...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        addConfiguration();
      }
    });
    buttonsPanel.add(addButton);
    
    // Edit button
    editButton = new JButton(new AbstractAction(TRANSLATOR.getTranslation("Edit")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        editConfiguration();
      }
    });
    // Starts disabled because no row is selected when the panel is built.
    editButton.setEnabled(false);
    buttonsPanel.add(editButton);
    
    // Delete button
    deleteButton = new JButton(new AbstractAction(TRANSLATOR.getTranslation("Delete")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        deleteConfiguration();
      }
    });
    // Starts disabled for the same reason as the Edit button.
    deleteButton.setEnabled(false);
    buttonsPanel.add(deleteButton);
    
    return buttonsPanel;
  }
  
  /**
   * Update the state of the buttons based on selection.
   */
  private void updateButtonStates() {
    boolean hasSelection = configurationsTable.getSelectedRow() != -1;
    
    // Ensure edit button is only enabled when something is selected
    editButton.setEnabled(hasSelection);
    
    // Ensure delete button is only enabled when something is selected
    deleteButton.setEnabled(hasSelection);
  }
  
  /**
   * Add a new configuration.
   */
  private void addConfiguration() {
    // Passes null as the entry when adding, where editing passes the selected entry. The current
    // list is handed over as the existing configurations.
    ConfigurationDialog dialog = new ConfigurationDialog(null, this.configurations);
    dialog.setVisible(true);
    
    // A cancelled dialog leaves the list and table untouched.
    if (dialog.isConfirmed()) {
      configurations.add(dialog.getConfiguration());
      updateTableData();
    }
  }
  
  /**
   * Edit the selected configuration.
   */
  private void editConfiguration() {
    int selectedRow = configurationsTable.getSelectedRow();
    if (selectedRow == -1) {
      return;
    }
    
    // The row index is used directly as the list index. This relies on the rows being in list
    // order, which updateTableData keeps.
    TranslationConfiguration config = configurations.get(selectedRow);
    ConfigurationDialog dialog = new ConfigurationDialog(config, this.configurations);
    dialog.setVisible(true);
    
    if (dialog.isConfirmed()) {
      // Replaces the entry at the same index so the entry keeps its position in the list.
      configurations.set(selectedRow, dialog.getConfiguration());
      updateTableData();
    }
  }
  
  /**
   * Delete the selected configuration.
   */
  private void deleteConfiguration() {
    int selectedRow = configurationsTable.getSelectedRow();
    if (selectedRow == -1) {
      return;
    }
    
    TranslationConfiguration configToDelete = configurations.get(selectedRow);
    String configName = configToDelete.getConfigurationName();
    String warningMessage = TextUtil.formatText("Delete_Configuration_Warning", configName);
    
    // The Delete option returns 1 and Cancel returns 0. Only a result of 1 removes the entry.
    if (PluginWorkspaceProvider.getPluginWorkspace().showConfirmDialog(
        TRANSLATOR.getTranslation("Delete_Configuration_Title"),
        warningMessage,
        new String[]{TRANSLATOR.getTranslation("Delete"), TRANSLATOR.getTranslation("Cancel")},
        new int[]{1, 0}) == 1) {
      
      // Removes by index, which is the int overload and not removal by object.
      configurations.remove(selectedRow);
      updateTableData();
    }
  }
  
  /**
   * Update the data displayed in the table.
   */
  private void updateTableData() {
    // Clear existing rows
    tableModel.setRowCount(0);
    
    // Add rows for current configurations
    for (TranslationConfiguration config : configurations) {
      // Rows are rebuilt in list order after every change, which keeps the row-to-index mapping
      // intact.
      String modelDisplay = formatModelDisplay(config.getTranslationModel());
      tableModel.addRow(new Object[] {
          config.getConfigurationName(),
          modelDisplay
      });
    }
  }
  
  /**
   * Format the model ID for display.
   * 
   * @param modelId The AI model ID.
   * @return The formatted model display string.
   */
  private String formatModelDisplay(String modelId) {
    // A configuration with no model shows an empty cell.
    if (modelId == null || modelId.isEmpty()) {
      return "";
    }
    
    ModelDescriptor model = PositronModelsProvider.getModelById(modelId);
    if (model != null) {
      // Known models are shown together with their provider category.
      String category = PositronModelsProvider.getProviderForModel(modelId);
      return ModelsUIUtil.formatModelDisplayWithCategory(model, category);
    } else {
      // An id the models provider does not know is shown as-is, so the entry stays visible.
      return modelId;
    }
  }
  
  /**
   * Gets the list of configurations.
   * 
   * @return List of configurations.
   */
  public List<TranslationConfiguration> getConfigurations() {
    // Returns a copy, so callers cannot change the panel's list without going through
    // setConfigurations.
    return new ArrayList<>(configurations);
  }
  
  /**
   * Sets the list of configurations.
   * 
   * @param configurations List of configurations to set.
   */
  public void setConfigurations(List<TranslationConfiguration> configurations) {
    // Same copying and null handling as the constructor. The table is redrawn from the new list.
    this.configurations = configurations != null ? new ArrayList<>(configurations) : new ArrayList<>();
    updateTableData();
  }
}
