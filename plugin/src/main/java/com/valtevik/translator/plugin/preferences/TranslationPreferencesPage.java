package com.valtevik.translator.plugin.preferences;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.plugin.ai.AIPositronHelper;
import com.valtevik.translator.plugin.ai.DefaultAITranslationConfigurationProvider;
import com.valtevik.translator.plugin.ai.TranslationConfiguration;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.components.MultilineLabel;
import com.valtevik.translator.plugin.ui.panels.PositronNotInstalledPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import lombok.extern.slf4j.Slf4j;

import ro.sync.basic.util.NumberParserUtil;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Implements a preferences page for translation configuration.
 * This page allows users to configure the parallel AI jobs, the cache settings
 * and the AI translation configurations.
 */
@Slf4j
public class TranslationPreferencesPage extends OptionPagePluginExtension {
  /**
   * Key of the Positron preferences page opened from the link in the configurations section.
   */
  private static final String POSITRON_AI_SERVICE_CONFIG_PAGE_KEY = "Positron_addon_preferences_engine_page";

  /**
   * The default cache file size in megabytes.
   */
  private static final int DEFAULT_CACHE_SIZE_MB = 100;
  
  /**
   * The selectable time-to-live values for cached items, in days.
   */
  private static final String[] CACHES_TIME_TO_LIVE_VALUES = { "3", "7", "15", "30", "60", "90", "180", "365" };

  /**
   * The default number of parallel AI jobs to run simultaneously.
   */
  public static final int DEFAULT_PARALLEL_JOBS = 3;

  /**
   * Must match one of CACHES_TIME_TO_LIVE_VALUES, or selecting it in the combo has no effect.
   */
  public static final int DEFAULT_CACHE_TIME_TO_LIVE = 7;

  /**
   * The key used to identify this preferences page in Oxygen XML Editor.
   */
  public static final String KEY = "Xliff_Translator_plugin_preferences_page";
  
  /**
   * Main panel containing all preference components.
   */
  private JPanel mainPanel;
  
  /**
   * Indicates whether the Positron plugin is available in the current Oxygen XML Editor installation.
   */
  private boolean isPositronAvailable;
  
  /**
   * Spinner for setting the number of parallel AI jobs.
   */
  private JSpinner parallelJobsSpinner;
  
  /**
   * Checkbox for enabling/disabling translation caching.
   */
  private JCheckBox enableCachingCheckbox;
  
  /**
   * Spinner for setting the cache file size in megabytes.
   */
  private JSpinner cacheFileSizeSpinner;
  
  /**
   * Combo box for setting the time-to-live for cached items in days.
   */
  private JComboBox<String> timeToLiveDaysCombo;  
  
  /**
   * Label for the cache size setting.
   */
  private JLabel cacheSizeLabel;

  /**
   * Label for the cache time-to-live setting.
   */
  private JLabel cacheTimeToLiveLabel;

  /**
   * Text area for the cache description.
   */
  private JTextArea cacheDescription;

  /**
   * Storage for plugin options.
   */
  private WSOptionsStorage optionsStorage;
  
  /**
   * Panel for configuring translation configurations.
   */
  private ConfigurationsTablePanel configurationsPanel;
  
  /**
   * Storage for translation configurations.
   */
  private List<TranslationConfiguration> configurations = new ArrayList<>();

