/*
 * Drives the New Task dialog and the task cards in TaskViewFixture's shared window, one task per
 * test, each on its own sample. The first test uses the fixture's gate to pause the AI on the
 * sample's second file, so the card can be read mid-run. It then opens the gate and checks
 * completion and what reached the AI. The other tests run stop and resume, restart after a changed
 * source, edit, duplicate and delete, each checking both the card and the engine's job.
 */
package com.valtevik.translator.plugin.ui;

import static com.valtevik.translator.plugin.SwingDriver.answer;
import static com.valtevik.translator.plugin.SwingDriver.click;
import static com.valtevik.translator.plugin.SwingDriver.onEdt;
import static com.valtevik.translator.plugin.SwingDriver.showing;
import static com.valtevik.translator.plugin.SwingDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.translator.api.AITranslationJob;
import com.valtevik.translator.plugin.ui.util.TextUtil;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

/**
 * The view's task jobs in the standalone window: the New Task dialog and the card of the
 * started task, stop and resume, restart, edit, duplicate, delete.
 */
class TaskLifecycleTest extends TaskViewFixture {

  @Test
  void newTaskDialogRefusesBadInputThenTheStartedTaskShowsItsProgressToCompleted() throws Exception {
    Path xliff = sample("Guide");
    // The file is HTML with an .xlf name, so the dialog must reject it by its content.
    Path page = Files.writeString(dir.resolve("page.xlf"), "<html><body><p>Not a translation file</p></body></html>");
    Window dialog = newTaskDialog();
    AbstractButton create = ok(dialog);
    type(dialog, "Guide");
    browse(dialog, 0, page);
    waitFor("the XLIFF refused", () -> texts(dialog).contains(text("File_Contains_Errors")));
    assertFalse(onEdt(create::isEnabled));
    browse(dialog, 0, xliff);
    // A valid XLIFF given as the memory in row 1 is refused, so both the valid and the error label
    // show.
    browse(dialog, 1, xliff);
    waitFor("the memory refused", () -> texts(dialog).containsAll(List.of(text("Valid_XLIFF_File"), text("File_Contains_Errors"))));
    assertFalse(onEdt(create::isEnabled));
    browse(dialog, 1, resource("memory.tmx"));
    browse(dialog, 2, resource("instructions.md"));
    waitFor("both files accepted", () -> texts(dialog).containsAll(List.of(text("Valid_XLIFF_File"), text("Valid_TMX_File"))));
    assertTrue(onEdt(create::isEnabled));
    // A blank name disables Create, and typing the name again enables it.
    type(dialog, " ");
    assertFalse(onEdt(create::isEnabled));
    type(dialog, "Guide");
    assertTrue(onEdt(create::isEnabled));

    // The gate is shut before Create so that the call about the second file is held; 3/5 means the
    // first file's three units are done.
    shutGate();
    click(create);
    answer(text("Token_Estimation_Title"), text("Start"));
    String jobId = jobId("Guide");
    awaitHeld();
    List<String> running = awaitCard(jobId, text("Status_Running"), "3/5 " + text("Translation_Units"));
    // Either progress text may be showing at the moment the card is read.
    assertTrue(running.contains(TextUtil.formatText("Translating_Units", 2, "notes.xml"))
        || running.contains(text("Progress_Translating_Chunk")), running::toString);
    assertTrue(running.stream().anyMatch(shown -> shown.startsWith(text("Estimated"))), running::toString);

    openGate();
    List<String> completed = awaitCard(jobId, text("Status_Completed"), "5/5 " + text("Translation_Units"));
    // Formatting with an empty argument gives the label's prefix, which is matched against the
    // shown texts.
    assertTrue(completed.stream().anyMatch(shown -> shown.startsWith(TextUtil.formatText("Duration_Label", ""))), completed::toString);
    assertTrue(completed.stream().anyMatch(shown -> shown.startsWith(TextUtil.formatText("Completed_At", ""))), completed::toString);
    // the memory entry and the instructions went to the AI
    assertTrue(CALLS.stream().anyMatch(call -> call.contains("Öffnen Sie das Menü Datei.")));
    assertTrue(CALLS.stream().anyMatch(call -> call.contains("Address the reader formally.")));
  }

