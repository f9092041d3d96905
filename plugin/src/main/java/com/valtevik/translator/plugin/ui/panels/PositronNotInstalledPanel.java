package com.valtevik.translator.plugin.ui.panels;

import com.valtevik.translator.plugin.XLIFFTranslationWorkspaceExtension;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.components.MultilineLabel;
import com.valtevik.translator.plugin.ui.util.IconsLoader;
import com.valtevik.translator.plugin.ui.util.UIComponentsUtil;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lombok.extern.slf4j.Slf4j;

/**
 * Panel displayed when Oxygen Positron is not available.
 * Shows a message explaining Positron installation requirements with a link to documentation.
 */
@Slf4j
public class PositronNotInstalledPanel extends JPanel {
  
  /**
   * Opened by the Learn More link.
   */
  private static final String POSITRON_DOC_URL = "https://www.vendor.example/ai_assistant.html";
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Filled in addNotify rather than the constructor, so the available actions are checked each
   * time the panel is shown.
   */
  private JPanel buttonsPanel;
  
  /**
   * Creates the Positron not installed panel
   */
  public PositronNotInstalledPanel() {
    initializeComponents();
  }
  
  /**
   * Initializes and lays out all UI components
   */
  private void initializeComponents() {
    setLayout(new GridBagLayout());
    setOpaque(false);
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.NONE;
    
    // Icon label
    JLabel iconLabel = new JLabel(IconsLoader.loadIcon("/static/PositronConnect24.png"));
    iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 5, 3, 5);
    add(iconLabel, gbc);
    
    // Title label
    JLabel titleLabel = createTitleLabel();
    gbc.gridy++;
    gbc.insets = new Insets(5, 3, 3, 3);
    add(titleLabel, gbc);
    
    // Message area
    JTextArea messageArea = new MultilineLabel(TRANSLATOR.getTranslation("Positron_Not_Installed_Message"));
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.insets = new Insets(5, 3, 3, 3);
    add(messageArea, gbc);
    
    // Instructions panel
    JPanel instructionsPanel = createInstructionsPanel();
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.insets = new Insets(5, 3, 3, 3);
    add(instructionsPanel, gbc);
    
