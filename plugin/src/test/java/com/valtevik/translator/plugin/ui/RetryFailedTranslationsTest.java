package com.valtevik.translator.plugin.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.api.AITranslationJob;
import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.jobs.execution.TranslationProgressState;
import com.valtevik.translator.plugin.SwingDriver;
import com.valtevik.translator.plugin.TempPreferences;
import com.valtevik.translator.plugin.ai.TranslationConfiguration;
import com.valtevik.translator.plugin.preferences.OptionsTags;
import com.valtevik.translator.plugin.ui.components.UITranslationJobProgressState;
import com.valtevik.translator.plugin.ui.panels.MainTranslationPanel;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import standin.host.StandInHost;
import standin.workspace.StandInAIAccess;
import standin.workspace.StandInWorkspace;

/**
 * A completed task with a unit the AI failed offers "Retry Failed Translations" on its card,
 * which (after the confirmation and the retry task dialog) translates only that unit in a new task.
 */
class RetryFailedTranslationsTest extends TempPreferences {

  private static final String XLIFF = "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">"
      + "<file original=\"guide.xml\" source-language=\"en-US\" target-language=\"de-DE\" datatype=\"xml\"><body>"
      + "<trans-unit id=\"1\"><source>Open the file.</source></trans-unit>"
      + "<trans-unit id=\"2\"><source>Save a copy.</source></trans-unit>"
      + "<trans-unit id=\"3\"><source>Close the file.</source></trans-unit>"
      + "</body></file></xliff>";

  /**
   * This is an instance field, so each test gets its own directory.
   */
  @TempDir
  Path dir;

  /** While true, the AI answers unit 2 as not translated. */
  private volatile boolean failUnit2 = true;
  /**
   * A copy-on-write list lets the AI's calls add requests while the test thread reads them.
   */
  private final List<String> translationRequests = new CopyOnWriteArrayList<>();

  @Test
  void retriesOnlyTheFailedUnitsInANewTask() throws Exception {
    // FailingAI is an inner class because it reads failUnit2 and writes translationRequests on
    // this test instance.
    StandInHost host = StandInHost.start(new StandInWorkspace(new FailingAI()));
    MainTranslationPanel panel = SwingDriver.find(MainTranslationPanel.class, p -> true);
    AITranslatorAccess access = AITranslatorAccess.getInstance();
    WSOptionsStorage options = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    // The task uses the first stored configuration, decoded from the JSON option.
    TranslationConfiguration config = new ObjectMapper().readValue(options.getOption(OptionsTags.CONFIGURATIONS_KEY, null),
        new TypeReference<List<TranslationConfiguration>>() { }).get(0);
    Path xliff = Files.writeString(dir.resolve("guide.xlf"), XLIFF);
    String jobId = access.registerJob("Guide", xliff.toString(), null, null, config);
    // The refresh shows the registered task as the only card; the list is captured before
    // startJob, so the card follows the task from the start.
    panel.refresh();
    // the card, watching the task before it starts
    @SuppressWarnings("unchecked")
    JList<Object> list = SwingDriver.find(JList.class, l -> l.getModel().getSize() == 1);
    access.startJob(jobId);
    await(access, "Guide");
    // The one untranslated unit is unit 2, which FailingAI marked.
    assertEquals(1, access.getUntranslatedUnitsCount(jobId));

    // the card shows the completed task; its context menu offers the retry
    waitUntil(() -> ((UITranslationJobProgressState) list.getModel().getElementAt(0)).getState()
        == TranslationProgressState.COMPLETED);
    openContextMenu(list, 0);
    // Both are reset before the retry is clicked: unit 2 now succeeds, and the first task's
    // requests no longer count.
    failUnit2 = false;
    translationRequests.clear();
    SwingDriver.click(SwingDriver.button("Retry Failed Translations"));
    SwingDriver.click(SwingDriver.find(JCheckBox.class, box -> "Don't show this again".equals(box.getText())));
    SwingDriver.click(SwingDriver.button("Yes"));
    SwingDriver.click(SwingDriver.button("Create Task"));
    SwingDriver.click(SwingDriver.button("Start"));

    // The retry task is named after the original with "-retry" appended.
    AITranslationJob retry = await(access, "Guide-retry");
    assertEquals(0, access.getUntranslatedUnitsCount(retry.getJobId()));
    String translated = Files.readString(access.getTranslatedXliff(retry.getJobId()));
    // All three targets must appear, so the retry's output keeps units 1 and 3 from the first task
    // and adds unit 2.
    for (String target : new String[] {"OPEN THE FILE.", "SAVE A COPY.", "CLOSE THE FILE."}) {
      assertTrue(translated.contains(target + "</target>"), translated);
    }
    assertFalse(translated.contains("needs-translation"), translated);
    // the new task sent the AI only the unit that failed
    assertEquals(1, translationRequests.size(), translationRequests::toString);
    assertTrue(translationRequests.get(0).contains("Save a copy.") && !translationRequests.get(0).contains("Open the file."));
    assertEquals("true", options.getOption(OptionsTags.RETRY_TRANSLATION_DONT_SHOW_CONFIRMATION, null));

    // asked not to confirm again: the retry goes straight to the task dialog (cancelled here); a
    // confirmation would keep it from showing
    waitUntil(() -> list.getModel().getSize() == 2);
    openContextMenu(list, 1);
    SwingDriver.click(SwingDriver.button("Retry Failed Translations"));
    // Looking up Create Task right after the click shows that the task dialog opened with no
    // confirmation in between.
    Window retryDialog = SwingUtilities.getWindowAncestor(SwingDriver.button("Create Task"));
    SwingDriver.click(SwingDriver.onEdt(() -> SwingDriver.find(retryDialog, AbstractButton.class, b -> "Cancel".equals(b.getText()))));
    SwingDriver.waitClosed(retryDialog);
    // Cancelling created no third job.
    assertEquals(2, access.getAllJobs().size());
    SwingDriver.close(host.getFrame());
  }

