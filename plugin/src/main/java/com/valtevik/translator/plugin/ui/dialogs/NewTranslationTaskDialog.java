package com.valtevik.translator.plugin.ui.dialogs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.api.AITranslationJob;
import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.filevalidation.TMXValidationMessage;
import com.valtevik.translator.filevalidation.TMXValidationResult;
import com.valtevik.translator.filevalidation.TMXValidator;
import com.valtevik.translator.filevalidation.XliffValidationErrorCodes;
import com.valtevik.translator.filevalidation.XliffValidationResponse;
import com.valtevik.translator.jobs.exceptions.JobInitializationException;
import com.valtevik.translator.jobs.exceptions.JobManagerShutdownException;
import com.valtevik.translator.jobs.exceptions.JobNotFoundException;
import com.valtevik.translator.jobs.exceptions.JobStateException;
import com.valtevik.translator.plugin.ai.TranslationConfiguration;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.preferences.OpenPreferencesAction;
import com.valtevik.translator.plugin.ui.components.MultilineLabel;
import com.valtevik.translator.plugin.ui.util.FilesHelper;
import com.valtevik.translator.plugin.ui.util.IconsLoader;
import com.valtevik.translator.plugin.ui.util.TextUtil;
import com.valtevik.translator.plugin.ui.util.ThemeColorProvider;
import com.valtevik.translator.plugin.ui.util.TokenConfirmationHelper;
import com.valtevik.translator.plugin.ui.util.UIComponentsUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

import ro.sync.ecss.extensions.commons.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Dialog for creating new translation tasks.
 * Allows users to select input file and translation configuration.
 */
@Slf4j
public class NewTranslationTaskDialog extends OKCancelDialog {

    private static final Insets STANDARD_INSETS = new Insets(5, 5, 5, 5);
    private static final Insets STANDARD_INSETS_SMALL_BOTTOM = new Insets(5, 5, 3, 5);
    private static final Insets ZERO_TOP_INSETS = new Insets(0, 5, 5, 5);
    private static final long serialVersionUID = 1L;
    private final AITranslatorAccess translatorAccess;
    private JTextField nameField;
    private JComboBox<String> configurationCombo;
    private JTextField xliffFileField;
    private JTextField memoryFileField;
    private JTextField customPromptInstructionsFileField;
    private JButton browseXliffButton;
    private JButton browseMemoryButton;
    private JButton browseCustomPromptInstructionsButton;
    private JButton settingsButton;
    private MultilineLabel xliffStatusLabel;
    private MultilineLabel tmxStatusLabel;
    /**
     * Item i of configurationCombo shows element i of this list; code that maps combo indexes
     * relies on that order.
     */
    private List<TranslationConfiguration> configurations;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Stays null after cancel, failed validation, a declined edit confirmation or an error.
     */
    private String createdJobId = null;

    /**
     * Set only for EDIT_TASK with a source job; otherwise null.
     */
    private String editingJobId;
    private static final Translator TRANSLATOR = Translator.getInstance();

    /**
     * Enum for the type of dialog configuration.
     */
    public enum NewTranslationTaskDialogType {
        NEW_TASK,
        RETRY_TASK,
        DUPLICATE_TASK,
        EDIT_TASK
    }

    /**
     * Decides the title, OK text, pre-filled fields, whether the XLIFF row exists and whether OK
     * creates or edits.
     */
    private final NewTranslationTaskDialogType dialogType;

