package com.valtevik.translator.plugin.ui.dialogs;

import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.components.MultilineLabel;
import com.valtevik.translator.plugin.ui.util.IconsLoader;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ro.sync.ecss.extensions.commons.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Dialog for confirming whether to retry a failed translation.
 * Contains the main question and a checkbox for "Don't show again".
 */
public class RetryTranslationConfirmationDialog extends OKCancelDialog {
  private static final long serialVersionUID = 1L;
  
  /**
   * Checkbox for "Don't show again" option
   */
  private JCheckBox dontShowAgainCheckbox;
  
  /**
   * Constructor.
   *
   * @param taskName The name of the task being processed
   */
  public RetryTranslationConfirmationDialog(String taskName) {
    // The dialog is modal (the last argument is true), so showing it blocks the caller until the
    // user answers.
    super((Frame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(),
        Translator.getInstance().getTranslation("Retry_Failed_Translations"),
        true);
    
    // Components must be created before layout, because layoutComponents adds
    // dontShowAgainCheckbox and would otherwise add a null field.
    initializeComponents(taskName);
    layoutComponents();
    
    // The minimum size is set before pack so that pack never shrinks the dialog below 500 x 200.
    setMinimumSize(new Dimension(500, 200));
    pack();
  }
  
  /**
   * Initialize dialog components.
   *
   * @param taskName The name of the task
   */
  private void initializeComponents(String taskName) {
    dontShowAgainCheckbox = new JCheckBox(
        Translator.getInstance().getTranslation("Dont_Show_This_Again"));
    
    // Set button texts
    setOkButtonText(Translator.getInstance().getTranslation("Yes"));
    // OK reads "Yes" and Cancel reads "No", so confirming a retry is the OK result.
    setCancelButtonText(Translator.getInstance().getTranslation("No"));
  }
  
  /**
   * Layout dialog components.
   */
  private void layoutComponents() {
    JPanel contentPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    
    // Add help icon
    JLabel iconLabel = new JLabel();
    iconLabel.setIcon(IconsLoader.loadIcon("/images/Help32.png"));
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridheight = 1;
    contentPanel.add(iconLabel, gbc);
    
    // Add message with MultilineLabel
    gbc.anchor = GridBagConstraints.WEST;
    // The constraints object is reused, so fill, weightx and gridx = 1 also apply to the checkbox
    // below, keeping it aligned under the message rather than the icon.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.gridx = 1;
    gbc.gridheight = 1;
    String messageText = Translator.getInstance().getTranslation(
        "Retry_Translation_Confirmation_Message");
    MultilineLabel messageLabel = new MultilineLabel(messageText);
    
    contentPanel.add(messageLabel, gbc);
    
    // Add "don't show again" checkbox below the message
    gbc.gridy++;
    gbc.insets = new Insets(5, 5, 5, 5);
    contentPanel.add(dontShowAgainCheckbox, gbc);
    
    getContentPane().add(contentPanel);
  }
  
  /**
   * Check if "don't show again" checkbox is selected.
   *
   * @return true if checkbox is selected, false otherwise
   */
  public boolean isDontShowAgainChecked() {
    // Read this after the dialog closes, since the user can still toggle it while it is open.
    return dontShowAgainCheckbox.isSelected();
  }
}
