package com.valtevik.translator.plugin.ui.util;

import com.valtevik.translator.plugin.internationalization.Translator;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Utility class containing common components shared by multiple tabs
 */
@Slf4j
@UtilityClass
public class UIComponentsUtil {
    public static final int SPACE_BETWEEN_COMPONENTS = 5;
    public static final int CARD_BORDER_PADDING = 6;
    public static final int SPACE_BETWEEN_SECTIONS = 11;
    public static final int SMALL_SPACE_BETWEEN_COMPONENTS = 3;
    public static final int LEFT_SUBORDINATE_COMPONENT_SPACE = 25;

    /**
     * Creates an Oxygen-styled combo box with an empty default model.
     * This ensures consistent styling across the application.
     *
     * @param <T> The type of items in the combo box
     * @return A configured JComboBox with Oxygen styling
     */
    public static <T> JComboBox<T> createOxygenComboBox() {
        // A fresh empty model on each call means combo boxes created here never share items.
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
        return OxygenUIComponentsFactory.createComboBox(model);
    }

    /**
     * Creates a button for selecting a file path in the Oxygen workspace and setting it to the given text field
     *
     * @param title        The title of the file browser dialog
     * @param textField    The text field where the selected path should be displayed
     * @param allowedFileExtensions The allowed file extensions
     * @return A configured JButton with a browse icon and tooltip
     */
    public static JButton createChooseFileButton(String title, JTextField textField,
                                                 String[] allowedFileExtensions) {
        AbstractAction browseAction = new AbstractAction() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                final File file = PluginWorkspaceProvider
                        .getPluginWorkspace()
                        .chooseFile(
                                title,
                                allowedFileExtensions,
                                "",
                                false);
                // When no file comes back, the text field keeps its previous value.
                if (file != null) {
                    setPath(textField, file);
                }
            }
        };
        browseAction.putValue(Action.SMALL_ICON, IconsLoader.loadIcon("/images/Open16.png"));
        browseAction.putValue(Action.SHORT_DESCRIPTION, Translator.getInstance().getTranslation("Browse"));
        return OxygenUIComponentsFactory.createToolbarButton(browseAction, false);
    }

    /**
     * Creates a button for removing/clearing a file path from a text field
     *
     * @param textField The text field from which the path should be cleared
     * @return A configured JButton with a remove icon and tooltip
     */
    public static JButton createRemoveFileButton(JTextField textField) {
        AbstractAction removeAction = new AbstractAction() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing the text fires the document listener below, which then disables this
                // button.
                textField.setText("");
            }
        };
        removeAction.putValue(Action.SMALL_ICON, 
                               IconsLoader.loadIcon("/static/Remove16.png"));
        removeAction.putValue(Action.SHORT_DESCRIPTION, Translator.getInstance().getTranslation("Remove"));
        
        JButton removeButton = OxygenUIComponentsFactory.createToolbarButton(removeAction, false);
        
        // Enable/disable button based on text field content
        removeButton.setEnabled(!textField.getText().trim().isEmpty());
        
        // Add document listener to update button state when text changes
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateButtonState();
            }
            
            @Override
            public void removeUpdate(DocumentEvent e) {
                updateButtonState();
            }
            
            @Override
            public void changedUpdate(DocumentEvent e) {
                // Attribute changes leave the text the same, so this recheck just keeps the state
                // unchanged.
                updateButtonState();
            }
            
            private void updateButtonState() {
                removeButton.setEnabled(!textField.getText().trim().isEmpty());
            }
        });
        
        return removeButton;
    }

    /**
     * Sets the selected file/directory path into the given text field, using its canonical path if possible,
     * otherwise its absolute path.
     *
     * @param inputTF the text field to set the path into
     * @param file    the file/directory selected by the user
     */
    private static void setPath(JTextField inputTF, File file) {
        try {
            // The canonical path resolves "." and ".." and symbolic links. The absolute fallback
            // keeps them as given.
            inputTF.setText(file.getCanonicalPath());
        } catch (IOException e) {
            log.debug("Failed to get canonical path, using absolute path instead", e);
            inputTF.setText(file.getAbsolutePath());
        }
    }

    /**
     * Installs a multi-line tooltip on the given component.
     *
     * @param component the component for which the tooltip should be set
     * @return an {@code Optional} containing the installed {@link JToolTip}
     */
    public static Optional<JToolTip> createMultilineTooltip(JComponent component) {
        // Optional.of throws if the factory returns null, so the returned Optional is never empty.
        return Optional.of(OxygenUIComponentsFactory.installMultilineTooltip(component));
    }
}