    /**
     * Constructor. Pre-fills the fields from the given job for the duplicate, retry and edit dialog types.
     *
     * @param translatorAccess The translator access interface
     * @param dialogType       The type of dialog to create
     * @param sourceJob  The job whose values are used to pre-fill the fields, may be null
     */
    public NewTranslationTaskDialog(AITranslatorAccess translatorAccess, NewTranslationTaskDialogType dialogType,
                                    AITranslationJob sourceJob) {
        // Edit mode gets its own title; every other type shares the new task title.
        super((Frame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(),
                TRANSLATOR.getTranslation(dialogType == NewTranslationTaskDialogType.EDIT_TASK ? "Edit_Task" : "New_Translation_Task"),
                true);

        this.dialogType = dialogType;
        this.translatorAccess = translatorAccess;

        // Load configurations
        if (!loadConfigurations()) {
            // Loading failed or no configuration exists, and every component field is still null
            // here, so nothing that touches the form may run on this instance.
            dispose();
            return;
        }

        // Initialize UI components
        initializeComponents();

        // Handle duplicate case
        if (dialogType == NewTranslationTaskDialogType.DUPLICATE_TASK && sourceJob != null) {
            // Pre-select the same configuration as the source job
            String sourceConfigId = sourceJob.getTranslationSettingsID();
            // A blank ID keeps the default selection made by refreshConfigurationCombo.
            if (sourceConfigId != null && !sourceConfigId.isEmpty()) {
                selectConfigurationById(sourceConfigId);
            }

            // Set up basic fields with same values from source job but with duplicate name
            String originalName = sourceJob.getJobName();
            if (originalName != null && !originalName.isEmpty()) {
                // Names of every existing job are passed to generateUniqueCopyName so the copy
                // name can be checked against them.
                List<String> existingNames = translatorAccess.getAllJobs().stream()
                        .map(AITranslationJob::getJobName)
                        .collect(Collectors.toList());
                String copyName = TextUtil.generateUniqueCopyName(originalName, existingNames);
                nameField.setText(copyName);
            }

            // Set the XLIFF file path - duplicate uses same path
            String initialXliffFile = sourceJob.getInitialXliffFilePath();
            if (initialXliffFile != null && !initialXliffFile.isEmpty()) {
                xliffFileField.setText(initialXliffFile);
            }

            // Set the memory file path
            String initialMemoryFile = sourceJob.getInitialMemoryFilePath();
            if (initialMemoryFile != null && !initialMemoryFile.isEmpty()) {
                memoryFileField.setText(initialMemoryFile);
            }

            // Set the custom prompt instructions file path
            String initialUserInstructionsFile = sourceJob.getInitialUserPromptFilePath();
            if (initialUserInstructionsFile != null && !initialUserInstructionsFile.isEmpty()) {
                customPromptInstructionsFileField.setText(initialUserInstructionsFile);
            }
        }
        // Handle retry case
        else if (dialogType == NewTranslationTaskDialogType.RETRY_TASK && sourceJob != null) {
            // Pre-select the same configuration as the source job
            String sourceConfigId = sourceJob.getTranslationSettingsID();
            if (sourceConfigId != null && !sourceConfigId.isEmpty()) {
                selectConfigurationById(sourceConfigId);
            }

            // Set default name with a suffix to distinguish it from the original
            String originalName = sourceJob.getJobName();
            if (originalName != null && !originalName.isEmpty()) {
                // The suffix is appended without a uniqueness check, so "Docs" becomes
                // "Docs-retry" even if that name already exists.
                nameField.setText(originalName + "-retry");
            }

            // Set the memory file path
            String initialMemoryFile = sourceJob.getInitialMemoryFilePath();
            // Retry copies no XLIFF path: its XLIFF row is not laid out and not validated.
            if (initialMemoryFile != null && !initialMemoryFile.isEmpty()) {
                memoryFileField.setText(initialMemoryFile);
            }

            // Set the custom prompt instructions file path
            String initialUserInstructionsFile = sourceJob.getInitialUserPromptFilePath();
            if (initialUserInstructionsFile != null && !initialUserInstructionsFile.isEmpty()) {
                customPromptInstructionsFileField.setText(initialUserInstructionsFile);
            }
        }
        // Handle edit case - similar to retry but allows changing everything
        else if (dialogType == NewTranslationTaskDialogType.EDIT_TASK && sourceJob != null) {
            // Store the original job ID for later use
            this.editingJobId = sourceJob.getJobId();

            // Pre-select the configuration from the original job
            String originalConfigId = sourceJob.getTranslationSettingsID();
            // selectConfigurationById falls back to the first item when the stored ID no longer
            // exists; that item's ID then differs from the job's, so areUnsavedChanges reports a
            // change.
            if (originalConfigId != null && !originalConfigId.isEmpty()) {
                selectConfigurationById(originalConfigId);
            }

            // Set the original task name
            String originalName = sourceJob.getJobName();
            if (originalName != null && !originalName.isEmpty()) {
                nameField.setText(originalName);
            }

            // Set the XLIFF file path from the original job
            String initialXliffFile = sourceJob.getInitialXliffFilePath();
            if (initialXliffFile != null && !initialXliffFile.isEmpty()) {
                xliffFileField.setText(initialXliffFile);
            }

            // Set the memory file path from the original job
            String initialMemoryFile = sourceJob.getInitialMemoryFilePath();
            if (initialMemoryFile != null && !initialMemoryFile.isEmpty()) {
                memoryFileField.setText(initialMemoryFile);
            }

            // Set the custom prompt instructions file path from the original job
            String initialUserInstructionsFile = sourceJob.getInitialUserPromptFilePath();
            if (initialUserInstructionsFile != null && !initialUserInstructionsFile.isEmpty()) {
                customPromptInstructionsFileField.setText(initialUserInstructionsFile);
            }
        }

        // Position cursor at start after all values are set
        positionCaretAtStart();

        // Layout components
        layoutComponents();

        // Set up dialog properties
        setupDialog();

        // Setup OK button text based on dialog type
        setupOkButton();

        // Set up event listeners
        setupActions();

        // Pack the dialog to fit the content
        pack();
    }

    /**
     * Initializes UI components.
     */
    private void initializeComponents() {
        // Text fields
        nameField = new JTextField(25);

        configurationCombo = new JComboBox<>();
        // Must follow loadConfigurations; with nothing selected yet, the first configuration
        // becomes selected.
        refreshConfigurationCombo();

        xliffFileField = new JTextField(35);
        // Paths cannot be typed; they change only through the browse and remove buttons or setText
        // from code.
        xliffFileField.setEditable(false);
        xliffFileField.setFocusable(false);

        memoryFileField = new JTextField(35);
        memoryFileField.setEditable(false);
        memoryFileField.setFocusable(false);

        customPromptInstructionsFileField = new JTextField(35);
        customPromptInstructionsFileField.setFocusable(false);
        customPromptInstructionsFileField.setEditable(false);

        browseXliffButton = UIComponentsUtil.createChooseFileButton(TRANSLATOR.getTranslation("Browse"), xliffFileField,
                FilesHelper.XLIFF_EXTENSION_FILTERS);

        browseMemoryButton = UIComponentsUtil.createChooseFileButton(TRANSLATOR.getTranslation("Browse"), memoryFileField,
                new String[]{"tmx"});

        browseCustomPromptInstructionsButton = UIComponentsUtil.createChooseFileButton(TRANSLATOR.getTranslation("Browse"), customPromptInstructionsFileField,
                new String[]{"txt", "md"});

        // Settings button - create an action for the toolbar button
        AbstractAction settingsAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Open settings page in Oxygen's Preferences
                OpenPreferencesAction.openPreferencesPage();

                // Always reload configurations and refresh combo after opening preferences
                // This ensures any changes made in settings are reflected immediately
                loadConfigurations();
                // The reload result is ignored here; the combo keeps the previous selection when a
                // configuration with that name still exists.
                refreshConfigurationCombo();
            }
        };
        settingsAction.putValue(Action.SMALL_ICON, IconsLoader.loadIcon("/static/SettingsToolbar16.png"));
        settingsAction.putValue(Action.SHORT_DESCRIPTION, TRANSLATOR.getTranslation("Manage_AI_Configurations"));

        settingsButton = OxygenUIComponentsFactory.createToolbarButton(settingsAction, false);

        // Status labels for file validation
        xliffStatusLabel = new MultilineLabel(TRANSLATOR.getTranslation("XLIFF_File_Info_Message"));
        xliffStatusLabel.setForeground(ThemeColorProvider.getInstance().getDefaultTextColor());

