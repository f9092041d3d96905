/*
 * Drives the preferences page of the standalone window through SwingDriver, then reads
 * options.properties back from the preferences folder to see what OK stored. The single test seeds
 * one option before the window starts. It changes parallel jobs and cache settings, adds a
 * configuration through the New Task dialog's settings button, and finally restores defaults. The
 * helpers find the page's spinners by their model maximum and decode the JSON-valued options with
 * Jackson. Order matters: each page must close before the file is read, and the reopened page must
 * show what the earlier OK saved.
 */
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
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.TranslationToolApplication;

import java.awt.Frame;
import java.awt.Window;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * The preferences page in the standalone window, as its main method starts it, opened from the
 * toolbar's settings menu and from the New Task dialog's settings button: OK keeps the changed
 * parallel jobs and cache settings and an added configuration in {@code options.properties}, and the
 * New Task dialog offers that configuration; Restore Defaults brings back the default
 * settings and configurations and the retry confirmation.
 */
class TranslationPreferencesPageTest extends TempPreferences {
  /**
   * One mapper decodes both JSON-valued options for cacheOption and configurationsOption.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Translator TRANSLATOR = Translator.getInstance();

  @Test
  void applyKeepsChangedSettingsAndRestoreDefaultsBringsDefaultsBack() throws Exception {
    // The file is written before main runs, so the window starts with the retry confirmation
    // turned off; the last assertion checks that Restore Defaults removes this key.
    Properties stored = new Properties();
    // The user had turned off the retry confirmation.
    stored.setProperty("oxygen.ai.translator.retry.translation.do.not.show.confirmation", "true");
    try (OutputStream out = Files.newOutputStream(preferences.resolve("options.properties"))) {
      stored.store(out, null);
    }
    // main returns nothing, so the window is found afterwards among all frames, waiting until it
    // is showing.
    TranslationToolApplication.main(new String[0]);
    SwingDriver.waitFor("the window", () -> Arrays.stream(Frame.getFrames())
        .anyMatch(frame -> frame instanceof TranslationToolApplication && frame.isShowing()));
    // Serves both as the expected table content on first open and as the expected configurations
    // after the restore.
    List<String> defaults = names(DefaultAITranslationConfigurationProvider.getDefaultConfigurations());

    // The returned spinner is also the handle by which pressAndWaitClosed finds the page's window.
    JSpinner parallelJobs = openPreferences();
    assertEquals(defaults, SwingDriver.onEdt(() -> tableNames()));
    // The assertions below show that the spinner with maximum 1000 holds the cache size in MB and
    // that the combo holds the time to live in days, set as the text "30".
    SwingDriver.onEdt(() -> {
      parallelJobs.setValue(6);
      spinner(1000).setValue(200);
      SwingDriver.find(JComboBox.class, c -> true).setSelectedItem("30");
      SwingDriver.find(JCheckBox.class, c -> "Enable Caching".equals(c.getText())).setSelected(false);
      return null;
    });
    // Waiting for the page to close ensures the file read next holds what OK stored.
    pressAndWaitClosed("OK", parallelJobs);
    Properties saved = savedOptions();
    assertEquals("6", saved.getProperty("oxygen.ai.translator.parallel.jobs"));
    AICacheConfiguration cache = cacheOption(saved);
    assertFalse(cache.isEnableCaching());
    assertEquals(200, cache.getCacheFileSizeMB());
    assertEquals(30, cache.getTimeToLiveDays());

    // From the New Task dialog: add a configuration, which its combo then offers
    SwingDriver.click(SwingDriver.button(TRANSLATOR.getTranslation("New_Task")));
    // The dialog is kept so that its combo can be checked after the configuration is added.
    Window newTask = SwingDriver.waitFor("the New Task dialog", () -> SwingDriver.showing(TRANSLATOR.getTranslation("New_Translation_Task")));
    // The settings button is matched by its tooltip, the translated Manage_AI_Configurations text.
    SwingDriver.click(SwingDriver.find(AbstractButton.class,
        b -> TRANSLATOR.getTranslation("Manage_AI_Configurations").equals(b.getToolTipText())));
    // The same preferences page opens from here; its parallel jobs spinner identifies the window
    // that OK must close.
    JSpinner page = spinner(10);
    SwingDriver.click(SwingDriver.button("Add..."));
    // The add dialog is reached through its Configuration Name label, so that its text field and
    // OK button are searched only inside it and not in the page or the New Task dialog, which are
    // also showing.
    Window configuration = SwingUtilities.getWindowAncestor(
        SwingDriver.find(JLabel.class, l -> "Configuration Name:".equals(l.getText())));
    SwingDriver.onEdt(() -> {
      SwingDriver.find(configuration, JTextField.class, f -> true).setText("Docs");
      return null;
    });
    // The page also has an OK button, so the lookup is limited to the configuration window; it
    // runs on the EDT before the click.
    SwingDriver.click(SwingDriver.onEdt(() -> SwingDriver.find(configuration, AbstractButton.class, b -> "OK".equals(b.getText()))));
    SwingDriver.waitClosed(configuration);
    pressAndWaitClosed("OK", page);
    // The expected list is the defaults followed by Docs, so the added configuration must be
    // appended last.
    List<String> withDocs = new ArrayList<>(defaults);
    withDocs.add("Docs");
    assertEquals(withDocs, names(configurationsOption(savedOptions())));
    // The New Task dialog stays open, so this checks that its combo picked up the new
    // configuration without being reopened.
    JComboBox<?> offered = SwingDriver.onEdt(() -> SwingDriver.find(newTask, JComboBox.class, c -> true));
    assertEquals(withDocs, SwingDriver.onEdt(() -> {
      List<Object> items = new ArrayList<>();
      for (int i = 0; i < offered.getItemCount(); i++) {
        items.add(offered.getItemAt(i));
      }
      return items;
    }));
    SwingDriver.close(newTask);

    // The value 6 comes from the first OK, which shows the page reads the saved option back.
    JSpinner reopened = openPreferences();
    assertEquals(6, SwingDriver.onEdt(reopened::getValue));
    SwingDriver.click(SwingDriver.button("Restore Defaults"));
    pressAndWaitClosed("OK", reopened);
    saved = savedOptions();
    // The defaults after the restore are 3 jobs, caching on, 100 MB and 7 days.
    assertEquals("3", saved.getProperty("oxygen.ai.translator.parallel.jobs"));
    cache = cacheOption(saved);
    assertTrue(cache.isEnableCaching());
    assertEquals(100, cache.getCacheFileSizeMB());
    assertEquals(7, cache.getTimeToLiveDays());
    assertEquals(defaults, names(configurationsOption(saved)));
    // The restore removes the key rather than storing false.
    assertNull(saved.getProperty("oxygen.ai.translator.retry.translation.do.not.show.confirmation"));
  }

  /**
   * Opens the preferences from the toolbar's settings menu.
   *
   * @return The parallel jobs spinner of the page.
   */
  private static JSpinner openPreferences() {
    // The first SplitMenuButton found is taken as the toolbar's settings menu.
    SwingDriver.click(SwingDriver.find(SplitMenuButton.class, b -> true));
    SwingDriver.click(SwingDriver.find(JMenuItem.class, i -> "Open Preferences".equals(i.getText())));
    // The parallel jobs spinner is the one whose maximum is 10.
    return spinner(10);
  }

