package com.valtevik.translator.plugin.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.plugin.SwingDriver;
import com.valtevik.translator.plugin.TempPreferences;
import com.valtevik.translator.plugin.ai.DefaultAITranslationConfigurationProvider;
import com.valtevik.translator.plugin.ai.TranslationConfiguration;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;
import standin.host.StandInHost;

/**
 * The preferences page, opened from the view's toolbar in the stand-in host: OK keeps the changed
 * parallel jobs and cache settings in the options (R1); Restore Defaults brings back the default
 * settings and configurations and the retry confirmation (R3).
 */
class TranslationPreferencesPageTest extends TempPreferences {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Test
  void applyKeepsChangedSettingsAndRestoreDefaultsBringsDefaultsBack() throws Exception {
    Properties stored = new Properties();
    // The user had deleted every configuration and turned off the retry confirmation.
    stored.setProperty("oxygen.ai.translator.ai.configurations", "");
    stored.setProperty("oxygen.ai.translator.configurations.initialized", "true");
    stored.setProperty("oxygen.ai.translator.retry.translation.do.not.show.confirmation", "true");
    try (OutputStream out = Files.newOutputStream(preferences.resolve("options.properties"))) {
      stored.store(out, null);
    }
    StandInHost.start();
    WSOptionsStorage options = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();

    JSpinner parallelJobs = openPreferences();
    SwingDriver.onEdt(() -> {
      parallelJobs.setValue(6);
      spinner(1000).setValue(200);
      SwingDriver.find(JComboBox.class, c -> true).setSelectedItem("30");
      SwingDriver.find(JCheckBox.class, c -> "Enable Caching".equals(c.getText())).setSelected(false);
      return null;
    });
    pressAndWaitClosed("OK", parallelJobs);
    assertEquals("6", options.getOption("oxygen.ai.translator.parallel.jobs", null));
    AICacheConfiguration cache = cacheOption(options);
    assertFalse(cache.isEnableCaching());
    assertEquals(200, cache.getCacheFileSizeMB());
    assertEquals(30, cache.getTimeToLiveDays());

    JSpinner reopened = openPreferences();
    assertEquals(6, SwingDriver.onEdt(reopened::getValue));
    SwingDriver.click(SwingDriver.button("Restore Defaults"));
    pressAndWaitClosed("OK", reopened);
    assertEquals("3", options.getOption("oxygen.ai.translator.parallel.jobs", null));
    cache = cacheOption(options);
    assertTrue(cache.isEnableCaching());
    assertEquals(100, cache.getCacheFileSizeMB());
    assertEquals(7, cache.getTimeToLiveDays());
    List<TranslationConfiguration> configurations = MAPPER.readValue(
        options.getOption("oxygen.ai.translator.ai.configurations", ""), new TypeReference<>() { });
    assertEquals(names(DefaultAITranslationConfigurationProvider.getDefaultConfigurations()), names(configurations));
    assertNull(options.getOption("oxygen.ai.translator.retry.translation.do.not.show.confirmation", null));
  }

  /**
   * Opens the preferences from the toolbar's settings menu.
   *
   * @return The parallel jobs spinner of the page.
   */
  private static JSpinner openPreferences() {
    SwingDriver.click(SwingDriver.find(SplitMenuButton.class, b -> true));
    SwingDriver.click(SwingDriver.find(JMenuItem.class, i -> "Open Preferences".equals(i.getText())));
    return spinner(10);
  }

  private static JSpinner spinner(int maximum) {
    return SwingDriver.find(JSpinner.class,
        s -> Integer.valueOf(maximum).equals(((SpinnerNumberModel) s.getModel()).getMaximum()));
  }

  private static void pressAndWaitClosed(String button, JSpinner inDialog) {
    SwingDriver.click(SwingDriver.button(button));
    SwingDriver.waitClosed(SwingUtilities.getWindowAncestor(inDialog));
  }

  private static AICacheConfiguration cacheOption(WSOptionsStorage options) throws Exception {
    return MAPPER.readValue(options.getOption("oxygen.ai.translator.cache.configuration", ""), AICacheConfiguration.class);
  }

  private static List<String> names(List<TranslationConfiguration> configurations) {
    return configurations.stream().map(TranslationConfiguration::getConfigurationName).toList();
  }
}
