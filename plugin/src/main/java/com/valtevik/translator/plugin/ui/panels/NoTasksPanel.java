package com.valtevik.translator.plugin.ui.panels;

import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.plugin.XLIFFTranslationWorkspaceExtension;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.actions.NewTaskAction;
import com.valtevik.translator.plugin.ui.components.MultilineLabel;
import com.valtevik.translator.plugin.ui.util.IconsLoader;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * A panel displayed when no translation tasks are found.
 * Shows an appropriate message and provides a button to create a new translation task.
 * When Fluenta Addon is not installed, shows an additional message
 * and a button to trigger Oxygen's built-in addon installation dialog.
 */
@Slf4j
public class NoTasksPanel extends JPanel {
  
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * API for accessing and managing translations
   */
  private final AITranslatorAccess translatorAccess;
  
  /**
   * Callback to refresh the content after creating a task
   */
  private final Runnable refreshCallback;
  
  /**
   * Creates the no tasks panel
   * 
   * @param translatorAccess API for accessing and managing translations
   */
  public NoTasksPanel(AITranslatorAccess translatorAccess) {
    // A null callback is passed on unchanged to NewTaskAction.
    this(translatorAccess, null);
  }
  
  /**
   * Creates the no tasks panel with refresh callback
   * 
   * @param translatorAccess API for accessing and managing translations
   * @param refreshCallback Callback to refresh the content after creating a task
   */
  public NoTasksPanel(AITranslatorAccess translatorAccess, Runnable refreshCallback) {
    this.translatorAccess = translatorAccess;
    this.refreshCallback = refreshCallback;
    initializeComponents();
  }
  
  /**
   * Initializes and lays out all UI components
   */
  private void initializeComponents() {
    setLayout(new GridBagLayout());
    // Transparent, so the parent's background shows through.
    setOpaque(false);
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    // The icon and title keep their preferred size and stay centered in their rows.
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.NONE;
    
    // Icon label
    JLabel iconLabel = new JLabel(IconsLoader.loadIcon("/static/AIAgentChat24.png"));
    iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 5, 3, 5);
    add(iconLabel, gbc);
    
    // Title label
    JLabel titleLabel = createTitleLabel();
    gbc.gridy++;
    gbc.insets = new Insets(5, 3, 3, 3);
    add(titleLabel, gbc);
    
    // Info message area
    MultilineLabel messageArea = new MultilineLabel(TRANSLATOR.getTranslation("No_Tasks_Found_Info"));
    // The same constraints object is reused for every row. Each row therefore resets anchor, fill,
    // weightx and insets; a row that skipped a reset would inherit the previous row's values.
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.insets = new Insets(5, 11, 5, 11);
    add(messageArea, gbc);
    
    // If Fluenta is not installed and the action is available, show the addon installation message
    if (XLIFFTranslationWorkspaceExtension.getInstallAddonsAction() != null && !isFluentaInstalled()) {
      MultilineLabel fluentaMessage = new MultilineLabel(TRANSLATOR.getTranslation("Fluenta_Not_Installed_Message"));
      gbc.gridy++;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(5, 11, 3, 11);
      add(fluentaMessage, gbc);
      
      // Install Fluenta Addon button
      JButton installFluentaButton = createInstallFluentaButton();
      gbc.gridy++;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;
      gbc.insets = new Insets(3, 11, 11, 11);
      add(installFluentaButton, gbc);
    }
    
    // Continuation message after the button
    MultilineLabel messageAfterButton = new MultilineLabel(TRANSLATOR.getTranslation("No_Tasks_Found_Info_After_Button"));
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.insets = new Insets(5, 11, 5, 11);
    add(messageAfterButton, gbc);
    
    // New Task button
    JButton newTaskButton = createNewTaskButton();
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    gbc.insets = new Insets(5, 11, 5, 11);
    add(newTaskButton, gbc);
  }
  
  /**
   * Checks if the Fluenta Addon is installed by verifying the system property
   * 
   * @return true if Fluenta Addon is installed, false otherwise
   */
  private boolean isFluentaInstalled() {
    String fluentaProperty = System.getProperty("oxygen.fluenta.dita.translation.addon");
    // Only "true", in any letter case, counts as installed. An absent property gives null, which
    // compares false.
    return "true".equalsIgnoreCase(fluentaProperty);
  }

  
  /**
   * Creates and configures the title label
   * 
   * @return Configured JLabel
   */
  private JLabel createTitleLabel() {
    JLabel titleLabel = new JLabel(TRANSLATOR.getTranslation("No_Tasks_Found_Title"));
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    // Bold and one point larger than the label's default font, for example 12 pt becomes 13 pt.
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize() + 1.0F));
    return titleLabel;
  }
  
  /**
   * Creates and configures the button to install Fluenta Addon.
   * 
   * @return Configured JButton
   */
  private JButton createInstallFluentaButton() {
    // Create action to install Fluenta Addon
    Action installFluentaAction = new AbstractAction(TRANSLATOR.getTranslation("Install_Fluenta_Addon")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Invoke the Install add-ons action registered in Oxygen
        Optional.ofNullable(XLIFFTranslationWorkspaceExtension.getInstallAddonsAction())
            .ifPresent(installAction -> {
              // Deferred until the current event has finished dispatching.
              SwingUtilities.invokeLater(() -> {
                // The source is the anonymous action, and the command string is empty.
                ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
                installAction.actionPerformed(event);
              });
            });
      }
    };
    return OxygenUIComponentsFactory.createButton(installFluentaAction);
  }
    

  /**
   * Creates and configures the "New Task" button
   * 
   * @return Configured JButton
   */
  private JButton createNewTaskButton() {
    NewTaskAction newTaskAction = new NewTaskAction(translatorAccess, refreshCallback);
    return OxygenUIComponentsFactory.createButton(newTaskAction);
  }
}