  /**
   * Object mapper for JSON serialization/deserialization.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * Translator for localization.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  @Override
  public JPanel init(PluginWorkspace pluginWorkspace) {
    this.optionsStorage = pluginWorkspace.getOptionsStorage();
    // Checked once per init. apply and restoreDefaults rely on this flag to know whether the
    // fields were built.
    this.isPositronAvailable = AIPositronHelper.isPositronAvailable();
    
    // Create main panel with GridBagLayout
    mainPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    // If Positron is not available, show a message and return
    if (!isPositronAvailable) {
      // Create the Positron not installed panel
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.WEST;
      PositronNotInstalledPanel positronPanel = new PositronNotInstalledPanel();
      mainPanel.add(positronPanel, gbc);
      
      // Add an empty panel that fills all remaining space
      gbc.weighty = 1.0;
      gbc.gridwidth = 2;
      gbc.gridheight = 2;
      // The filler takes all extra vertical space so the notice stays at the top.
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridy++;
      gbc.gridx = 0;
      mainPanel.add(new JPanel(), gbc);
      
      return mainPanel;
    }
    // Add help section
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 3;
    gbc.weightx = 1.0;
    JLabel infoLabel = new JLabel(TRANSLATOR.getTranslation("AI_Translator_Plugin_Info"));
    mainPanel.add(infoLabel, gbc);
    
    // Add parallel jobs configuration
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    JLabel parallelLabel = new JLabel(TRANSLATOR.getTranslation("Max_Parallel_Tasks") + ":");
    mainPanel.add(parallelLabel, gbc);
    
    // Starts at 3 and allows 1 to 10 in steps of 1. The stored value replaces the start value in
    // loadPreferences.
    parallelJobsSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_PARALLEL_JOBS, 1, 10, 1));
    // Only the width is fixed at 100; the preferred height is kept.
    parallelJobsSpinner.setPreferredSize(new Dimension(100, parallelJobsSpinner.getPreferredSize().height));
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    mainPanel.add(parallelJobsSpinner, gbc);
    
    // Add cache configuration section
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 3;
    gbc.insets = new Insets(11, 5, 5, 5);  // Increased top inset for spacing
    JLabel cacheLabel = new JLabel("<html><b>" + TRANSLATOR.getTranslation("Cache_Configuration") + "</b></html>");
    mainPanel.add(cacheLabel, gbc);
    
    gbc.gridy++;
    gbc.gridwidth = 3;
    enableCachingCheckbox = new JCheckBox(TRANSLATOR.getTranslation("Enable_Caching"));
    // The checkbox's own top inset is subtracted so its text lines up with the 5-pixel gap used by
    // other rows. For example, a top inset of 4 gives an outer inset of 1.
    gbc.insets = new Insets(5 - enableCachingCheckbox.getInsets().top, 5, 5, 5);
    // An ActionListener fires only on user clicks, not on programmatic setSelected calls.
    enableCachingCheckbox.addActionListener(e -> updateCacheFieldsState());
    mainPanel.add(enableCachingCheckbox, gbc);
    
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 3;
    gbc.insets = new Insets(0, 25, 5, 5);
    
    cacheDescription = new MultilineLabel(TRANSLATOR.getTranslation("Cache_Description"));
    mainPanel.add(cacheDescription, gbc);
    
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets = new Insets(5, 25, 5, 5);
    cacheSizeLabel = new JLabel(TRANSLATOR.getTranslation("Cache_Size_MB") + ":");
    mainPanel.add(cacheSizeLabel, gbc);
    
    // Starts at 100 MB and allows 10 to 1000 in steps of 10.
    cacheFileSizeSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_CACHE_SIZE_MB, 10, 1000, 10));
    cacheFileSizeSpinner.setPreferredSize(new Dimension(100, cacheFileSizeSpinner.getPreferredSize().height));
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    mainPanel.add(cacheFileSizeSpinner, gbc);
    
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    cacheTimeToLiveLabel = new JLabel(TRANSLATOR.getTranslation("Time_To_Live_Days") + ":");
    mainPanel.add(cacheTimeToLiveLabel, gbc);
    
    timeToLiveDaysCombo = new JComboBox<>(CACHES_TIME_TO_LIVE_VALUES);
    timeToLiveDaysCombo.setSelectedItem(String.valueOf(DEFAULT_CACHE_TIME_TO_LIVE));
    timeToLiveDaysCombo.setPreferredSize(new Dimension(100, timeToLiveDaysCombo.getPreferredSize().height));
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    mainPanel.add(timeToLiveDaysCombo, gbc);
    
    // Add AI configurations section
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 3;
    gbc.insets = new Insets(11, 5, 5, 5);  // Increased top inset for spacing
    JLabel configLabel = new JLabel("<html><b>" + TRANSLATOR.getTranslation("AI_Configurations") + "</b></html>");
    mainPanel.add(configLabel, gbc);
    
    // Add AI services info
    gbc.gridy++;
    gbc.insets = new Insets(5, 5, 5, 5);  // Reset to normal spacing
    // Text and a link to the Positron connector settings, shown above the configurations table.
    JPanel positronInfoPanel = createPositronInfoPanel();
    mainPanel.add(positronInfoPanel, gbc);
    
    // Add configurations panel
    gbc.gridy++;
    // The table is the only row with vertical weight, so it absorbs the remaining height of the
    // page.
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(5, 5, 5, 5);  // Reset to normal spacing
    configurationsPanel = new ConfigurationsTablePanel(configurations);
    mainPanel.add(configurationsPanel, gbc);
    
    // Must run last, after every component it writes to has been created.
    loadPreferences();
    
    return mainPanel;
  }

  /**
   * Creates a panel containing information about Positron AI service connectors.
   * 
   * @return A configured panel with AI connector information.
   */
  private JPanel createPositronInfoPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    
    // Add description text
    String fullText = TRANSLATOR.getTranslation("AI_Configurations_Description");
    JTextArea textArea = new MultilineLabel(fullText);
    panel.add(textArea, gbc);
    
