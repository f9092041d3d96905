package com.valtevik.translator.plugin.preferences;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.translator.plugin.ai.ModelIdentifierUtil;
import com.valtevik.translator.plugin.ai.PositronModelsProvider;
import com.valtevik.translator.plugin.ai.TranslationConfiguration;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.components.ComboBoxItem;
import com.valtevik.translator.plugin.ui.components.GroupedComboBoxModel;
import com.valtevik.translator.plugin.ui.components.MultilineLabel;
import com.valtevik.translator.plugin.ui.util.IconsLoader;
import com.valtevik.translator.plugin.ui.util.ModelsUIUtil;
import com.valtevik.translator.plugin.ui.util.TextUtil;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;

/**
 * Dialog for creating and editing translation configurations
 */
public class ConfigurationDialog extends OKCancelDialog {
  
  /**
   * Index for "None" model in combo boxes
   */
  private static final int NONE_MODEL_INDEX = 0;
  
  private static final long serialVersionUID = 1L;
  
  /** Configuration name field */
  private JTextField configNameField;
  /** Flag if the dialog was confirmed */
  private boolean isConfirmed = false;
  /** Translation model selection */
  private JComboBox<ComboBoxItem> translationModelCombo;
  /** Checkbox for enabling quality checks */
  private JCheckBox qualityChecksCheckbox;
  /** Quality check model selection */
  private JComboBox<ComboBoxItem> checkQualityModelCombo;
  /** First retry model selection */
  private JComboBox<ComboBoxItem> firstRetryCombo;
  /** Second retry model selection */
  private JComboBox<ComboBoxItem> secondRetryCombo;
  /** Third retry model selection */
  private JComboBox<ComboBoxItem> thirdRetryCombo;
  /** Warning label for structured output support */
  private JLabel structuredOutputWarningLabel;
  /** List of components that should be disabled when quality checks are disabled */
  private List<JComponent> qualityCheckComponents;
  /** List of existing configurations used for name validation */
  private List<TranslationConfiguration> existingConfigurations;
  /** Original configuration being edited (null for new configuration) */
  private TranslationConfiguration originalConfig;
  
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Constructor for the configuration dialog
   * 
   * @param config The configuration to edit or null for a new configuration
   * @param existingConfigurations List of existing configurations for validation
   */
  public ConfigurationDialog(TranslationConfiguration config, List<TranslationConfiguration> existingConfigurations) {
    // The dialog is modal and uses the workspace frame as its owner.
    super((Frame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(), 
          TRANSLATOR.getTranslation(config == null ? "Add_Configuration" : "Edit_Configuration"), 
          true);
    
    // A null list becomes empty, so the duplicate-name check in OkAction then never finds a match.
    this.existingConfigurations = existingConfigurations != null ? 
                                 existingConfigurations : new ArrayList<>();
    
    // Stored before initComponents and setupActions because setupActions reads it to decide which
    // change listeners to register.
    this.originalConfig = config;
    
    // Initialize UI components
    initComponents();
    
    // Load configuration if editing existing one
    loadConfiguration(config);
    
    // Setup actions and validation
    setupActions();
    
    // Pack and center the dialog
    pack();
    // Set after pack so the size fixed by the layout stays as it is.
    setResizable(false);
    setLocationRelativeTo(getParent());
  }
  
  /**
   * Check if dialog was confirmed with OK
   * 
   * @return true if the dialog was confirmed with OK
   */
  public boolean isConfirmed() {
    return isConfirmed;
  }
  
  /**
   * Initialize dialog components
   */
  private void initComponents() {
    // Create the main panel with GridBagLayout
    JPanel mainPanel = new JPanel(new GridBagLayout());
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    
    // Initialize the quality check components list
    qualityCheckComponents = new ArrayList<>();
    
    // Description panel
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 3;
    gbc.weightx = 1.0;
    JTextArea descriptionTextArea = new MultilineLabel(TRANSLATOR.getTranslation("Configuration_Dialog_Description"));
    mainPanel.add(descriptionTextArea, gbc);
    
    // General Settings Header
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 3;
    // GridBagLayout copies the constraints (insets included) on each add, so changing gbc
    // afterwards leaves components already added as they were.
    gbc.insets.top = 11;
    JLabel generalSettingsLabel = new JLabel("<html><b>" + TRANSLATOR.getTranslation("General_Settings") + "</b></html>");
    mainPanel.add(generalSettingsLabel, gbc);
    // Only header rows get the larger top gap; following rows return to a smaller spacing.
    gbc.insets.top = 3;
    
    // Configuration name field
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.gridy++;
    JLabel nameLabel = new JLabel(TRANSLATOR.getTranslation("Configuration_Name") + ":");
    mainPanel.add(nameLabel, gbc);
    
    // Create name field with reasonable width
    configNameField = new JTextField(30);
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    mainPanel.add(configNameField, gbc);
    
    // Translation model
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    JLabel modelLabel = new JLabel(TRANSLATOR.getTranslation("Translation_Model") + ":");
    mainPanel.add(modelLabel, gbc);
    
    // Use ModelsUIUtil for creating the grouped combo box
    translationModelCombo = ModelsUIUtil.createGroupedModelsComboBox(PositronModelsProvider.getAllModels());
    // Starts on the first real model rather than a group header, so a new configuration never
    // begins with a header selected.
    selectFirstAvailableModel(translationModelCombo);
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    mainPanel.add(translationModelCombo, gbc);
    
    // Quality Checks Header
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 3;
    gbc.insets.top = 11;
    JLabel qualityChecksLabel = new JLabel("<html><b>" + TRANSLATOR.getTranslation("Quality_Checks") + "</b></html>");
    mainPanel.add(qualityChecksLabel, gbc);
    
    // Enable quality checks
    gbc.gridx = 0;
    gbc.insets.top = 5;
    gbc.gridy++;
    gbc.gridwidth = 3;
    qualityChecksCheckbox = new JCheckBox(TRANSLATOR.getTranslation("Enable_Quality_Checks"));
    qualityChecksCheckbox.addActionListener(e -> updateQualityChecksState());
    mainPanel.add(qualityChecksCheckbox, gbc);
    
    // Quality checks description - added as disabled component
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 3;
    // Zero top inset keeps the description close to the checkbox above it; the left inset of 25
    // indents it under that checkbox.
    gbc.insets = new Insets(0, 25, 5, 5); // Indentation
    JTextArea qualityChecksDescription = new MultilineLabel(TRANSLATOR.getTranslation("Quality_Checks_Description"));
    qualityCheckComponents.add(qualityChecksDescription);
    mainPanel.add(qualityChecksDescription, gbc);
    // Later rows keep the 25 indent but get a normal top gap again.
    gbc.insets = new Insets(5, 25, 5, 5); // Indentation

    
    // Reset gridwidth for subsequent components
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.gridy++;
    
    // Check quality model
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.gridy++;
    gbc.weightx = 0;
    JLabel checkModelLabel = new JLabel(TRANSLATOR.getTranslation("Check_Quality_Model") + ":");
    qualityCheckComponents.add(checkModelLabel);
    mainPanel.add(checkModelLabel, gbc);
    
    // Create panel for quality check model with warning icon
    JPanel checkQualityModelPanel = createQualityCheckModelPanel();
    
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    // JPanel.setEnabled does not reach its children, so the combo inside this panel is also
    // enabled or disabled directly in updateQualityChecksState.
    qualityCheckComponents.add(checkQualityModelPanel);
    mainPanel.add(checkQualityModelPanel, gbc);
    
    // Retry models description - added as disabled component
    gbc.gridx = 0;
    gbc.gridwidth = 3;
    gbc.gridy++;
    gbc.insets = new Insets(5, 25, 5, 5); // Indentation
    JTextArea retryModelsDescription = new MultilineLabel(TRANSLATOR.getTranslation("Select_Models_Sequentially"));
    qualityCheckComponents.add(retryModelsDescription);
    mainPanel.add(retryModelsDescription, gbc);

    
    // Create the retry model combo boxes with "None" option
    firstRetryCombo = createGroupedComboBoxWithNone();
    secondRetryCombo = createGroupedComboBoxWithNone();
    thirdRetryCombo = createGroupedComboBoxWithNone();
    
    // Reset gridwidth for retry models
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    JLabel firstLabel = new JLabel(TRANSLATOR.getTranslation("First_Retry") + ":");
    qualityCheckComponents.add(firstLabel);
    mainPanel.add(firstLabel, gbc);
    
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    // Retry combos are kept out of qualityCheckComponents because updateQualityChecksState toggles
    // them directly.
    mainPanel.add(firstRetryCombo, gbc);
    
    // Second retry model
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.gridy++;
    gbc.weightx = 0;
    JLabel secondLabel = new JLabel(TRANSLATOR.getTranslation("Second_Retry") + ":");
    qualityCheckComponents.add(secondLabel);
    mainPanel.add(secondLabel, gbc);
    
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    mainPanel.add(secondRetryCombo, gbc);
    
    // Third retry model
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.gridy++;
    gbc.weightx = 0;
    JLabel thirdLabel = new JLabel(TRANSLATOR.getTranslation("Third_Retry") + ":");
    qualityCheckComponents.add(thirdLabel);
    mainPanel.add(thirdLabel, gbc);
    
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    // Only the last row gets the extra bottom space, which separates the form from the dialog
    // buttons.
    gbc.insets.bottom = 11;
    mainPanel.add(thirdRetryCombo, gbc);
    
    // Add the main panel to the dialog content pane
    add(mainPanel);
    
    // Pack and size the dialog
    pack();
  }
  
  /**
   * Setup actions and validation
   */
  private void setupActions() {
    // Disable OK button initially and based on changes
    getOkButton().setEnabled(false);
    
    // Add document listener to the name field to enable/disable the OK button
    configNameField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent e) {
        // Plain text fields report text edits through insert and remove. This covers attribute
        // changes for completeness.
        checkForChanges();
      }
      
      @Override
      public void removeUpdate(DocumentEvent e) {
        checkForChanges();
      }
      
      @Override
      public void insertUpdate(DocumentEvent e) {
        checkForChanges();
      }
    });
    
    // Add action listener to check quality model combo
    checkQualityModelCombo.addActionListener(e -> {
      // Update warning visibility
      updateStructuredOutputWarning();
    });
    
    // Add action listener to quality checks checkbox
    qualityChecksCheckbox.addActionListener(e -> {
      // Update warning visibility when quality checks are enabled/disabled
      updateStructuredOutputWarning();
    });
    
    // Only add checkForChanges action listeners if we're editing an existing configuration
    if (originalConfig != null) {
      // Add action listeners to track changes in all fields
      translationModelCombo.addActionListener(e -> checkForChanges());
      // Change tracking on the other fields is registered only when editing. For a new
      // configuration, only the name field controls the OK button.
      qualityChecksCheckbox.addActionListener(e -> checkForChanges());
      checkQualityModelCombo.addActionListener(e -> checkForChanges());
      
      // Add listeners to retry model combos
      firstRetryCombo.addActionListener(e -> checkForChanges());
      secondRetryCombo.addActionListener(e -> checkForChanges());
      thirdRetryCombo.addActionListener(e -> checkForChanges());
    }
  }
  
  /**
   * Validates the form on OK and closes the dialog only when it is accepted
   */
  @Override
  protected void doOK() {
    new OkAction().actionPerformed(null);
    if (isConfirmed) {
      super.doOK();
    }
  }
  
  /**
   * Check for changes to enable/disable the OK button
   */
  private void checkForChanges() {
    // The name is trimmed, so a name of spaces only counts as empty and keeps OK disabled.
    String configName = configNameField.getText().trim();
    if (configName.isEmpty()) {
      getOkButton().setEnabled(false);
      return;
    }
    
    // For an edit, this is overridden below, and OK stays enabled only when the form differs from
    // the original.
    getOkButton().setEnabled(true);
    
    // If we're creating a new configuration, no need to check for changes
    if (originalConfig == null) {
      // A new configuration needs only a non-empty name to be accepted, and its other fields have
      // no change listeners.
      return;
    }
    
    // Create a temporary configuration with the current form values
    TranslationConfiguration currentConfig = getConfiguration();
    
    // Compare with the original configuration
    boolean hasChanges = !currentConfig.equals(originalConfig);
    
    // Enable/disable the OK button based on whether changes were made
    getOkButton().setEnabled(hasChanges);
  }
  
  /**
   * Load configuration data into the form
   * 
   * @param config Configuration to load or null for a new configuration
   */
  private void loadConfiguration(TranslationConfiguration config) {
    // Handle null configuration
    if (config == null) {
      configNameField.setText("");
      // New configurations start with quality checks turned on.
      qualityChecksCheckbox.setSelected(true);
    } else {
      // Set configuration name
      configNameField.setText(config.getConfigurationName());
      
      // Set translation model
      GroupedComboBoxModel translationModel = (GroupedComboBoxModel) translationModelCombo.getModel();
      addModelToComboIfNotPresent(translationModel, config.getTranslationModel());
      // The id is added to the combo first, so the exact match in findBestMatchingModel is tried
      // against a list that can already contain it.
      String translationModelValue = findBestMatchingModel(config.getTranslationModel(), translationModel);
      translationModel.setSelectedModelValue(translationModelValue);
      
      // Set quality checks
      qualityChecksCheckbox.setSelected(config.isQualityChecksEnabled());
      
      // Set check quality model
      GroupedComboBoxModel checkModel = (GroupedComboBoxModel) checkQualityModelCombo.getModel();
      addModelToComboIfNotPresent(checkModel, config.getCheckQualityModel());
      String checkModelValue = findBestMatchingModel(config.getCheckQualityModel(), checkModel);
      checkModel.setSelectedModelValue(checkModelValue);
      
      // Set retry models
      List<String> retryModels = config.getRetryModels();
      // Only the first three retry models are shown. Any further entries are not loaded, and
      // saving from this form keeps at most three.
      if (!retryModels.isEmpty()) {
        GroupedComboBoxModel firstModel = (GroupedComboBoxModel) firstRetryCombo.getModel();
        addModelToComboIfNotPresent(firstModel, retryModels.get(0));
        String firstId = findBestMatchingModel(retryModels.get(0), firstModel);
        firstModel.setSelectedModelValue(firstId);
      }
      
      if (retryModels.size() > 1) {
        GroupedComboBoxModel secondModel = (GroupedComboBoxModel) secondRetryCombo.getModel();
        addModelToComboIfNotPresent(secondModel, retryModels.get(1));
        String secondId = findBestMatchingModel(retryModels.get(1), secondModel);
        secondModel.setSelectedModelValue(secondId);
      }
      
      if (retryModels.size() > 2) {
        GroupedComboBoxModel thirdModel = (GroupedComboBoxModel) thirdRetryCombo.getModel();
        addModelToComboIfNotPresent(thirdModel, retryModels.get(2));
        String thirdId = findBestMatchingModel(retryModels.get(2), thirdModel);
        thirdModel.setSelectedModelValue(thirdId);
      }
    }
    
    // Update UI state based on quality checks checkbox
    updateQualityChecksState();
    
    // Update structured output warning
    updateStructuredOutputWarning();
  }
  
  /**
   * Get the best matching model ID from the available models
   * 
   * @param modelId The model ID to match
   * @param comboModel The combo box model containing available models
   * @return The model ID itself if it is present in the combo box or empty, otherwise a similar available model
   */
  private String findBestMatchingModel(String modelId, GroupedComboBoxModel comboModel) {
    // A null or blank id is returned as is, with no fallback lookup.
    if (modelId == null || modelId.trim().isEmpty()) {
      return modelId;
    }
    
    // Check if the model is already in the combo box
    for (int i = 0; i < comboModel.getSize(); i++) {
      ComboBoxItem item = comboModel.getElementAt(i);
      if (item != null && item.getValue() != null && item.getValue().equals(modelId)) {
        return modelId;
      }
    }
    
    // Try to find a similar model using ModelIdentifierUtil
    // This is reached only when the exact id is not in the combo. It chooses among all provider
    // models, not only the items in this combo.
    return ModelIdentifierUtil.findSimilarModel(modelId, PositronModelsProvider.getAllModels());
  }
  
  /**
   * Add a model to the combo box if it's not already present
   * 
   * @param comboModel The combo box model
   * @param modelId The model ID to add
   */
  private void addModelToComboIfNotPresent(GroupedComboBoxModel comboModel, String modelId) {
    if (modelId == null || modelId.trim().isEmpty()) {
      return;
    }
    
    // Check if the model is already in the combo box
    for (int i = 0; i < comboModel.getSize(); i++) {
      ComboBoxItem item = comboModel.getElementAt(i);
      if (item != null && item.getValue() != null && item.getValue().equals(modelId)) {
        return; // Model already exists
      }
    }
    
    // Model not found, add it
    ModelDescriptor descriptor = new ModelDescriptor(modelId, modelId, "");
    // A stored id that the provider no longer lists is added with the id as its display name, so
    // editing it keeps the saved value instead of dropping it.
    ComboBoxItem newItem = new ComboBoxItem(null, descriptor);
    
    // Insert at the end, or before the last element when the list starts with the "None" option
    int insertIndex = comboModel.getSize();
    // Example: a retry combo with "None" at index 0 and 5 items gets the new item at index 4. A
    // combo without "None" gets it at index 5.
    if (insertIndex > 0 && "none".equals(comboModel.getElementAt(NONE_MODEL_INDEX).getValue())) {
      insertIndex--;
    }
    
    comboModel.insertElementAt(newItem, insertIndex);
  }
  
  /**
   * Update the state of components based on quality checks checkbox
   */
  private void updateQualityChecksState() {
    boolean enabled = qualityChecksCheckbox.isSelected();
    
    // Enable/disable check quality model combo
    checkQualityModelCombo.setEnabled(enabled);
    firstRetryCombo.setEnabled(enabled);
    secondRetryCombo.setEnabled(enabled);
    thirdRetryCombo.setEnabled(enabled);
    
    // Enable/disable all components that should be disabled when quality checks are disabled
    for (JComponent component : qualityCheckComponents) {
      component.setEnabled(enabled);
    }
    
    // Always hide warning icon when quality checks are disabled
    if (!enabled) {
      // Clearing the icon hides the warning but keeps the label's place in the layout, so the
      // combo does not shift.
      structuredOutputWarningLabel.setIcon(null);
    } else {
      // Update warning visibility when quality checks are enabled
      updateStructuredOutputWarning();
    }
  }
  
  /**
   * Update the structured output warning visibility based on the selected model
   */
  private void updateStructuredOutputWarning() {
    // Get the selected model ID directly from the combo box model
    GroupedComboBoxModel checkModel = (GroupedComboBoxModel) checkQualityModelCombo.getModel();
    String selectedModelId = checkModel.getSelectedModelValue();
    
    // Use ModelIdentifierUtil to check if the model supports structured output
    if (!qualityChecksCheckbox.isSelected() || ModelIdentifierUtil.supportsStructuredOutput(selectedModelId)) {
      // Quality checks disabled or model supports structured output, hide warning
      structuredOutputWarningLabel.setIcon(null);
    } else {
      // Model doesn't support structured output, show warning
      structuredOutputWarningLabel.setIcon(IconsLoader.loadIcon("/static/Error16.png"));
    }
  }
  
  /**
   * Selects the first available model in the combo box
   * 
   * @param comboBox The combo box to select from
   */
  private void selectFirstAvailableModel(JComboBox<ComboBoxItem> comboBox) {
    for (int i = 0; i < comboBox.getItemCount(); i++) {
      ComboBoxItem item = comboBox.getItemAt(i);
      // Group header items carry no value; only items with a value count as selectable models.
      if (item != null && item.getValue() != null) {
        // This is a model (not a header), select it
        comboBox.setSelectedIndex(i);
        break;
      }
    }
  }

  /**
   * Creates a panel containing the quality check model combo box and warning icon
   *
   * @return A panel with the combo box and warning icon
   */
  private JPanel createQualityCheckModelPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(0, 0, 0, 5);
    
    // Create the combo box with all available models using ModelsUIUtil
    checkQualityModelCombo = ModelsUIUtil.createGroupedModelsComboBox(PositronModelsProvider.getAllModels());
    selectFirstAvailableModel(checkQualityModelCombo);
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    panel.add(checkQualityModelCombo, gbc);
    
    // Create warning icon
    structuredOutputWarningLabel = new JLabel();
    structuredOutputWarningLabel.setToolTipText(TRANSLATOR.getTranslation("Structured_Output_Not_Supported_Warning"));
    
    gbc.gridx = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0, 3, 0, 0); // Add some space before the icon
    panel.add(structuredOutputWarningLabel, gbc);
    
    return panel;
  }
  
  /**
   * Creates a combo box with grouped models and adds a "None" option as the first element
   * 
   * @return A combo box with grouped models and a "None" option
   */
  private JComboBox<ComboBoxItem> createGroupedComboBoxWithNone() {
    // Create a combo box with grouped models using ModelsUIUtil
    JComboBox<ComboBoxItem> comboBox = ModelsUIUtil.createGroupedModelsComboBox(PositronModelsProvider.getAllModels());
    // The "none" item must stay at NONE_MODEL_INDEX (0). addModelToComboIfNotPresent detects it
    // there, and getConfiguration removes the "none" value from the retry list.
    GroupedComboBoxModel model = (GroupedComboBoxModel) comboBox.getModel();
    
    // Insert "None" option as the first element
    model.insertElementAt(new ComboBoxItem(null, new ModelDescriptor("none", "None", "")), NONE_MODEL_INDEX);
    
    // Select the "None" option by default
    model.setSelectedItem(model.getElementAt(NONE_MODEL_INDEX));
    
    return comboBox;
  }
  
  /**
   * Get the configuration from the form
   * 
   * @return The configuration based on form values
   */
  public TranslationConfiguration getConfiguration() {
    // Get value for translation model combo
    GroupedComboBoxModel translationModel = (GroupedComboBoxModel) translationModelCombo.getModel();
    GroupedComboBoxModel checkModel = (GroupedComboBoxModel) checkQualityModelCombo.getModel();
    
    // Get model ID from combo box directly
    String translationModelId = translationModel.getSelectedModelValue();
    String checkModelId = checkModel.getSelectedModelValue();
    
    // Get retry models, excluding "None" options
    List<String> retryModels = new ArrayList<>();
    
    GroupedComboBoxModel firstModel = (GroupedComboBoxModel) firstRetryCombo.getModel();
    String firstId = firstModel.getSelectedModelValue();
    // Unset retry slots are skipped, so the list is compacted. Example: None, B, C gives [B, C],
    // and reloading it puts B in the first combo and C in the second.
    if (firstId != null && !"none".equals(firstId)) {
      retryModels.add(firstId);
    }
    
    GroupedComboBoxModel secondModel = (GroupedComboBoxModel) secondRetryCombo.getModel();
    String secondId = secondModel.getSelectedModelValue();
    if (secondId != null && !"none".equals(secondId)) {
      retryModels.add(secondId);
    }
    
    GroupedComboBoxModel thirdModel = (GroupedComboBoxModel) thirdRetryCombo.getModel();
    String thirdId = thirdModel.getSelectedModelValue();
    if (thirdId != null && !"none".equals(thirdId)) {
      retryModels.add(thirdId);
    }
    
    // Create and return the configuration using builder
    return TranslationConfiguration.builder()
        .configurationName(configNameField.getText().trim())
        .translationModel(translationModelId != null ? translationModelId : "")
        .qualityChecksEnabled(qualityChecksCheckbox.isSelected())
        .checkQualityModel(checkModelId != null ? checkModelId : "")
        .retryModels(retryModels)
        .build();
  }
  
  /**
   * OK button action, run by doOK
   */
  private class OkAction implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Basic form validation
      String configName = configNameField.getText().trim();
      
      // Reset confirmation flag
      isConfirmed = false;
      
      // Validate configuration name
      if (configName.isEmpty()) {
        // Configuration name is required
        PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
            TRANSLATOR.getTranslation("Configuration_Name_Required"));
        configNameField.requestFocus();
        return;
      }
      
      // At this point, form is valid
      isConfirmed = true;
      
      // Check if name already exists and show confirmation dialog if needed
      // Only check for duplicate names if we're creating a new config or if the name has changed
      if ((originalConfig == null || !configName.equals(originalConfig.getConfigurationName())) 
          && isConfigurationNameExists(configName)) {
        // Show replacement warning
        String replaceMessage = TextUtil.formatText("Configuration_Name_Exists_Warning", configName);
        // The buttons map to return codes 1 (Replace) and 0 (Cancel). Any result other than 1,
        // including closing the prompt, counts as a refusal.
        int result = PluginWorkspaceProvider.getPluginWorkspace().showConfirmDialog(
            TRANSLATOR.getTranslation("Configuration_Name_Exists_Title"),
            replaceMessage,
            new String[] { TRANSLATOR.getTranslation("Replace"), TRANSLATOR.getTranslation("Cancel") },
            new int[] { 1, 0 });
            
        // If user doesn't confirm replacement, don't close the dialog
        if (result != 1) {
          isConfirmed = false;
          return;
        }
      }
      
      // Show edit confirmation if we're editing an existing configuration
      if (originalConfig != null) {
        String editMessage = TextUtil.formatText("Edit_Configuration_Warning", configName);
        // When an edit also renames to an existing name, both prompts are shown in turn, and both
        // must be accepted.
        int result = PluginWorkspaceProvider.getPluginWorkspace().showConfirmDialog(
            TRANSLATOR.getTranslation("Edit_Configuration_Title"),
            editMessage,
            new String[] { TRANSLATOR.getTranslation("Save"), TRANSLATOR.getTranslation("Cancel") },
            new int[] { 1, 0 });
            
        // If user doesn't confirm edits, don't close the dialog
        if (result != 1) {
          // isConfirmed was set to true above, so refusing here must clear it again.
          isConfirmed = false;
        }
      }
    }
    
    /**
     * Check if a configuration with the given name already exists
     * 
     * @param configName The name to check
     * @return true if a configuration with this name already exists
     */
    private boolean isConfigurationNameExists(String configName) {
      // The match is exact and case-sensitive on the stored name, after this name has been
      // trimmed.
      return existingConfigurations.stream()
          .anyMatch(config -> Objects.equals(configName, config.getConfigurationName()));
    }
  }
}
