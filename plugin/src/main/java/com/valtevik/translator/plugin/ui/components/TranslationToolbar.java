/*
 * Builds a non-floating toolbar with a new-task button on the left and a settings split button on
 * the right, and enables both only when Positron is available. The constructor creates the
 * buttons, fills the settings dropdown, then queues the enabled state on the Swing event thread.
 * The new-task action opens a dialog, refreshes the tasks panel (selecting the created job when
 * there is one), and can start that job after a token confirmation. The settings menu opens the
 * plugin preferences page or clears the cache, and reports the result through workspace message
 * dialogs.
 */
package com.valtevik.translator.plugin.ui.components;

import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.cache.CacheException;
import com.valtevik.translator.jobs.exceptions.JobManagerShutdownException;
import com.valtevik.translator.jobs.exceptions.JobNotFoundException;
import com.valtevik.translator.jobs.exceptions.JobStateException;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.actions.NewTaskAction;
import com.valtevik.translator.plugin.ui.dialogs.NewTranslationTaskDialog;
import com.valtevik.translator.plugin.ui.panels.TranslationTasksPanel;
import com.valtevik.translator.plugin.ui.util.IconsLoader;
import com.valtevik.translator.plugin.ui.util.TokenConfirmationHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

@Slf4j
public class TranslationToolbar extends JToolBar {

    private static final long serialVersionUID = 1L;

    private final AITranslatorAccess translatorAccess;
    private final TranslationTasksPanel tasksPanel;
    /**
     * Fixed at construction, so every call to updateButtonStates applies the same value and the
     * buttons never change their enabled state afterwards.
     */
    private final boolean isPositronAvailable;

    private JButton newTaskButton;
    private SplitMenuButton settingsButton;

    /**
     * Shared singleton for all labels and messages; menu item labels are looked up once, when the
     * menu is built.
     */
    private static final Translator TRANSLATOR = Translator.getInstance();

    /**
     * Constructor for the translation toolbar
     * 
     * @param translatorAccess The AI translator access interface
     * @param tasksPanel The tasks panel to refresh after operations
     * @param isPositronAvailable Whether the Positron perspective is available
     */
    public TranslationToolbar(AITranslatorAccess translatorAccess, TranslationTasksPanel tasksPanel, boolean isPositronAvailable) {
        this.translatorAccess = translatorAccess;
        this.tasksPanel = tasksPanel;
        this.isPositronAvailable = isPositronAvailable;
        
        // Order matters: setupSettingsButtonActions and updateButtonStates both use the buttons
        // that initializeComponents creates, and would fail on null fields if run first.
        initializeComponents();
        setupSettingsButtonActions();
        updateButtonStates();
    }

    /**
     * Initialize all toolbar components
     */
    private void initializeComponents() {
        setFloatable(false);

        setLayout(new GridBagLayout());

        AbstractAction newTaskAction = new ToolbarNewTaskAction();
        // The action is an inner class, so clicking the button reads this toolbar's
        // translatorAccess, tasksPanel and isPositronAvailable.
        newTaskButton = OxygenUIComponentsFactory.createToolbarButton(newTaskAction, true);
        newTaskButton.setHorizontalTextPosition(SwingConstants.TRAILING);
        newTaskButton.setVerticalTextPosition(SwingConstants.CENTER);

        // The split button has no text, only the settings icon; the entries added in
        // setupSettingsButtonActions form its dropdown.
        settingsButton = new SplitMenuButton(
                null, 
                IconsLoader.loadIcon("/static/SettingsToolbar16.png"), 
                false,  
                true,  
                true,   
                false   
        );
        settingsButton.setHorizontalTextPosition(SwingConstants.TRAILING);
        settingsButton.setVerticalTextPosition(SwingConstants.CENTER);

        GridBagConstraints gbcNewTask = new GridBagConstraints();
        gbcNewTask.gridx = 0;
        gbcNewTask.gridy = 0;
        gbcNewTask.anchor = GridBagConstraints.WEST;
        gbcNewTask.insets = new Insets(0, 0, 0, 5);
        gbcNewTask.weightx = 0.0;
        gbcNewTask.weighty = 0.0;

        GridBagConstraints gbcSettings = new GridBagConstraints();
        gbcSettings.gridx = 1;
        gbcSettings.gridy = 0;
        gbcSettings.anchor = GridBagConstraints.EAST;
        gbcSettings.insets = new Insets(0, 5, 0, 0);
        // Only this cell has horizontal weight, so it takes all extra width and EAST anchors the
        // settings button at the right edge, while the new-task button stays at its preferred size
        // on the left.
        gbcSettings.weightx = 1.0;
        gbcSettings.weighty = 0.0;

        add(newTaskButton, gbcNewTask);
        add(settingsButton, gbcSettings);
    }