    // Add dynamic buttons panel
    buttonsPanel = new JPanel(new GridBagLayout());
    buttonsPanel.setOpaque(false);
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.insets = new Insets(5, 3, 5, 3);
    add(buttonsPanel, gbc);
  }

  @Override
  public void addNotify() {
    // The superclass must run first. The buttons are then rebuilt on every addNotify, and
    // removeAll clears the previous set so buttons are not duplicated.
    super.addNotify();
    initializeButtonsPanel();
  }

  /**
   * Initializes the buttons panel with appropriate buttons based on available actions
   */
  private void initializeButtonsPanel() {
    // Clear any existing components
    buttonsPanel.removeAll();
    
    // Check if primary (Positron) install action is available
    boolean positronInstallActionAvailable = isPositronInstallActionAvailable();
    // Check if secondary (install add-ons) action is available
    boolean installActionAvailable = !positronInstallActionAvailable && isInstallActionAvailable();
    log.debug("Initializing buttons panel, positron install action available: {}, install add-ons action available: {}", positronInstallActionAvailable, installActionAvailable);
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.CENTER;
    
    // First button - either Positron installation or Install add-ons
    if (positronInstallActionAvailable || installActionAvailable) {
      // Both paths share one label. The Positron action takes precedence, and the add-ons action
      // is used only when the Positron action is missing. If neither exists, no button is added.
      JButton installButton = new JButton(TRANSLATOR.getTranslation("Positron_Installation_Link"));
      if (positronInstallActionAvailable) {
        installButton.addActionListener(e -> openPositronInstallation());
      } else {
        installButton.addActionListener(e -> openAddonsInstallation());
      }
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 0, 5, 0);
      buttonsPanel.add(installButton, gbc);
    }

    // Learn More link (always shown)
    gbc.gridy++;
    // gridy starts as RELATIVE (-1), so the increment puts the link in row 0 when no install
    // button exists. After the install button, which sets gridy to 0, the link goes in row 1.
    gbc.insets = new Insets(0, 0, 0, 0);
    buttonsPanel.add(createLearnMoreLink(), gbc);
    
    // Update the panel
    buttonsPanel.revalidate();
    // The children changed after the panel was shown, so layout and painting must be redone.
    buttonsPanel.repaint();
  }
  
  /**
   * Creates and configures the title label
   * 
   * @return Configured JLabel
   */
  private JLabel createTitleLabel() {
    JLabel titleLabel = new JLabel(TRANSLATOR.getTranslation("Positron_Not_Installed_Title"));
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize() + 1.0F));
    return titleLabel;
  }
  
  /**
   * Creates the instructions panel with installation steps
   * 
   * @return JPanel containing installation instructions
   */
  private JPanel createInstructionsPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    
    // Get translation and split by newlines
    String fullInstructions = TRANSLATOR.getTranslation("Positron_Installation_Instructions");
    // The first line becomes the header and every later line an indented step. A single-line
    // translation yields a header only. Trailing empty lines are dropped by split.
    String[] lines = fullInstructions.split("\n");
    
    // Create header label with disabled color
    MultilineLabel instructionsHeader = new MultilineLabel(lines[0], true);
    // Uses the look-and-feel's disabled color so the instructions read as secondary text.
    instructionsHeader.setForeground(UIManager.getColor("Label.disabledForeground"));
    panel.add(instructionsHeader, gbc);
    
    // Add steps with indentation and disabled color
    for (int i = 1; i < lines.length; i++) {
      gbc.gridy++;
      // 25 pixels of left indent sets the steps apart from the header, which uses the default zero
      // insets.
      gbc.insets = new Insets(0, UIComponentsUtil.LEFT_SUBORDINATE_COMPONENT_SPACE, 3, 0);
      // Create steps with disabled color
      MultilineLabel stepLabel = new MultilineLabel(lines[i]);
      stepLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
      panel.add(stepLabel, gbc);
    }
    
    return panel;
  }
  
  /**
   * Creates the "Learn More" link
   * 
   * @return JLabel that acts as a clickable link
   */
  private JLabel createLearnMoreLink() {
    // The HTML anchor only gives the link styling. The href is not used; clicks go to the mouse
    // listener.
    JLabel learnMoreLink = new JLabel("<html><a href='#'>" + TRANSLATOR.getTranslation("Positron_Learn_More") + "</a></html>");
    learnMoreLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    
    // Add mouse listener for click action and hover effect
    learnMoreLink.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        openURL(POSITRON_DOC_URL);
      }
      
      @Override
      public void mouseEntered(MouseEvent e) {
        // Underlined on hover and restored on exit. The text is fetched from the translator each
        // time.
        learnMoreLink.setText("<html><a href='#'><u>" + TRANSLATOR.getTranslation("Positron_Learn_More") + "</u></a></html>");
      }
      
      @Override
      public void mouseExited(MouseEvent e) {
        learnMoreLink.setText("<html><a href='#'>" + TRANSLATOR.getTranslation("Positron_Learn_More") + "</a></html>");
      }
    });
    
    return learnMoreLink;
  }
  
  /**
   * Checks if the Positron installation action is available
   * 
   * @return true if the Positron installation action is available, false otherwise
   */
  private boolean isPositronInstallActionAvailable() {
    return XLIFFTranslationWorkspaceExtension.getPositronInstallAction() != null;
  }
  
  /**
   * Checks if the install add-ons action is available
   * 
   * @return true if the install add-ons action is available, false otherwise
   */
  private boolean isInstallActionAvailable() {
    return XLIFFTranslationWorkspaceExtension.getInstallAddonsAction() != null;
  }
  
  /**
   * Opens Oxygen's Install Positron dialog to install it directly
   */
  private void openPositronInstallation() {
    Action positronAction = XLIFFTranslationWorkspaceExtension.getPositronInstallAction();
    // Fetched again at click time, since the action may be absent.
    if (positronAction != null) {
      log.debug("Invoking Positron install action");
      // Deferred until the current event has finished dispatching.
      SwingUtilities.invokeLater(() -> {
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
        positronAction.actionPerformed(event);
      });
    } else {
      log.debug("Positron install action is not available");
    }
  }
  
  /**
   * Opens Oxygen's Install add-ons dialog as a fallback
   */
  private void openAddonsInstallation() {
    Action installAction = XLIFFTranslationWorkspaceExtension.getInstallAddonsAction();
    if (installAction != null) {
      log.debug("Invoking install add-ons action");
      SwingUtilities.invokeLater(() -> {
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
        installAction.actionPerformed(event);
      });
    } else {
      log.warn("Install add-ons action is not available");
    }
  }
  
  /**
   * Opens the specified URL in the default browser
   * 
   * @param url The URL to open
   */
  private void openURL(String url) {
    // Any failure, such as a malformed URI, an unsupported browse action or a missing browser, is
    // logged and swallowed, so a click never throws.
    try {
      if (Desktop.isDesktopSupported()) {
        Desktop.getDesktop().browse(new URI(url));
      } else {
        log.warn("Desktop is not supported, cannot open URL: {}", url);
      }
    } catch (Exception e) {
      log.error("Failed to open URL: {}", url, e);
    }
  }
}