  /**
   * The stand-in AI service, which answers unit 2 as not translated while {@link #failUnit2}.
   */
  private class FailingAI extends StandInAIAccess {
    @Override
    public String invokeAI(String contextId, String messagesJson, Map<String, Object> params) {
      // Only replies that start with "<chunk" are recorded and possibly altered; any other reply
      // passes through unchanged.
      String reply = super.invokeAI(contextId, messagesJson, params);
      if (reply.startsWith("<chunk")) {
        translationRequests.add(messagesJson);
        if (failUnit2) {
          // (?s) lets .*? span line breaks. The lazy match runs from id="2" to the first target's
          // state attribute and replaces translated with needs-translation, keeping the captured
          // prefix through $1; only the first occurrence changes.
          reply = reply.replaceFirst("(?s)(id=\"2\".*?<target[^>]*state=\")translated\"", "$1needs-translation\"");
        }
      }
      return reply;
    }
  }

  /**
   * Right-clicks the card at the index.
   */
  private static void openContextMenu(JList<?> list, int index) {
    // The event is built and dispatched on the EDT because getCellBounds reads the list's layout.
    SwingDriver.onEdt(() -> {
      Rectangle cell = list.getCellBounds(index, index);
      // A MOUSE_PRESSED event with the popup trigger set and BUTTON3, 10 pixels inside the cell.
      list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
          cell.x + 10, cell.y + 10, 1, true, MouseEvent.BUTTON3));
      return null;
    });
  }

  /**
   * @return The job of the given name once it completed.
   */
  private static AITranslationJob await(AITranslatorAccess access, String name) {
    // A one-element array lets the lambda hand the found job out.
    AITranslationJob[] job = new AITranslationJob[1];
    waitUntil(() -> {
      // The lookup runs again on every poll, so the job is found once it is registered and
      // returned once it completes.
      job[0] = access.getAllJobs().stream().filter(j -> name.equals(j.getJobName())).findFirst().orElse(null);
      return job[0] != null && job[0].getState() == TranslationProgressState.COMPLETED;
    });
    return job[0];
  }

  private static void waitUntil(BooleanSupplier condition) {
    // The deadline is 60 seconds from now. The condition is evaluated on the EDT, with a 50 ms
    // pause between tries.
    long end = System.currentTimeMillis() + 60_000;
    while (!SwingDriver.onEdt(condition::getAsBoolean)) {
      // The test fails once the deadline passes with the condition still false.
      assertTrue(System.currentTimeMillis() < end, "timed out");
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        // The interruption is rethrown unchecked, since this helper declares no checked
        // exceptions.
        throw new IllegalStateException(e);
      }
    }
  }
}
