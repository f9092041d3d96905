/*
 * Drives the preferences page in a running host through add, edit and delete. It also tests the
 * combo box model and popup menu built from grouped model lists. The long test depends on its
 * order of steps: the table starts with the 5 defaults, the added row becomes index 5, and the
 * edit and the final check work on that row. UI reads and changes go through SwingDriver.onEdt.
 * Clicks are posted with click, so a modal dialog they open does not block the test thread. The
 * dialog, OK button and confirmation are then found by their text.
 */
package com.valtevik.translator.plugin.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.translator.plugin.SwingDriver;
import com.valtevik.translator.plugin.TempPreferences;
import com.valtevik.translator.plugin.ai.DefaultAITranslationConfigurationProvider;
import com.valtevik.translator.plugin.ai.TranslationConfiguration;
import com.valtevik.translator.plugin.ui.components.ComboBoxItem;
import com.valtevik.translator.plugin.ui.components.GroupedComboBoxModel;
import com.valtevik.translator.plugin.ui.util.ModelsUIUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import standin.host.StandInHost;

/**
 * The AI configurations table of the preferences page, opened in the stand-in host: add, edit
 * and delete through the configuration dialog, whose model lists are grouped by provider; OK stores
 * the list in the options.
 */
class ConfigurationDialogTest extends TempPreferences {

