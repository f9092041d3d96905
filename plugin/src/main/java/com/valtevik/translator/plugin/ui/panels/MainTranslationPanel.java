package com.valtevik.translator.plugin.ui.panels;

import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.plugin.ai.AIPositronHelper;
import com.valtevik.translator.plugin.ui.components.TranslationToolbar;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import lombok.extern.slf4j.Slf4j;

/**
 * Main panel containing the toolbar and task tables.
 * It serves as a container for the toolbar and tasks panel components.
 */
@Slf4j
public class MainTranslationPanel extends JPanel {
  
  private static final long serialVersionUID = 1L;
  
  private final AITranslatorAccess translatorAccess;
  
  private TranslationToolbar toolbar;
  private TranslationTasksPanel tasksPanel;
  private PositronNotInstalledPanel positronNotInstalledPanel;
  private boolean isPositronAvailable;
  
  /**
   * Creates the main translation panel
   * 
   * @param translatorAccess API for accessing and managing translations
   */
  public MainTranslationPanel(AITranslatorAccess translatorAccess) {
    this.translatorAccess = translatorAccess;
    // Availability is read only once, here. A panel built without Positron keeps the not-installed
    // view until a new panel is created.
    this.isPositronAvailable = AIPositronHelper.isPositronAvailable();
    
    // Must run before layoutComponents, which adds the fields created here.
    initializeComponents();
    layoutComponents();
    setupEventHandlers();
  }
  
  /**
   * Initializes all UI components
   */
  private void initializeComponents() {
    log.debug("Initializing main translation panel components");
    if (isPositronAvailable) {
      tasksPanel = new TranslationTasksPanel(translatorAccess);
      // The toolbar is always created, even when Positron is missing, so getToolbar never returns
      // null. Without Positron it gets a null tasks panel and is never added to the layout.
      toolbar = new TranslationToolbar(translatorAccess, tasksPanel, isPositronAvailable);
      log.debug("Main translation panel components initialized (Positron available)");
    } else {
      positronNotInstalledPanel = new PositronNotInstalledPanel();
      toolbar = new TranslationToolbar(translatorAccess, null, isPositronAvailable);
      log.debug("Main translation panel components initialized (Positron NOT available)");
    }
  }
  
  /**
   * Lays out the components in the panel using GridBagLayout.
   * Adapts layout based on whether Positron is available or not.
   */
  private void layoutComponents() {
    setLayout(new GridBagLayout());
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTH;
    
    // Add toolbar only if Positron is available
    if (isPositronAvailable) {
      add(toolbar, gbc);
    }
    
    // Tasks panel or message panel takes remaining space
    gbc.gridy++;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTH;
    // All extra vertical space goes to this row.
    gbc.weighty = 1.0;

    // Add margins when Positron is not installed
    if (!isPositronAvailable) {
      gbc.insets = new Insets(3, 5, 3, 5);
    }

    add(isPositronAvailable ? tasksPanel : positronNotInstalledPanel, gbc);
  }
  
  /**
   * Sets up event handlers and listeners
   */
  private void setupEventHandlers() {
    // No specific event handlers needed for the main panel
    log.debug("Event handlers setup completed");
  }

  /**
   * Refreshes the panel to display the latest tasks
   */
  public void refresh() {
    log.debug("Refreshing main translation panel");
    // tasksPanel is null when Positron was unavailable at construction, so refresh then does
    // nothing.
    if (tasksPanel != null) {
      tasksPanel.refreshTasks();
    }
  }
  
  /**
   * Gets the tasks panel for external access
   * 
   * @return The translation tasks panel
   */
  public TranslationTasksPanel getTasksPanel() {
    // Returns null when Positron was unavailable at construction.
    return tasksPanel;
  }
  
  /**
   * Gets the toolbar for external access
   * 
   * @return The translation toolbar
   */
  public TranslationToolbar getToolbar() {
    return toolbar;
  }
  
  /**
   * Returns the scrollable component that can be used by the container
   * 
   * @return The main panel itself
   */
  public javax.swing.JPanel getScrollableComponent() {
    return this;
  }
}
