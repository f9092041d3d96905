package com.valtevik.translator.plugin.ui;

import static com.valtevik.translator.plugin.SwingDriver.answer;
import static com.valtevik.translator.plugin.SwingDriver.chooseFile;
import static com.valtevik.translator.plugin.SwingDriver.showing;
import static com.valtevik.translator.plugin.SwingDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.translator.jobs.execution.TranslationProgressState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The view's file jobs in the standalone window: save the translated XLIFF and open it,
 * save the intermediate XLIFF of a stopped task, save the log; and a task over its token limit.
 */
class TaskFilesAndTokenLimitTest extends TaskViewFixture {

  @Test
  void aCompletedTaskSavesItsTranslatedXliffThatOpensInTheEditorAndItsLog() throws Exception {
    Path xliff = sample("Manual");
    String jobId = start("Manual", xliff);
    awaitCard(jobId, text("Status_Completed"));

    File saved = dir.resolve("manual-de.xlf").toFile();
    clickCard(jobId, "Save_XLIFF");
    chooseFile(saved);
    // Choosing Open_In_Oxygen opens the saved file in the workspace, and the fixture's editor
    // listener records it in OPENED.
    answer(text("Information"), text("Open_In_Oxygen"));
    waitFor("the saved file opened", () -> OPENED.contains(saved.toURI().toURL()));
    assertEquals(translations(xliff), targets(saved.toPath()));

    File log = dir.resolve("manual.log").toFile();
    menu(jobId, "Save_Log_File");
    chooseFile(log);
    // Declining here leaves the log unopened; only its content is compared with the engine's log
    // file.
    answer(text("Information"), text("No"));
    assertEquals(Files.readString(ENGINE.getLogFile(jobId)), Files.readString(log.toPath()));
    assertTrue(Files.readString(log.toPath()).contains("notes.xml"));
  }

  @Test
  void aStoppedTaskSavesTheIntermediateXliffOfWhatItTranslated() throws Exception {
    Path xliff = sample("Halfway");
    // The stop happens while the AI is held on the second file, so only the first file's units can
    // have targets.
    String jobId = startAndStopWhileHeld("Halfway", xliff);
    awaitCard(jobId, text("Status_Stopped"));

    File saved = dir.resolve("halfway-de.xlf").toFile();
    menu(jobId, "Save_Intermediate_Translated_XLIFF");
    chooseFile(saved);
    answer(text("Information"), text("No"));
    Map<String, String> expected = translations(xliff);
    Map<String, String> targets = targets(saved.toPath());
    // the first file was translated before the stop, the second was not
    for (String id : List.of("1", "2", "3")) {
      assertEquals(expected.get(id), targets.get(id));
    }
    for (String id : List.of("4", "5")) {
      assertNotEquals(expected.get(id), targets.get(id));
    }
  }

  @Test
  void aTaskOverItsTokenLimitAsksToRaiseItAndCompletes() throws Exception {
    Path xliff = sample("Limited");
    String jobId = create("Limited", xliff);
    // far below what the first file uses, so the check before the second file fails
    ENGINE.setMaxTokensLimit(jobId, 1);
    answer(text("Token_Estimation_Title"), text("Start"));

    String exceeded = text("Token_Limit_Exceeded_Title");
    // Each round waits until either the limit question or completion shows; a question is answered
    // by raising the limit. The loop is capped at 40 rounds.
    int raised = 0;
    while (raised < 40 && "asked".equals(waitFor("the limit question or the end", () -> showing(exceeded) != null
        ? "asked" : ENGINE.getJobDetails(jobId).getState() == TranslationProgressState.COMPLETED ? "done" : null))) {
      answer(exceeded, text("Increase_Limit"));
      raised++;
    }
    assertTrue(raised > 0);
    // Each Increase_Limit doubles the limit, starting from 1, so after n raises it is 2 to the n;
    // three raises, for example, give 8.
    assertEquals(1L << raised, ENGINE.getJobDetails(jobId).getMaxTokensLimit());
    // All 5 units must be done despite the limit.
    awaitCard(jobId, text("Status_Completed"), "5/5 " + text("Translation_Units"));
    assertEquals(translations(xliff), targets(ENGINE.getTranslatedXliff(jobId)));
  }
}