  @Test
  void addsEditsAndDeletesConfigurationsAndStoresThem() throws Exception {
    StandInHost.start();
    PluginWorkspace workspace = PluginWorkspaceProvider.getPluginWorkspace();
    // Posted with invokeLater rather than onEdt, so the test thread goes on and waits for the
    // page's table with find.
    SwingUtilities.invokeLater(() -> workspace.showPreferencesPages(
        new String[] {TranslationPreferencesPage.KEY}, TranslationPreferencesPage.KEY, true));
    JTable table = SwingDriver.find(JTable.class, t -> true);
    // The 5 rows are the default configurations written on first start.
    assertEquals(5, rows(table).size());

    // Add: the model lists show each provider as a header that cannot be chosen, then its models
    SwingDriver.click(SwingDriver.button("Add..."));
    Window dialog = configurationDialog();
    AbstractButton ok = okButton(dialog);
    // The order of the form matters below: index 0 is the translation model, index 1 the check
    // model, and later indexes the retry models.
    List<JComboBox<?>> combos = SwingDriver.onEdt(() -> combos(dialog, new ArrayList<>()));
    GroupedComboBoxModel models = (GroupedComboBoxModel) combos.get(0).getModel();
    // Entries whose value is null are provider headers and are listed by their category name. Here
    // that gives four groups, the last being the service's own provider.
    assertEquals(List.of("OpenAI", "openai::gpt-4.1", "openai::gpt-4.1-mini", "openai::gpt-5.1", "Anthropic",
        "anthropic::claude-sonnet-4-5", "Google", "google::gemini-2.5-flash", "google::gemini-2.5-pro",
        "AI Positron Service / OpenAI", "aips::gpt-4.1-2025-04-14"), SwingDriver.onEdt(() -> items(models)));
    assertEquals("openai::gpt-4.1", models.getSelectedModelValue());
    SwingDriver.onEdt(() -> {
      // Element 4 is the "Anthropic" header, and selecting it leaves gpt-4.1 as the selected model
      // value, so a header cannot be chosen.
      models.setSelectedItem(models.getElementAt(4));
      assertEquals("openai::gpt-4.1", models.getSelectedModelValue());
      // OK stays disabled while the configuration name field is still empty.
      assertFalse(ok.isEnabled());
      SwingDriver.find(dialog, JTextField.class, f -> true).setText("Docs");
      select(combos.get(0), "anthropic::claude-sonnet-4-5");
      select(combos.get(1), "anthropic::claude-sonnet-4-5");
      // a check model without structured output gets a warning
      assertNotNull(SwingDriver.find(dialog, JLabel.class, l -> l.getToolTipText() != null).getIcon());
      select(combos.get(1), "google::gemini-2.5-flash");
      assertNull(SwingDriver.find(dialog, JLabel.class, l -> l.getToolTipText() != null).getIcon());
      select(combos.get(2), "openai::gpt-4.1");
      // Combo 3 is left alone, so the retry list is built from combos 2 and 4 only.
      select(combos.get(4), "google::gemini-2.5-pro");
      return null;
    });
    SwingDriver.click(ok);
    SwingDriver.waitClosed(dialog);
    // Column 1 shows the translation model's label with its provider in brackets, not its id.
    assertEquals(List.of("Docs", "Claude 4.5 Sonnet [Anthropic]"), rows(table).get(5));

    // Edit: OK waits for a change, then asks before saving
    SwingDriver.onEdt(() -> {
      table.setRowSelectionInterval(5, 5);
      return null;
    });
    SwingDriver.click(SwingDriver.button("Edit"));
    Window editDialog = configurationDialog();
    AbstractButton editOk = okButton(editDialog);
    SwingDriver.onEdt(() -> {
      List<JComboBox<?>> editCombos = combos(editDialog, new ArrayList<>());
      // The second retry model, picked in the fifth combo when adding, shows in the fourth combo
      // of the edit dialog.
      assertEquals("google::gemini-2.5-pro", ((GroupedComboBoxModel) editCombos.get(3).getModel()).getSelectedModelValue());
      // OK is disabled until some field differs from the stored configuration.
      assertFalse(editOk.isEnabled());
      select(editCombos.get(0), "openai::gpt-5.1");
      assertTrue(editOk.isEnabled());
      return null;
    });
    // refusing the confirmation keeps the dialog open with the edits
    SwingDriver.click(editOk);
    answer("Cancel");
    // After Cancel in the confirmation, the edit dialog must still be showing with its edits.
    assertTrue(SwingDriver.onEdt(editDialog::isShowing));
    SwingDriver.click(editOk);
    answer("Save");
    SwingDriver.waitClosed(editDialog);
    assertEquals(List.of("Docs", "GPT 5.1 [OpenAI]"), rows(table).get(5));

    // Delete, after the confirmation
    SwingDriver.onEdt(() -> {
      table.setRowSelectionInterval(0, 0);
      return null;
    });
    SwingDriver.click(SwingDriver.button("Delete"));
    answer("Delete");
    // A no-op run through invokeAndWait returns only after the events queued before it, including
    // the deletion, have been handled, so the rows are counted afterwards.
    SwingDriver.onEdt(() -> null);
    // 6 rows minus the deleted first default gives 5.
    assertEquals(5, rows(table).size());

    // Nothing is stored until the page's OK. The check below reads the options only after the
    // page's window has closed.
    SwingDriver.click(SwingDriver.button("OK"));
    SwingDriver.waitClosed(SwingUtilities.getWindowAncestor(table));
    List<TranslationConfiguration> expected = new ArrayList<>(DefaultAITranslationConfigurationProvider.getDefaultConfigurations());
    expected.remove(0);
    // The builder's default for the quality check flag must equal what the dialog saved, or the
    // list comparison fails.
    expected.add(TranslationConfiguration.builder().configurationName("Docs").translationModel("openai::gpt-5.1")
        .checkQualityModel("google::gemini-2.5-flash").retryModels(List.of("openai::gpt-4.1", "google::gemini-2.5-pro"))
        .build());
    assertEquals(expected, new ObjectMapper().readValue(workspace.getOptionsStorage()
        .getOption(OptionsTags.CONFIGURATIONS_KEY, null), new TypeReference<List<TranslationConfiguration>>() { }));
  }

