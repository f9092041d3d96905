/*
 * Drives the view from its empty state to a task list and back. Without tasks, the no-tasks
 * panel's install button must run the host's install action, and New Task must open the task
 * dialog, which the test then cancels. A job is then registered through the API. After `refresh`,
 * the view must show a one-item list and no no-tasks panel. Deleting the job and refreshing brings
 * the panel back. The test calls `refresh` after each change to the job list, before it checks the
 * view.
 */
package com.valtevik.translator.plugin.ui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.plugin.SwingDriver;
import com.valtevik.translator.plugin.TempPreferences;
import com.valtevik.translator.plugin.ai.TranslationConfiguration;
import com.valtevik.translator.plugin.preferences.OptionsTags;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import standin.host.StandInHost;

/**
 * Without tasks the view shows the no-tasks panel (with the add-on install button when the
 * add-on is missing, and New Task); a task replaces it by the task list, and it comes back when
 * the last task is deleted.
 */
class NoTasksPanelTest extends TempPreferences {

  @TempDir
  Path dir;

  @Test
  void showsTheNoTasksPanelWhileThereIsNoTask() throws Exception {
    StandInHost host = StandInHost.start();
    MainTranslationPanel panel = SwingDriver.find(MainTranslationPanel.class, p -> true);

    // Kept so that the New Task button is searched for only inside this panel.
    NoTasksPanel noTasks = SwingDriver.find(NoTasksPanel.class, p -> true);
    SwingDriver.find(JLabel.class, label -> "No Tasks Found".equals(label.getText()));
    // the add-on is not installed: its button runs the host's install action
    SwingDriver.click(SwingDriver.button("Install add-on"));
    // past the click, then past the action it posts
    SwingDriver.onEdt(() -> null);
    SwingDriver.onEdt(() -> null);
    // Exactly one host action has run, named by its menu path.
    assertEquals(List.of("Help/Install_new_addons"), host.getActionsRun());
    // The search walks the component tree, so it runs on the event thread.
    SwingDriver.click(SwingDriver.onEdt(() -> SwingDriver.find(noTasks, AbstractButton.class, b -> "New Task".equals(b.getText()))));
    // The dialog is reached through its Create Task button.
    Window dialog = SwingUtilities.getWindowAncestor(SwingDriver.button("Create Task"));
    assertEquals("New Translation Task", ((Dialog) dialog).getTitle());
    SwingDriver.click(SwingDriver.onEdt(() -> SwingDriver.find(dialog, AbstractButton.class, b -> "Cancel".equals(b.getText()))));
    // Waits for the dialog to close, so that later searches cannot find its components.
    SwingDriver.waitClosed(dialog);

    AITranslatorAccess access = AITranslatorAccess.getInstance();
    TranslationConfiguration config = new ObjectMapper().readValue(PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
        .getOption(OptionsTags.CONFIGURATIONS_KEY, null), new TypeReference<List<TranslationConfiguration>>() { }).get(0);
    Path xliff = Files.writeString(dir.resolve("guide.xlf"), "<xliff version=\"1.2\" "
        + "xmlns=\"urn:oasis:names:tc:xliff:document:1.2\"><file original=\"guide.xml\" source-language=\"en-US\" "
        + "target-language=\"de-DE\" datatype=\"xml\"><body><trans-unit id=\"1\"><source>Open the file.</source>"
        + "</trans-unit></body></file></xliff>");
    // Registered but not started: the job still counts as a task in the list.
    String jobId = access.registerJob("Guide", xliff.toString(), null, null, config);
    panel.refresh();
    assertNotNull(SwingDriver.find(JList.class, list -> list.getModel().getSize() == 1));
    // A search scoped to `panel` that finds nothing returns null, which shows the no-tasks panel
    // was removed.
    assertNull(SwingDriver.onEdt(() -> SwingDriver.find(panel, NoTasksPanel.class, p -> true)));
    access.deleteJob(jobId);
    panel.refresh();
    // Deleting the last job and refreshing puts the no-tasks panel back.
    SwingDriver.find(NoTasksPanel.class, p -> true);

    SwingDriver.close(host.getFrame());
  }
}