    /**
     * Setup actions for the settings button dropdown menu
     */
    private void setupSettingsButtonActions() {
        settingsButton.add(new AbstractAction(TRANSLATOR.getTranslation("Open_Preferences")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                openPreferences();
            }
        });

        settingsButton.addSeparator();

        settingsButton.add(new AbstractAction(TRANSLATOR.getTranslation("Clear_Cache")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearCache();
            }
        });
    }

    /**
     * Update the enabled state of toolbar buttons based on Positron availability
     */
    private void updateButtonStates() {
        // invokeLater runs the update on the event thread after the current work finishes; from
        // the constructor, that is after the toolbar is fully built.
        SwingUtilities.invokeLater(() -> {
            newTaskButton.setEnabled(isPositronAvailable);
            settingsButton.setEnabled(isPositronAvailable);
        });
    }

    /**
     * Toolbar-specific new task action that integrates with the tasks panel
     */
    private class ToolbarNewTaskAction extends NewTaskAction {
        public ToolbarNewTaskAction() {
            // Passes null for the second constructor argument; actionPerformed below replaces the
            // inherited behaviour.
            super(translatorAccess, null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Checked again here because the action can still be invoked even when the button is
            // disabled.
            if (!isPositronAvailable) {
                log.debug("New task action blocked - Positron not available");
                return;
            }

            log.debug("New task action triggered from toolbar");

            NewTranslationTaskDialog dialog = new NewTranslationTaskDialog(
                    translatorAccess,
                    NewTranslationTaskDialog.NewTranslationTaskDialogType.NEW_TASK,
                    null
            );

            // The dialog is shown and the panel refreshed only when the dialog is displayable; the
            // start check below still runs on its result either way.
            if (dialog.isDisplayable()) {
                dialog.setVisible(true);

                if (tasksPanel != null) {
                    // The created job id is read after setVisible returns; null (for example when
                    // no job was created) leads to a plain refresh with no selection.
                    String createdJobId = dialog.getCreatedJobId();
                    if (createdJobId != null) {
                        tasksPanel.refreshTasksAndSelect(createdJobId);
                    } else {
                        tasksPanel.refreshTasks();
                    }
                }
                
                updateButtonStates();
            }

            // Result 1 means the user chose to create and start the task
            if (dialog.getResult() == 1 && dialog.getCreatedJobId() != null) {
                try {
                    String jobId = dialog.getCreatedJobId();
                    
                    // Short-circuit: an already confirmed job starts without a prompt; otherwise
                    // the confirmation dialog decides, and a true answer also marks the job as
                    // confirmed.
                    if (TokenConfirmationHelper.isJobConfirmed(jobId) || 
                        TokenConfirmationHelper.showTokenConfirmationAndMarkJob(jobId, translatorAccess)) {
                        translatorAccess.startJob(jobId);
                    } else {
                        log.debug("User cancelled token confirmation for new job {}", jobId);
                        return;
                    }
                } catch (JobNotFoundException | JobStateException | JobManagerShutdownException exc) {
                    log.error("Failed to start job: {}", dialog.getCreatedJobId(), exc);
                    PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(TRANSLATOR.getTranslation("Failed_To_Start_Task"), exc);
                }
            }
        }
    }

    /**
     * Clear the translation cache
     */
    void clearCache() {
        try {
            // Any CacheException goes to the catch block, and the success message is shown only
            // when this call returns normally.
            TranslationToolbar.this.translatorAccess.clearAndReinitializeCache();
            PluginWorkspaceProvider.
                getPluginWorkspace().showInformationMessage(
                TranslationToolbar.TRANSLATOR.getTranslation("Cache_Cleared_Message"));
        } catch (CacheException e) {
            // The message reads as the Clear_Cache_Error text, a blank line, then the
            // Error_Details text, ": " and the exception message.
            String errorMessage = TranslationToolbar.TRANSLATOR.getTranslation("Clear_Cache_Error")
                + "\n\n" + TranslationToolbar.TRANSLATOR.getTranslation("Error_Details") + ": "
                + e.getMessage
                ();
            PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(errorMessage);
        }
    }

    /**
     * Open the plugin preferences page
     */
    void openPreferences() {
        // The same page key serves as the single page listed and as the page selected.
        PluginWorkspaceProvider.getPluginWorkspace().showPreferencesPages(
                new String[]{"Xliff_Translator_plugin_preferences_page"},
                "Xliff_Translator_plugin_preferences_page",
                true
        );
    }
}