  /**
   * With a "<Default>" group and one other group, no headers appear. Adding a third group brings
   * headers for "Cloud" and "Local", but "<Default>" still gets none and stays first.
   */
  @Test
  void putsTheServiceDefaultFirstAndNamesProvidersOnlyWhenThereAreSeveral() {
    Map<String, List<ModelDescriptor>> models = new LinkedHashMap<>();
    models.put("<Default>", List.of(new ModelDescriptor("default::model", "Default", "")));
    models.put("Cloud", List.of(new ModelDescriptor("cloud::a", "A", "")));
    assertEquals(List.of("default::model", "cloud::a"), items(ModelsUIUtil.createGroupedModelsComboBoxModel(models, true)));
    models.put("Local", List.of(new ModelDescriptor("local::b", "B", "")));
    assertEquals(List.of("default::model", "Cloud", "cloud::a", "Local", "local::b"),
        items(ModelsUIUtil.createGroupedModelsComboBoxModel(models, true)));
  }

  /**
   * Two groups with one model each give exactly two popup entries, so a null label does not stop
   * the menu from being built.
   */
  @Test
  void buildsTheModelsMenuWhenAGroupsOnlyModelHasNoLabel() {
    Map<String, List<ModelDescriptor>> models = new LinkedHashMap<>();
    models.put("Cloud", List.of(new ModelDescriptor("cloud::a", null, "")));
    models.put("Local", List.of(new ModelDescriptor("local::b", "B", "")));
    JPopupMenu popup = new JPopupMenu();
    ModelsUIUtil.addModelsToPopup(popup, models, model -> new AbstractAction(model.getId()) {
      @Override
      public void actionPerformed(ActionEvent e) {
      }
    });
    assertEquals(2, popup.getComponentCount());
  }

  private static Window configurationDialog() {
    // The dialog is found through its "Configuration Name:" label, which waits up to 20 seconds
    // for it to show.
    return SwingUtilities.getWindowAncestor(SwingDriver.find(JLabel.class, l -> "Configuration Name:".equals(l.getText())));
  }

  private static AbstractButton okButton(Window dialog) {
    // Searches once on the event thread without waiting, so the dialog must already be showing.
    return SwingDriver.onEdt(() -> SwingDriver.find(dialog, AbstractButton.class, b -> "OK".equals(b.getText())));
  }

  /**
   * Presses the button of the showing confirmation.
   */
  private static void answer(String button) {
    // Takes the first showing option pane in any window.
    JOptionPane pane = SwingDriver.find(JOptionPane.class, p -> true);
    SwingDriver.click(SwingDriver.onEdt(() -> SwingDriver.find(pane, AbstractButton.class, b -> button.equals(b.getText()))));
    SwingDriver.waitClosed(SwingUtilities.getWindowAncestor(pane));
  }

  private static List<List<Object>> rows(JTable table) {
    return SwingDriver.onEdt(() -> {
      List<List<Object>> rows = new ArrayList<>();
      for (int row = 0; row < table.getRowCount(); row++) {
        rows.add(List.of(table.getValueAt(row, 0), table.getValueAt(row, 1)));
      }
      return rows;
    });
  }

  /**
   * @return The combo boxes of the container, in the order of the form.
   */
  private static List<JComboBox<?>> combos(Container container, List<JComboBox<?>> found) {
    // Does not stop at a JComboBox's own children, and unlike SwingDriver.find it also collects
    // combos that are not showing.
    for (Component child : container.getComponents()) {
      if (child instanceof JComboBox) {
        found.add((JComboBox<?>) child);
      } else if (child instanceof Container) {
        combos((Container) child, found);
      }
    }
    return found;
  }

  /**
   * @return The model ids, and the provider names of the headers.
   */
  private static List<String> items(GroupedComboBoxModel model) {
    List<String> items = new ArrayList<>();
    for (int i = 0; i < model.getSize(); i++) {
      ComboBoxItem item = model.getElementAt(i);
      // Provider headers have no value, so their category name stands for them in the list.
      items.add(item.getValue() != null ? item.getValue() : item.getCategory());
    }
    return items;
  }

  private static void select(JComboBox<?> combo, String modelId) {
    // The model id is turned into the model's item, because the combo selects items and not plain
    // strings.
    combo.setSelectedItem(((GroupedComboBoxModel) combo.getModel()).getItemByModelValue(modelId));
  }
}