  @Test
  void aRunningTaskStopsAndResumesToCompleted() throws Exception {
    Path xliff = sample("Pausable");
    String jobId = startAndStopWhileHeld("Pausable", xliff);
    List<String> stopped = awaitCard(jobId, text("Status_Stopped"));
    assertTrue(stopped.stream().anyMatch(shown -> shown.startsWith(TextUtil.formatText("Last_Updated_At", ""))), stopped::toString);

    // Opening the gate releases the held call and clears the gate, so the resumed run is not held.
    openGate();
    clickCard(jobId, "Resume_Task");
    awaitCard(jobId, text("Status_Completed"), "5/5 " + text("Translation_Units"));
    assertEquals(translations(xliff), targets(ENGINE.getTranslatedXliff(jobId)));
  }

  @Test
  void restartTranslatesTheChangedFileAgainAfterANewTokenConfirmation() throws Exception {
    Path xliff = sample("Restartable");
    String jobId = start("Restartable", xliff);
    awaitCard(jobId, text("Status_Completed"));
    // Changes the source of unit 5, whose expected target is checked below.
    Files.writeString(xliff, Files.readString(xliff).replace("last page", "first page"));

    menu(jobId, "Restart_Task");
    answer(text("Confirm_Restart"), text("Restart_Task"));
    answer(text("Token_Estimation_Title"), text("Start"));
    // Reading may fail while the engine is still writing the file, so an exception counts as not
    // yet.
    waitFor("the changed unit translated", () -> {
      try {
        return "REVIEWERS SIGN THE FIRST PAGE.".equals(targets(ENGINE.getTranslatedXliff(jobId)).get("5"));
      } catch (Exception stillWriting) {
        return false;
      }
    });
    awaitCard(jobId, text("Status_Completed"), "5/5 " + text("Translation_Units"));
  }

  @Test
  void editRenamesATaskOnceSomethingChanged() throws Exception {
    String jobId = createStopped("Draft", sample("Draft"));

    menu(jobId, "Edit_Task");
    Window dialog = waitFor("the Edit dialog", () -> showing(text("Edit_Task")));
    AbstractButton update = ok(dialog);
    assertEquals("Draft", name(dialog));
    // Update stays disabled until the name differs from the stored one.
    assertFalse(onEdt(update::isEnabled));
    type(dialog, "Final draft");
    assertTrue(onEdt(update::isEnabled));
    click(update);
    awaitCard(jobId, "Final draft");
    assertEquals("Final draft", ENGINE.getJobDetails(jobId).getJobName());
  }

  @Test
  void duplicateCreatesAnotherTaskOnTheSameFiles() throws Exception {
    Path xliff = sample("Original");
    String jobId = createStopped("Original", xliff);

    menu(jobId, "Duplicate_Task");
    Window dialog = waitFor("the New Task dialog", () -> showing(text("New_Translation_Task")));
    String copyName = name(dialog);
    // The expected copy name comes from the same helper, with the original as the only existing
    // name.
    assertEquals(TextUtil.generateUniqueCopyName("Original", List.of("Original")), copyName);
    assertTrue(onEdt(() -> texts(dialog)).contains(xliff.toFile().getCanonicalPath()));
    click(ok(dialog));
    String copyId = jobId(copyName);
    awaitCard(copyId, text("Status_Stopped"));
    AITranslationJob copy = ENGINE.getJobDetails(copyId);
    assertEquals(xliff.toFile().getCanonicalPath(), copy.getInitialXliffFilePath());
    // The original card is still shown next to the copy.
    assertTrue(cards().contains(jobId));
  }

  @Test
  void deleteRemovesTheTaskOnceConfirmed() throws Exception {
    String jobId = createStopped("Unwanted", sample("Unwanted"));

    clickCard(jobId, "Delete_Task");
    answer(text("Confirm_Deletion"), text("Delete"));
    // The card must go from the view, and the job from the engine.
    waitFor("the card removed", () -> !cards().contains(jobId));
    assertFalse(ENGINE.getAllJobs().stream().anyMatch(job -> job.getJobId().equals(jobId)));
  }
}