  /**
   * Each JSpinner examined is cast to a SpinnerNumberModel. The match holds only when the model's
   * maximum is an Integer equal to the argument, so a Long maximum of the same value would not
   * match.
   */
  private static JSpinner spinner(int maximum) {
    return SwingDriver.find(JSpinner.class,
        s -> Integer.valueOf(maximum).equals(((SpinnerNumberModel) s.getModel()).getMaximum()));
  }

  /**
   * The dialog is identified by a spinner it contains, because several showing windows can have a
   * button with the same text.
   */
  private static void pressAndWaitClosed(String button, JSpinner inDialog) {
    SwingDriver.click(SwingDriver.button(button));
    SwingDriver.waitClosed(SwingUtilities.getWindowAncestor(inDialog));
  }

  /** @return The options as stored in the preferences folder. */
  private static Properties savedOptions() throws Exception {
    // The file is read fresh on each call, so every call sees the latest OK.
    Properties saved = new Properties();
    try (InputStream in = Files.newInputStream(preferences.resolve("options.properties"))) {
      saved.load(in);
    }
    return saved;
  }

  private static AICacheConfiguration cacheOption(Properties options) throws Exception {
    // The cache settings are stored as one JSON value under a single key and mapped to
    // AICacheConfiguration.
    return MAPPER.readValue(options.getProperty("oxygen.ai.translator.cache.configuration"), AICacheConfiguration.class);
  }

  private static List<TranslationConfiguration> configurationsOption(Properties options) throws Exception {
    // The diamond on the anonymous TypeReference infers List<TranslationConfiguration> from the
    // return type.
    return MAPPER.readValue(options.getProperty("oxygen.ai.translator.ai.configurations"), new TypeReference<>() { });
  }

  /** @return The names in the page's configurations table. */
  private static List<String> tableNames() {
    // The first JTable found is taken as the configurations table; column 0 holds the name.
    JTable table = SwingDriver.find(JTable.class, t -> true);
    List<String> names = new ArrayList<>();
    for (int row = 0; row < table.getRowCount(); row++) {
      names.add((String) table.getValueAt(row, 0));
    }
    return names;
  }

  private static List<String> names(List<TranslationConfiguration> configurations) {
    // The order is preserved, which matters because assertEquals compares the lists in order.
    return configurations.stream().map(TranslationConfiguration::getConfigurationName).toList();
  }
}
