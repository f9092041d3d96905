/*
 * Checks the two items of the view's settings split-menu button: "Open Preferences" asks the host
 * workspace to show the plug-in's preferences page, and "Clear Cache" empties the stored AI
 * replies. The workspace is built around `CountingAI`, which adds one to the shared `aiRequests`
 * counter on every AI call. `translate` runs a job to completion and returns how far the counter
 * moved. The runs must happen in order: the first run sets the expected count, the second must
 * make no request, and the run after clearing must match the first.
 */
package com.valtevik.translator.plugin.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.jobs.execution.TranslationProgressState;
import com.valtevik.translator.plugin.SwingDriver;
import com.valtevik.translator.plugin.TempPreferences;
import com.valtevik.translator.plugin.ai.TranslationConfiguration;
import com.valtevik.translator.plugin.preferences.OptionsTags;
import com.valtevik.translator.plugin.preferences.TranslationPreferencesPage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;
import standin.host.StandInHost;
import standin.workspace.StandInAIAccess;
import standin.workspace.StandInWorkspace;

/**
 * The settings menu of the view's toolbar opens the plug-in's preferences page and clears the
 * AI reply cache, so that the next task asks the AI again.
 */
class TranslationToolbarTest extends TempPreferences {

  /**
   * JUnit gives each test a fresh directory, so the XLIFF file never meets one left by an earlier
   * run.
   */
  @TempDir
  Path dir;

  /**
   * Written by `CountingAI` on whatever thread runs the job and read by `translate` on the test
   * thread, so it is atomic.
   */
  private final AtomicInteger aiRequests = new AtomicInteger();

  @Test
  void settingsMenuOpensThePreferencesAndClearsTheCache() throws Exception {
    // Every AI request of every job in this test goes through the counter.
    StandInWorkspace workspace = new StandInWorkspace(new CountingAI());
    StandInHost host = StandInHost.start(workspace);
    // in place of the host's preferences dialog, note the pages asked for
    List<String> pagesShown = new CopyOnWriteArrayList<>();
    // Each request is noted as the joined page keys, a space and the selected key, so asking for
    // page K alone, with K selected, gives "K K".
    workspace.setPreferencesPagesHandler((keys, select, showChildren) -> pagesShown.add(String.join(",", keys) + " " + select));

    chooseSetting("Open Preferences");
    String page = new TranslationPreferencesPage().getKey();
    // Lets the work the click posted on the event thread run before `pagesShown` is read.
    SwingDriver.onEdt(() -> null);
    assertEquals(List.of(page + " " + page), pagesShown);

    // The option holds the configurations as a JSON list; the test uses the first one, and
    // `get(0)` fails if the list is empty.
    TranslationConfiguration config = new ObjectMapper().readValue(workspace.getOptionsStorage()
        .getOption(OptionsTags.CONFIGURATIONS_KEY, null), new TypeReference<List<TranslationConfiguration>>() { }).get(0);
    // One trans-unit and no target, so a task has a single segment to send to the AI.
    Path xliff = Files.writeString(dir.resolve("guide.xlf"), "<xliff version=\"1.2\" "
        + "xmlns=\"urn:oasis:names:tc:xliff:document:1.2\"><file original=\"guide.xml\" source-language=\"en-US\" "
        + "target-language=\"de-DE\" datatype=\"xml\"><body><trans-unit id=\"1\"><source>Open the file.</source>"
        + "</trans-unit></body></file></xliff>");
    // The first run must reach the AI; its count is what the run after clearing must repeat.
    int requestsOfATask = translate(xliff, config, "first");
    assertTrue(requestsOfATask > 0);
    // Same file and configuration again: every reply comes from the cache, so the count is 0.
    assertEquals(0, translate(xliff, config, "cached"));

    // The confirmation message is awaited and closed with OK before the next run starts.
    chooseSetting("Clear Cache");
    SwingDriver.find(JLabel.class, label -> "Cache cleared.".equals(label.getText()));
    SwingDriver.click(SwingDriver.button("OK"));
    // With the cache empty, the task asks the AI as often as the first run did.
    assertEquals(requestsOfATask, translate(xliff, config, "after clearing"));

    SwingDriver.close(host.getFrame());
  }

  private static void chooseSetting(String item) {
    // Opens the first enabled split menu button, then clicks the menu item whose text is `item`.
    SwingDriver.click(SwingDriver.find(SplitMenuButton.class, button -> button.isEnabled()));
    SwingDriver.click(SwingDriver.button(item));
  }

  /**
   * @return How many requests the AI got for a new task over the XLIFF.
   */
  private int translate(Path xliff, TranslationConfiguration config, String name) throws Exception {
    // Reads the counter, registers and starts a job, and then polls every 50 ms until the job is
    // COMPLETED, failing after 60 s. A job that ends in any other state keeps the loop polling
    // until that timeout.
    int before = aiRequests.get();
    AITranslatorAccess access = AITranslatorAccess.getInstance();
    String jobId = access.registerJob(name, xliff.toString(), null, null, config);
    access.startJob(jobId);
    long end = System.currentTimeMillis() + 60_000;
    while (access.getJobDetails(jobId).getState() != TranslationProgressState.COMPLETED) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
    return aiRequests.get() - before;
  }

  /**
   * The stand-in AI service, counting the requests it answers.
   */
  private class CountingAI extends StandInAIAccess {
    @Override
    public String invokeAI(String contextId, String messagesJson, Map<String, Object> params) {
      // Counts first and then delegates, so the answers the jobs get are not changed.
      aiRequests.incrementAndGet();
      return super.invokeAI(contextId, messagesJson, params);
    }
  }
}