    // Add link to Positron preferences
    gbc.gridy = 1;
    gbc.insets = new Insets(3, 0, 5, 0);  // Increased vertical spacing
    
    // Rendered as a link only for its look; clicks are handled by the mouse listener below.
    JLabel linkLabel = new JLabel("<html><a href='#'>" + TRANSLATOR.getTranslation("Configure_Positron_Connector_Types") + "</a></html>");
    linkLabel.setForeground(Color.BLUE);
    linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    linkLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        openPositronPreferences();
      }
    });
    panel.add(linkLabel, gbc);
    
    return panel;
  }

  /**
   * Opens the Positron plugin preferences page.
   */
  private void openPositronPreferences() {
    // The same key is used for the page to show and for the page to select.
    PluginWorkspaceProvider.getPluginWorkspace().showPreferencesPages(new String[]{POSITRON_AI_SERVICE_CONFIG_PAGE_KEY}, 
        POSITRON_AI_SERVICE_CONFIG_PAGE_KEY, true);
  }

  /**
   * Updates the enabled state of cache-related fields based on the checkbox state.
   */
  private void updateCacheFieldsState() {
    boolean enabled = enableCachingCheckbox.isSelected();
    cacheFileSizeSpinner.setEnabled(enabled);
    timeToLiveDaysCombo.setEnabled(enabled);
    cacheSizeLabel.setEnabled(enabled);
    cacheTimeToLiveLabel.setEnabled(enabled);
    cacheDescription.setEnabled(enabled);
  }

  /**
   * Loads user preferences from the options storage.
   * Populates all form components with the loaded values.
   */
  private void loadPreferences() {
    // Load parallel jobs
    int parallelJobs = DEFAULT_PARALLEL_JOBS;
    try {
      // A missing option yields "3". An unparsable value keeps DEFAULT_PARALLEL_JOBS.
      parallelJobs = NumberParserUtil.parseInt(optionsStorage.getOption("oxygen.ai.translator.parallel.jobs", String.valueOf(DEFAULT_PARALLEL_JOBS)));
    } catch (ro.sync.basic.util.NumberFormatException e) {
      // Ignore
    }
    parallelJobsSpinner.setValue(parallelJobs);
    
    // Load cache configuration
    String cacheConfigJson = optionsStorage.getOption("oxygen.ai.translator.cache.configuration", "");
    // Nothing stored yet: caching is enabled with 100 MB and 7 days, the same values used when
    // parsing fails below.
    if (cacheConfigJson.isEmpty()) {
      enableCachingCheckbox.setSelected(true);
      cacheFileSizeSpinner.setValue(DEFAULT_CACHE_SIZE_MB);
      timeToLiveDaysCombo.setSelectedItem(String.valueOf(DEFAULT_CACHE_TIME_TO_LIVE));
    } else {
      try {
        AICacheConfiguration cacheConfig = OBJECT_MAPPER.readValue(cacheConfigJson, AICacheConfiguration.class);
        enableCachingCheckbox.setSelected(cacheConfig.isEnableCaching());
        cacheFileSizeSpinner.setValue(cacheConfig.getCacheFileSizeMB());
        // The combo box is not editable, so a stored value that is not one of
        // CACHES_TIME_TO_LIVE_VALUES leaves the current selection unchanged. After init that
        // selection is "7".
        timeToLiveDaysCombo.setSelectedItem(String.valueOf(cacheConfig.getTimeToLiveDays()));
      } catch (Exception e) {
        log.error("Failed to parse cache configuration", e);
        enableCachingCheckbox.setSelected(true);
        cacheFileSizeSpinner.setValue(DEFAULT_CACHE_SIZE_MB);
        timeToLiveDaysCombo.setSelectedItem(String.valueOf(DEFAULT_CACHE_TIME_TO_LIVE));
      }
    }
    // Must follow the checkbox update, because setSelected does not fire the ActionListener that
    // normally keeps the cache fields in step.
    updateCacheFieldsState();
    
    // Load translation configurations
    String configurationsJson = optionsStorage.getOption("oxygen.ai.translator.ai.configurations", "");
    configurations = parseConfigurations(configurationsJson);
    configurationsPanel.setConfigurations(configurations);
  }

  @Override
  public void apply(PluginWorkspace pluginWorkspace) {
    // The spinner, checkbox, combo and table panel are created only when Positron is available.
    // Without this return they would be null here.
    if (!isPositronAvailable) {
      return;
    }
    WSOptionsStorage optStorage = pluginWorkspace.getOptionsStorage();
    
    // Save parallel jobs
    optStorage.setOption("oxygen.ai.translator.parallel.jobs", String.valueOf(parallelJobsSpinner.getValue()));
    
    // Save cache configuration
    int timeToLiveDays = DEFAULT_CACHE_TIME_TO_LIVE;
    try {
      // The combo holds only numeric strings, so the fallback to the default is reached only if
      // the selection is somehow unparsable.
      timeToLiveDays = NumberParserUtil.parseInt((String) timeToLiveDaysCombo.getSelectedItem());
    } catch (ro.sync.basic.util.NumberFormatException e) {
      log.warn("Invalid time-to-live value, using default: " + DEFAULT_CACHE_TIME_TO_LIVE);
    }
    
    AICacheConfiguration cacheConfig = AICacheConfiguration.builder()
        .enableCaching(enableCachingCheckbox.isSelected())
        .cacheFileSizeMB((Integer) cacheFileSizeSpinner.getValue())
        .timeToLiveDays(timeToLiveDays)
        .build();
    try {
      String cacheConfigJson = OBJECT_MAPPER.writeValueAsString(cacheConfig);
      optStorage.setOption("oxygen.ai.translator.cache.configuration", cacheConfigJson);
      
      // Apply the new configuration immediately
      AITranslatorAccess.getInstance().updateCacheConfiguration(cacheConfig);
    } catch (Exception e) {
      log.error("Failed to save or apply cache configuration", e);
    }
    
    // Save translation configurations
    this.configurations = configurationsPanel.getConfigurations();
    // An empty list serializes to "". That alone looks the same as never saved; only the
    // initialized flag written next keeps the defaults from coming back on the next load.
    String configurationsJson = serializeConfigurations(configurations);
    optStorage.setOption("oxygen.ai.translator.ai.configurations", configurationsJson);
    // Mark configurations as initialized to prevent loading defaults on next init
    optStorage.setOption("oxygen.ai.translator.configurations.initialized", Boolean.TRUE.toString());
  }

  @Override
  public void restoreDefaults() {
    // Same guard as apply: without Positron none of the fields below exist.
    if (!isPositronAvailable) {
      return;
    }
    this.parallelJobsSpinner.setValue(DEFAULT_PARALLEL_JOBS);
    this.enableCachingCheckbox.setSelected(true);
    this.cacheFileSizeSpinner.setValue(DEFAULT_CACHE_SIZE_MB);
    this.timeToLiveDaysCombo.setSelectedItem(String.valueOf(DEFAULT_CACHE_TIME_TO_LIVE));
    // Called explicitly for the same reason: setSelected does not fire the checkbox
    // ActionListener.
    this.updateCacheFieldsState();
    
    // Restore default configurations
    configurations = DefaultAITranslationConfigurationProvider.getDefaultConfigurations();
    // The defaults are only shown in the table here. Clearing the flag below means that if apply
    // is not run, a stored empty value will load the defaults again on the next init.
    configurationsPanel.setConfigurations(configurations);
    
    // Reset the initialized flag
    optionsStorage.setOption("oxygen.ai.translator.configurations.initialized", null);
    
    // Reset the "Do Not Show Again" preference for the retry translation
    optionsStorage.setOption("oxygen.ai.translator.retry.translation.do.not.show.confirmation", null);
  }

  @Override
  public String getTitle() {
    return Translator.getInstance().getTranslation("Oxygen_AI_Translator");
  }

  @Override
  public String[] getProjectLevelOptionKeys() {
    // These are the four keys written by apply.
    return new String[] { 
        "oxygen.ai.translator.parallel.jobs",
        "oxygen.ai.translator.cache.configuration",
        "oxygen.ai.translator.ai.configurations",
        "oxygen.ai.translator.configurations.initialized"
    };
  }

  /**
   * Serializes a list of configurations to a JSON string.
   *
   * @param configs The list of translation configurations to serialize.
   * @return The JSON string representation of the configurations, or empty string if the list is empty or serialization fails.
   */
  private String serializeConfigurations(List<TranslationConfiguration> configs) {
    // A null or empty list is stored as "", the same value read back when nothing was ever saved.
    if (configs == null || configs.isEmpty()) {
      return "";
    }
    try {
      return OBJECT_MAPPER.writeValueAsString(configs);
    } catch (Exception e) {
      log.error(e.getMessage());
      return "";
    }
  }
  
  /**
   * Parses the JSON string configurations into a list of translation configurations.
   * If no configurations exist and they were never initialized, returns the default configurations.
   *
   * @param configurationsJson The JSON string containing the configurations.
   * @return A list of translation configurations.
   */
  private List<TranslationConfiguration> parseConfigurations(String configurationsJson) {
    // Check if configurations have been initialized before
    String initializedFlag = optionsStorage.getOption("oxygen.ai.translator.configurations.initialized", null);
    
    // If string is empty, null, or explicit "[]", and it's the first initialization, return default configurations
    if ((configurationsJson == null || configurationsJson.trim().isEmpty() || configurationsJson.equals("[]")) 
        && initializedFlag == null) {
      // Blank, missing or "[]" JSON with no initialized flag is treated as a first run, so the
      // built-in defaults are shown. Once apply has stored the flag, the same empty value means
      // the user removed every configuration.
      log.debug("First time initialization - loading default configurations");
      return DefaultAITranslationConfigurationProvider.getDefaultConfigurations();
    }
    
    // If string is null/empty or "[]" but we have initialized flag, return empty list
    if (configurationsJson == null || configurationsJson.trim().isEmpty() || configurationsJson.equals("[]")) {
      // The flag is set but the list is empty, so an empty list is returned and the defaults are
      // not shown again.
      log.debug("Configurations were initialized but are now empty - respecting user's choice");
      return new ArrayList<>();
    }
    
    // Otherwise, try to parse the JSON string
    try {
      List<TranslationConfiguration> parsed = OBJECT_MAPPER.readValue(configurationsJson, 
          new TypeReference<List<TranslationConfiguration>>() {});
      // A stored JSON literal null deserializes to null, which becomes an empty list.
      return parsed != null ? parsed : new ArrayList<>();
    } catch (Exception e) {
      // Unparsable JSON gives an empty list, not the defaults, even on a first run.
      log.error(e.getMessage());
      return new ArrayList<>();
    }
  }

  @Override
  public String getKey() {
    return KEY;
  }
}