        tmxStatusLabel = new MultilineLabel(TRANSLATOR.getTranslation("Memory_File_Explanation"));
        tmxStatusLabel.setForeground(ThemeColorProvider.getInstance().getDefaultTextColor());
    }

    /**
     * Selects the specified configuration by matching its ID, or the first one if none matches.
     *
     * @param configId The configuration ID to select
     */
    private void selectConfigurationById(String configId) {
        // The combo index equals the list index only because refreshConfigurationCombo adds one
        // item per configuration, in list order; keep the two in step. configId must be non-null,
        // and callers check this first.
        for (int i = 0; i < configurations.size(); i++) {
            if (configId.equals(configurations.get(i).getConfigurationID())) {
                configurationCombo.setSelectedIndex(i);
                return;
            }
        }
        // If no match found, select first item if available
        if (configurationCombo.getItemCount() > 0) {
            configurationCombo.setSelectedIndex(0);
        }
    }

    /**
     * Refreshes the configuration combo box with current available configurations.
     * Preserves the current selection if possible.
     */
    private void refreshConfigurationCombo() {
        // Remember current selection
        String currentSelection = (String) configurationCombo.getSelectedItem();

        // Clear and repopulate
        configurationCombo.removeAllItems();
        for (TranslationConfiguration config : configurations) {
            configurationCombo.addItem(config.getConfigurationName());
        }

        // Restore selection if possible
        if (currentSelection != null && configurationCombo.getItemCount() > 0) {
            for (int i = 0; i < configurationCombo.getItemCount(); i++) {
                // Selection is restored by display name, so when two configurations share a name
                // the first one is chosen.
                if (currentSelection.equals(configurationCombo.getItemAt(i))) {
                    configurationCombo.setSelectedIndex(i);
                    return;
                }
            }
        }

        // If no previous selection or it's not found, select first item
        if (configurationCombo.getItemCount() > 0) {
            configurationCombo.setSelectedIndex(0);
        }
    }

    /**
     * Loads saved configurations from settings.
     *
     * @return true if configurations loaded successfully and at least one exists, false otherwise
     */
    private boolean loadConfigurations() {
        // Reset first, so a JSON parse failure leaves an empty list rather than the previous one.
        configurations = new ArrayList<>();

        try {
            String confJson = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption("oxygen.ai.translator.ai.configurations", "");
            // Blank text and a literal "[]" skip parsing; an empty array written any other way
            // still parses to an empty list and is caught below.
            if (confJson != null && !confJson.trim().isEmpty() && !"[]".equals(confJson)) {
                configurations = OBJECT_MAPPER.readValue(confJson, new TypeReference<List<TranslationConfiguration>>() {
                });
            }

            // If no configurations exist, show dialog to help user create one
            if (configurations.isEmpty()) {
                // Hides the dialog before prompting. When reached from the settings button the
                // dialog is already open and is hidden too; that caller ignores the false result
                // and fills the combo from the empty list.
                setVisible(false);
                showNoConfigurationDialog();
                return false; // Don't show this dialog
            }

            return true; // Configurations loaded successfully

        } catch (JsonProcessingException e) {
            // Handle error loading configurations
            log.error("Failed to load configurations", e);
            // A parse failure returns false without showing the setup prompt; the error is only
            // logged.
            return false;
        }
    }

    /**
     * Shows a dialog when no configurations are available, prompting user to create one.
     */
    private void showNoConfigurationDialog() {
        String title = TRANSLATOR.getTranslation("Configuration_Required_Title");
        String message = TRANSLATOR.getTranslation("Configuration_Required_Message");
        String createButton = TRANSLATOR.getTranslation("Create_Configuration");
        String cancelButton = TRANSLATOR.getTranslation("Cancel");

        String[] options = {createButton, cancelButton};
        // The Create button maps to 1; Cancel and closing the prompt give anything else and do
        // nothing.
        int[] optionIds = {1, 0};

        int result = PluginWorkspaceProvider.getPluginWorkspace().showConfirmDialog(
                title,
                message,
                options,
                optionIds
        );

        if (result == 1) {
            // Open settings page
            OpenPreferencesAction.openPreferencesPage();
        }
    }

    /**
     * Lays out the components in the dialog.
     */
    private void layoutComponents() {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is reused for every cell, so each row must reset every property
        // it depends on; values such as anchor and weighty carry over.
        gbc.insets = STANDARD_INSETS;

        // Task Name field (top row)
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        mainPanel.add(new JLabel(TRANSLATOR.getTranslation("Task_Name_Label")), gbc);

        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        mainPanel.add(nameField, gbc);

        // Configuration label
        gbc.insets = STANDARD_INSETS_SMALL_BOTTOM;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        mainPanel.add(new JLabel(TRANSLATOR.getTranslation("Configuration_Label")), gbc);

        // Configuration field with settings button
        JPanel configPanel = createConfigurationPanel();
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        mainPanel.add(configPanel, gbc);

        // Configuration description
        gbc.gridx = 1;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        // Description and status rows drop the top inset so they sit close to the field above
        // them.
        gbc.insets = ZERO_TOP_INSETS;
        MultilineLabel configDescriptionLabel = new MultilineLabel(TRANSLATOR.getTranslation("AI_Configurations_Description_Short"));
        mainPanel.add(configDescriptionLabel, gbc);

        // XLIFF file label (not displayed for RETRY_TASK)
        if (dialogType != NewTranslationTaskDialogType.RETRY_TASK) {
            // Rows follow what is actually added: name 0, configuration 1, description 2, XLIFF 3
            // and 4, memory 5 and 6, prompt 7 and 8; in retry mode the memory row moves up to 3.
            gbc.insets = STANDARD_INSETS_SMALL_BOTTOM;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.weighty = 0.0;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            mainPanel.add(new JLabel(TRANSLATOR.getTranslation("XLIFF_File_Label")), gbc);

            // XLIFF file field with buttons
            JPanel xliffPanel = createFileInputPanel(xliffFileField, browseXliffButton, true);
            gbc.gridx = 1;
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            mainPanel.add(xliffPanel, gbc);

            // XLIFF status label
            gbc.gridx = 1;
            gbc.gridy++;
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            gbc.insets = ZERO_TOP_INSETS;
            mainPanel.add(xliffStatusLabel, gbc);
        }

        // TMX file label
        gbc.insets = STANDARD_INSETS_SMALL_BOTTOM;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        mainPanel.add(new JLabel(TRANSLATOR.getTranslation("Memory_File_Label")), gbc);

        // TMX file field with buttons
        JPanel tmxPanel = createFileInputPanel(memoryFileField, browseMemoryButton);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        mainPanel.add(tmxPanel, gbc);

        // TMX status label
        gbc.gridx = 1;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = ZERO_TOP_INSETS;
        mainPanel.add(tmxStatusLabel, gbc);

        // Custom prompt instructions file label
        gbc.insets = STANDARD_INSETS_SMALL_BOTTOM;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        mainPanel.add(new JLabel(TRANSLATOR.getTranslation("Custom_Prompt_Instructions_File_Label")), gbc);

        // Custom prompt instructions file field with buttons
        JPanel userPromptPanel = createFileInputPanel(customPromptInstructionsFileField, browseCustomPromptInstructionsButton);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        mainPanel.add(userPromptPanel, gbc);

        // Custom prompt instructions file description
        gbc.gridx = 1;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = ZERO_TOP_INSETS;
        MultilineLabel userPromptDescriptionLabel = new MultilineLabel(TRANSLATOR.getTranslation("Custom_Prompt_Instructions_File_Description"));
        mainPanel.add(userPromptDescriptionLabel, gbc);

        add(mainPanel);
    }

    /**
     * Handles the OK button click.
     * Validates the input, then creates or edits the translation task.
     */
    @Override
    protected void doOK() {
        // If validation fails, prevent dialog from closing by not calling super.doOK()
        if (!validateInput()) {
            return;
        }

        // Call parent's doOK() to set the result and proceed
        super.doOK();

        try {
            if (dialogType == NewTranslationTaskDialogType.EDIT_TASK) {
                editTranslationTask();
            } else {
                createTranslationTask();
            }
        } catch (IOException | JobManagerShutdownException | JobInitializationException ex) {
            // Edit failures arrive here too, as IOException from editTranslationTask.
            log.error("Failed to create translation task", ex);
            PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
                    TextUtil.formatText("Creation_Failed_Message", ex.getMessage())
            );
        }
    }

    /**
     * Sets up action listeners and enables OK button only when form is valid.
     */
    private void setupActions() {
        // Create a shared document listener for text field validation
        javax.swing.event.DocumentListener validationListener = new ValidationDocumentListener();

        // Add validation listeners to text fields
        nameField.getDocument().addDocumentListener(validationListener);
        // Don't validate XLIFF if fields is not editable
        if(dialogType != NewTranslationTaskDialogType.RETRY_TASK) {
            // Listeners are attached only after the constructor has pre-filled the fields, so
            // those setText calls trigger no validation; the explicit validateAndUpdateOkButton
            // call below covers them. In retry mode the XLIFF field is not laid out and gets no
            // listener.
            xliffFileField.getDocument().addDocumentListener(validationListener);
        }
        memoryFileField.getDocument().addDocumentListener(validationListener);
        customPromptInstructionsFileField.getDocument().addDocumentListener(validationListener);

        // Add validation listener to configuration combo
        configurationCombo.addActionListener(e -> validateAndUpdateOkButton());

        // Initial validation of the fields and OK button state
        validateAndUpdateOkButton();
    }


    /**
     * Sets up dialog properties.
     */
    private void setupDialog() {
        setResizable(true);
        // Pack to get the optimal size based on content
        pack();

        // Get the preferred size after packing
        Dimension preferredSize = getPreferredSize();

        // Increase width by 20% to give some extra space
        preferredSize.width = (int) (preferredSize.width * 1.2);
        // The widened size also becomes the minimum after the next pack, so the dialog can be
        // enlarged but not shrunk below it.
        setPreferredSize(preferredSize);

        // Pack again with the new preferred size
        pack();

        // Set the dialog's minimum size to match its preferred size
        setMinimumSize(getPreferredSize());
        // Centred on the parent once the dialog has its size
        setLocationRelativeTo(getParent());
    }

    /**
     * Sets up the OK button text based on the dialog type.
     */
    private void setupOkButton() {
        if (dialogType == NewTranslationTaskDialogType.EDIT_TASK) {
            getOkButton().setText(TRANSLATOR.getTranslation("Update_Task"));
        } else {
            getOkButton().setText(TRANSLATOR.getTranslation("Create_Task"));
        }
    }

    /**
     * Gets the created job ID.
     *
     * @return The job ID, or null if not created
     */
    public String getCreatedJobId() {
        return createdJobId;
    }

    /**
     * DocumentListener implementation for validation
     * that can be added to multiple text fields.
     */
    private class ValidationDocumentListener implements javax.swing.event.DocumentListener {
        @Override
        public void insertUpdate(javax.swing.event.DocumentEvent e) {
            // Path fields are not editable, so their events come only from setting or clearing a
            // path; name edits, however, re-run both file validations on every keystroke.
            validateAndUpdateOkButton();
        }

        @Override
        public void removeUpdate(javax.swing.event.DocumentEvent e) {
            validateAndUpdateOkButton();
        }

        @Override
        public void changedUpdate(javax.swing.event.DocumentEvent e) {
            validateAndUpdateOkButton();
        }
    }

    /**
     * Validates the XLIFF file and TMX file if present and updates the OK button state accordingly.
     */
    private void validateAndUpdateOkButton() {
        // TMX is validated first and outside the && chain so its status label is refreshed on
        // every event, even when the XLIFF check fails and short-circuits the rest.
        boolean tmxValid = validateTmxFile();
        boolean isValid = validateXliffFile() &&
                !nameField.getText().trim().isEmpty() &&
                tmxValid;

        // For edit task, also check if something has changed
        if (dialogType == NewTranslationTaskDialogType.EDIT_TASK && isValid) {
            // Edit mode enables OK only when the form is valid and differs from the stored job;
            // with no editingJobId areUnsavedChanges returns false and OK stays disabled.
            boolean hasChanged = areUnsavedChanges();
            getOkButton().setEnabled(hasChanged);
        } else {
            getOkButton().setEnabled(isValid);
        }
    }

    /**
     * Checks if changes have been made to the fields in edit mode.
     * 
     * @return true if any of the fields have been changed, false otherwise
     */
    private boolean areUnsavedChanges() {
        boolean result = false; // Assume no changes
        
        if (editingJobId != null) {
            try {
                // Runs on every field event, so the job is looked up each time.
                final AITranslationJob originalJob = translatorAccess.getJobDetails(editingJobId);
                
                if (originalJob != null) {
                    // Get current values from the form
                    final String currentName = nameField.getText().trim();
                    final int selectedIndex = configurationCombo.getSelectedIndex();
                    final String currentXliffPath = xliffFileField.getText().trim();
                    final String currentMemoryPath = memoryFileField.getText().trim();
                    final String currentUserInstructionsPath = customPromptInstructionsFileField.getText().trim();
                    
                    // Get original values from the job
                    final String originalName = originalJob.getJobName();
                    final String originalConfigId = originalJob.getTranslationSettingsID();
                    // Missing paths become empty strings so a cleared field matches a job that
                    // never had that file.
                    final String originalXliffPath = originalJob.getInitialXliffFilePath() != null ? 
                                                    originalJob.getInitialXliffFilePath() : "";
                    final String originalMemoryPath = originalJob.getInitialMemoryFilePath() != null ? 
                                                    originalJob.getInitialMemoryFilePath() : "";
                    final String originalUserInstructionsPath = originalJob.getInitialUserPromptFilePath() != null ? 
                                                    originalJob.getInitialUserPromptFilePath() : "";
                    
                    // Check if name has changed
                    if (!currentName.equals(originalName)) {
                        result = true;
                    } 
                    // Check if configuration has changed
                    else if (selectedIndex >= 0 && selectedIndex < configurations.size()) {
                        // An index outside the list counts as an unchanged configuration.
                        final TranslationConfiguration currentConfig = configurations.get(selectedIndex);
                        if (!currentConfig.getConfigurationID().equals(originalConfigId)) {
                            result = true;
                        }
                    }
                    
                    // Check if XLIFF file path has changed
                    if (!result && dialogType != NewTranslationTaskDialogType.RETRY_TASK) {
                        // The path is compared with the job's initial path, while the content
                        // check passes the job's stored path from getXliffPath together with the
                        // selected one.
                        if (!currentXliffPath.equals(originalXliffPath)) {
                            // Path changed, definitely something changed
                            result = true;
                        } else {
                            // Path is the same, check if file content has changed
                            final String jobXliffPath = originalJob.getXliffPath();
                            
                            // Check if the file has been modified
                            if (FilesHelper.hasFileBeenModified(jobXliffPath, currentXliffPath)) {
                                result = true;
                            }
                        }
                    }
                    
                    // Check if memory file path has changed
                    if (!result) {
                        if (!currentMemoryPath.equals(originalMemoryPath)) {
                            // Path changed, definitely something changed
                            result = true;
                        } else {
                            // Path is the same, check if file content has changed
                            final String jobMemoryPath = originalJob.getMemoryPath();
                            
                            // Check if the file has been modified
                            if (FilesHelper.hasFileBeenModified(jobMemoryPath, currentMemoryPath)) {
                                result = true;
                            }
                        }
                    }
                    
                    // Check if custom prompt instructions file path has changed
                    if (!result) {
                        if (!currentUserInstructionsPath.equals(originalUserInstructionsPath)) {
                            // Path changed, definitely something changed
                            result = true;
                        } else {
                            // Path is the same, check if file content has changed
                            final String jobUserInstructionsPath = originalJob.getTaskUserInstructionsPath();
                            
                            // Check if the file has been modified
                            if (FilesHelper.hasFileBeenModified(jobUserInstructionsPath, currentUserInstructionsPath)) {
                                result = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a job lookup error, counts as no change, which keeps OK
                // disabled in edit mode.
                log.warn("Error checking if something changed: {}", e.getMessage());
                result = false;
            }
        }
        
        return result;
    }

    /**
     * Validates the XLIFF file and updates the status label.
     * Validation is skipped for RETRY_TASK dialog type.
     *
     * @return true if the file is valid or validation was skipped, false otherwise
     */
    private boolean validateXliffFile() {
        boolean result = false;

        // Skip validation for RETRY_TASK
        if (dialogType == NewTranslationTaskDialogType.RETRY_TASK) {
            // Retry has no XLIFF input to check, so it always passes.
            result = true;
        } else {

            final String xliffPath = xliffFileField.getText().trim();
            log.debug("Validating XLIFF file: {}", xliffPath);

            if (xliffPath.isEmpty()) {
                // Reset to default message when no file is selected
                xliffStatusLabel.setText(TRANSLATOR.getTranslation("XLIFF_File_Info_Message"));
                xliffStatusLabel.setForeground(ThemeColorProvider.getInstance().getDefaultTextColor());
                xliffStatusLabel.setToolTipText(null); // Clear any previous tooltip
                result = false;
            } else {
                final File xliffFile = new File(xliffPath);
                // Directories and missing paths are rejected before the format check.
                if (!xliffFile.exists() || !xliffFile.isFile()) {
                    xliffStatusLabel.setText(TRANSLATOR.getTranslation("XLIFF_File_Not_Exists"));
                    xliffStatusLabel.setForeground(ThemeColorProvider.getInstance().getErrorBackgroundColor());
                    xliffStatusLabel.setToolTipText(null); // Clear any previous tooltip
                    result = false;
                } else {
                    // Validate the XLIFF file format
                    final XliffValidationResponse xliffValidationResponse = translatorAccess.validateXliffFile(Paths.get(xliffPath));

                    if (!xliffValidationResponse.isValid()) {
                        // Only version errors show the detailed text in the label; other errors
                        // show a generic note there and leave the details to the tooltip, which is
                        // set in both cases.
                        final boolean isVersionError = xliffValidationResponse.getErrorCode().isPresent() &&
                                xliffValidationResponse.getErrorCode().get() == XliffValidationErrorCodes.INVALID_VERSION;
                        final String detailedErrorMessage = TextUtil.getFormattedXliffValidationError(xliffValidationResponse);
                        if(isVersionError) {
                            markValidationStatusAsInvalid(xliffStatusLabel, detailedErrorMessage);
                        } else {
                            markValidationStatusAsInvalid(xliffStatusLabel, TRANSLATOR.getTranslation("File_Contains_Errors"));
                        }
                        // Set the detailed error message as tooltip
                        xliffStatusLabel.setToolTipText(detailedErrorMessage);
                        result = false;
                    } else {
                        markValidationStatusAsValidXliff(xliffStatusLabel);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Validates the TMX file and updates the status label.
     * If the field is empty, it's considered valid (optional field).
     *
     * @return true if the file is valid or empty, false otherwise
     */
    private boolean validateTmxFile() {
        boolean result = false;
        final String tmxPath = memoryFileField.getText().trim();
        log.debug("Validating TMX file: {}", tmxPath);

        if (tmxPath.isEmpty()) {
            // TMX file is optional, so empty is valid
            tmxStatusLabel.setText(TRANSLATOR.getTranslation("Memory_File_Explanation"));
            tmxStatusLabel.setForeground(ThemeColorProvider.getInstance().getDefaultTextColor());
            tmxStatusLabel.setToolTipText(null); // Clear any previous tooltip
            result = true;
        } else {
            try {
                // Validate the TMX file
                final TMXValidationResult tmxValidationResult = TMXValidator.validate(Paths.get(tmxPath));
                if (tmxValidationResult.isValid()) {
                    markValidationStatusAsValidTmx(tmxStatusLabel);
                    result = true;
                    log.debug("TMX validation passed");
                } else {
                    // Create detailed error message for TMX validation failure
                    final String firstError = tmxValidationResult.getFatalErrors().stream()
                        .findFirst()
                        .map(TMXValidationMessage::getMessage)
                        .orElse("Unknown validation error");
                    
                    // Only the first fatal error is shown, after the localized heading and a blank
                    // line.
                    final String detailedErrorMessage = TRANSLATOR.getTranslation("TMX_Invalid_Format") + "\n\n" + firstError;
                    
                    markValidationStatusAsInvalid(tmxStatusLabel, TRANSLATOR.getTranslation("File_Contains_Errors"));
                    tmxStatusLabel.setToolTipText(detailedErrorMessage);
                    result = false;
                    log.debug("TMX validation failed: {}", firstError);
                }
            } catch (Exception e) {
                // Any failure while reading or validating, including a missing file, is reported
                // with the not-exists text.
                log.error("Error validating TMX file: {}", tmxPath, e);
                tmxStatusLabel.setText(TRANSLATOR.getTranslation("Memory_File_Not_Exists"));
                tmxStatusLabel.setForeground(ThemeColorProvider.getInstance().getErrorBackgroundColor());
                tmxStatusLabel.setToolTipText(null); // Clear any previous tooltip
                result = false;
            }
        }
        return result;
    }

    /**
     * Updates the status label to indicate that the XLIFF file is valid.
     *
     * @param label The label to update with a valid message.
     */
    private void markValidationStatusAsValidXliff(MultilineLabel label) {
        label.setText(TRANSLATOR.getTranslation("Valid_XLIFF_File"));
        label.setForeground(ThemeColorProvider.getInstance().getDefaultTextColor());
        label.setToolTipText(null); // Clear any previous tooltip
    }

    /**
     * Updates the status label to indicate that the TMX file is valid.
     *
     * @param label The label to update with a valid message.
     */
    private void markValidationStatusAsValidTmx(MultilineLabel label) {
        label.setText(TRANSLATOR.getTranslation("Valid_TMX_File"));
        label.setForeground(ThemeColorProvider.getInstance().getDefaultTextColor());
        label.setToolTipText(null); // Clear any previous tooltip
    }

    /**
     * Updates the status label to indicate that the file is invalid.
     *
     * @param label        The label to update with an invalid message.
     * @param errorMessage The error message to display.
     */
    private void markValidationStatusAsInvalid(MultilineLabel label, String errorMessage) {
        // Leaves the tooltip untouched; callers set it right after.
        label.setText(errorMessage);
        label.setForeground(ThemeColorProvider.getInstance().getErrorBackgroundColor());
    }

    /**
     * Validates the input fields and shows appropriate error messages.
     * This method will be called when OK is actually clicked to display validation errors.
     *
     * @return true if input is valid, false otherwise
     */
    private boolean validateInput() {
        boolean result = true;

        // Check task name
        if (nameField.getText().trim().isEmpty()) {
            PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
                    TRANSLATOR.getTranslation("Task_Name_Required")
            );
            // Only the name error moves the focus; the path fields are not focusable.
            nameField.requestFocus();
            result = false;
        }
        // Check XLIFF file
        else if (dialogType != NewTranslationTaskDialogType.RETRY_TASK) {
            final String xliffPath = xliffFileField.getText().trim();
            if (xliffPath.isEmpty()) {
                PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
                        TRANSLATOR.getTranslation("XLIFF_File_Required")
                );
                result = false;
            } else {
                final File xliffFile = new File(xliffPath);
                if (!xliffFile.exists() || !xliffFile.isFile()) {
                    PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
                            TRANSLATOR.getTranslation("XLIFF_File_Not_Exist")
                    );
                    result = false;
                }
            }
        }
        // Check TMX file (if provided)
        if (result) {
            // Later checks run only while everything before passed, so each click reports a single
            // problem.
            final String memoryFilePath = memoryFileField.getText().trim();
            if (!memoryFilePath.isEmpty()) {
                // Format problems already keep OK disabled; this pass re-checks existence at click
                // time, since the file may have gone after the last field event.
                final File memoryFile = new File(memoryFilePath);
                if (!memoryFile.exists() || !memoryFile.isFile()) {
                    PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
                            TRANSLATOR.getTranslation("Memory_File_Not_Exist")
                    );
                    result = false;
                }
            }
        }

        // Check configuration
        if (result && (configurationCombo.getSelectedIndex() == -1 || configurations.isEmpty())) {
            PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(
                    TRANSLATOR.getTranslation("Configuration_Required")
            );
            result = false;
        }

        return result;
    }

    /**
     * Creates the translation task.
     *
     * @throws IOException if task creation fails
     */
    private void createTranslationTask() throws IOException, JobManagerShutdownException, JobInitializationException {
        final String taskName = nameField.getText().trim();
        final String xliffFilePath = xliffFileField.getText().trim();
        final String memoryFilePath = memoryFileField.getText().trim();
        final String userInstructionsFilePath = customPromptInstructionsFileField.getText().trim();

        log.debug("Creating new translation task: {}", taskName);

        // Get selected configuration
        final int selectedIndex = configurationCombo.getSelectedIndex();
        // The index is non-negative because validateInput rejects -1, and it maps into
        // configurations through the shared item order.
        final TranslationConfiguration selectedConfig = configurations.get(selectedIndex);

        // Create task using AITranslatorAccess with selected configuration
        Path userInstructionsPath = null;
        if (!userInstructionsFilePath.isEmpty()) {
            userInstructionsPath = Paths.get(userInstructionsFilePath);
        }
        // An empty memory path is passed as null and an empty instructions path as a null Path. In
        // retry mode the XLIFF path is not checked and holds whatever setTranslatedXliffPath put
        // in the field, or is empty.
        this.createdJobId = translatorAccess.registerJob(taskName, xliffFilePath, memoryFilePath.isEmpty() ? null : memoryFilePath, userInstructionsPath, selectedConfig);

        log.debug("Translation task created successfully with ID: {} using configuration: {}", createdJobId, selectedConfig.getConfigurationName());
    }

    /**
     * Edits an existing translation task.
     *
     * @throws IOException if task editing fails
     */
    private void editTranslationTask() throws IOException, JobManagerShutdownException, JobInitializationException {
        final String taskName = nameField.getText().trim();
        final String xliffFilePath = xliffFileField.getText().trim();
        final String memoryFilePath = memoryFileField.getText().trim();
        final String userInstructionsFilePath = customPromptInstructionsFileField.getText().trim();

        log.debug("Editing translation task: {}", taskName);

        // Get selected configuration
        final int selectedIndex = configurationCombo.getSelectedIndex();
        // Same index rule as in createTranslationTask: validateInput rejects -1 and the combo
        // follows list order.
        final TranslationConfiguration selectedConfig = configurations.get(selectedIndex);

        try {
            // Get the original job to compare values
            AITranslationJob originalJob = translatorAccess.getJobDetails(editingJobId);
            
            // Preparing all values for comparison - avoid null values
            final String originalXliffPath = originalJob.getInitialXliffFilePath() != null ? 
                                      originalJob.getInitialXliffFilePath() : "";
            final String originalMemoryPath = originalJob.getInitialMemoryFilePath() != null ? 
                                      originalJob.getInitialMemoryFilePath() : "";
            final String originalUserInstructionsPath = originalJob.getInitialUserPromptFilePath() != null ? 
                                              originalJob.getInitialUserPromptFilePath() : ""; 
            // Job paths are normalized to empty strings before being handed to
            // FilesHelper.hasFileBeenModified.
            final String jobXliffPath = originalJob.getXliffPath() != null ? 
                               originalJob.getXliffPath() : "";
            final String jobMemoryPath = originalJob.getMemoryPath() != null ? 
                              originalJob.getMemoryPath() : "";
            final String jobUserInstructionsPath = originalJob.getTaskUserInstructionsPath() != null ? 
                                        originalJob.getTaskUserInstructionsPath() : "";
            
            // Check if any path values have changed
            boolean xliffPathChanged = !xliffFilePath.equals(originalXliffPath);
            boolean memoryPathChanged = !memoryFilePath.equals(originalMemoryPath);
            boolean userPromptPathChanged = !userInstructionsFilePath.equals(originalUserInstructionsPath);
            
            // Check if file contents have changed
            boolean xliffModified = xliffPathChanged || 
                           FilesHelper.hasFileBeenModified(jobXliffPath, xliffFilePath);
            
            // The || short-circuits, so the file comparison runs only when the path itself is
            // unchanged; the XLIFF and prompt checks work the same way.
            boolean memoryModified = memoryPathChanged || 
                             FilesHelper.hasFileBeenModified(jobMemoryPath, memoryFilePath);
            
            boolean promptModified = userPromptPathChanged || 
                             FilesHelper.hasFileBeenModified(jobUserInstructionsPath, userInstructionsFilePath);
            
            // If any file has been modified, the task is restarted
            boolean isRestart = xliffModified || memoryModified || promptModified;
            
            // Only file changes need the confirmation; a name or configuration change alone goes
            // straight to editJob with isRestart false.
            if (isRestart) {
                // Show confirmation dialog when files change
                String title = TRANSLATOR.getTranslation("Edit_Task");
                String message = TRANSLATOR.getTranslation("Confirm_Edit_With_File_Changes");

                String[] options = {TRANSLATOR.getTranslation("Yes"), TRANSLATOR.getTranslation("No")};
                int[] optionIds = {1, 0};

                int result = PluginWorkspaceProvider.getPluginWorkspace().showConfirmDialog(
                    title,
                    message,
                    options,
                    optionIds
                );

                // Any answer other than Yes, including closing the prompt, leaves the job
                // untouched and createdJobId unchanged.
                if (result != 1) {
                    // User canceled the operation
                    return;
                }
            }

            Path userInstructionsPath = null;
            if (!userInstructionsFilePath.isEmpty()) {
                userInstructionsPath = Paths.get(userInstructionsFilePath);
            }

            Path memoryPath = null;
            if (!memoryFilePath.isEmpty()) {
                memoryPath = Paths.get(memoryFilePath);
            }

            // Create Path object for XLIFF file path
            Path newXliffPath = Paths.get(xliffFilePath);

            // Use the editJob method to handle the edit properly
            translatorAccess.editJob(
                    editingJobId,
                    isRestart,
                    taskName,
                    selectedConfig.getConfigurationID(),
                    newXliffPath,
                    memoryPath,
                    userInstructionsPath
            );

            log.debug("Translation task edited successfully with ID: {} (isRestart: {})", editingJobId, isRestart);

            // Set the createdJobId to the editingJobId since we're editing the same job
            this.createdJobId = editingJobId;
            
            // If this was a restart scenario (files changed), clean up any priority confirmation tracking
            if (isRestart) {
                // Only a restart drops the job from the token confirmation tracking; name or
                // configuration edits keep it.
                TokenConfirmationHelper.removeConfirmedJob(this.createdJobId);
            }

        } catch (JobNotFoundException | JobStateException e) {
            log.error("Failed to edit translation task", e);
            // Wrapped as IOException so the catch in doOK, which does not list these types,
            // reports them with the creation failure message.
            throw new IOException("Failed to edit translation task: " + e.getMessage(), e);
        }
    }

    /**
     * Creates the configuration panel with combo box and settings button.
     *
     * @return Configuration panel
     */
    private JPanel createConfigurationPanel() {
        JPanel configPanel = new JPanel(new GridBagLayout());
        GridBagConstraints configGbc = new GridBagConstraints();

        // Configuration combo box
        configGbc.gridx = 0;
        configGbc.gridy = 0;
        configGbc.anchor = GridBagConstraints.WEST;
        configGbc.fill = GridBagConstraints.HORIZONTAL;
        configGbc.weightx = 1.0;
        configGbc.insets = new Insets(0, 0, 0, 3);
        configPanel.add(configurationCombo, configGbc);

        // Settings button
        configGbc.gridx = 1;
        configGbc.fill = GridBagConstraints.NONE;
        configGbc.weightx = 0.0;
        configGbc.insets = new Insets(0, 0, 0, 0);
        configPanel.add(settingsButton, configGbc);

        return configPanel;
    }


    /**
     * Creates a file input panel with browse button.
     *
     * @param textField   The text field
     * @param browseButton The browse button
     * @return File input panel
     */
    private JPanel createFileInputPanel(JTextField textField, JButton browseButton) {
        // The XLIFF row passes true explicitly, so every file row shows its browse button.
        return createFileInputPanel(textField, browseButton, true);
    }

    /**
     * Creates a file input panel with optional browse button.
     *
     * @param textField    The text field
     * @param browseButton The browse button
     * @param showBrowseButton Whether to show the browse button
     * @return File input panel
     */
    private JPanel createFileInputPanel(JTextField textField, JButton browseButton, boolean showBrowseButton) {
        JPanel filePanel = new JPanel(new GridBagLayout());
        GridBagConstraints fileGbc = new GridBagConstraints();

        // Text field
        fileGbc.gridx = 0;
        fileGbc.gridy = 0;
        fileGbc.anchor = GridBagConstraints.WEST;
        fileGbc.fill = GridBagConstraints.HORIZONTAL;
        fileGbc.weightx = 1.0;
        fileGbc.insets = new Insets(0, 0, 0, 3);
        filePanel.add(textField, fileGbc);

        // Remove button
        JButton removeButton = UIComponentsUtil.createRemoveFileButton(textField);
        fileGbc.gridx = 1;
        fileGbc.fill = GridBagConstraints.NONE;
        fileGbc.weightx = 0.0;
        // The 3-pixel gap is kept only when a browse button follows.
        fileGbc.insets = new Insets(0, 0, 0, showBrowseButton ? 3 : 0);
        filePanel.add(removeButton, fileGbc);

        // Browse button (if shown)
        if (showBrowseButton) {
            fileGbc.gridx = 2;
            fileGbc.insets = new Insets(0, 0, 0, 0);
            filePanel.add(browseButton, fileGbc);
        }

        return filePanel;
    }

    /**
     * Sets the translated XLIFF file path in the XLIFF file field.
     *
     * @param translatedXliffPath The path to the translated XLIFF file
     */
    public void setTranslatedXliffPath(String translatedXliffPath) {
        // Null or empty input leaves the current path in place.
        if (translatedXliffPath != null && !translatedXliffPath.isEmpty()) {
            xliffFileField.setText(translatedXliffPath);
            // Also reselects the whole task name, as in the constructor.
            positionCaretAtStart();
        }
    }

    /**
     * Positions the caret at the start of the file path fields and selects the task name.
     * This ensures that the text is visible from the beginning.
     */
    private void positionCaretAtStart() {
        // For name field, position at the end so user can immediately continue typing
        if (nameField.getText() != null && !nameField.getText().isEmpty()) {
            nameField.setCaretPosition(nameField.getText().length());
            nameField.selectAll(); // Highlight the entire name for easy replacement
        } else {
            nameField.setCaretPosition(0);
        }
        
        // For file paths, position at start so user can see the beginning of the path
        xliffFileField.setCaretPosition(0);
        // File paths start at their first character so the root of the path stays visible in the
        // field.
        memoryFileField.setCaretPosition(0);
        customPromptInstructionsFileField.setCaretPosition(0);
    }
}
