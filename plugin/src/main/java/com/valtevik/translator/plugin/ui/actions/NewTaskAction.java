/*
 * Shows the new-task dialog when the action fires, then runs the optional refresh callback. If the
 * dialog reports result 1 and a created job id, it starts that job through the translator access,
 * but only after the job's token use is confirmed. Start failures are logged and also shown in the
 * workspace error dialog.
 */
package com.valtevik.translator.plugin.ui.actions;

import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.jobs.exceptions.JobManagerShutdownException;
import com.valtevik.translator.jobs.exceptions.JobNotFoundException;
import com.valtevik.translator.jobs.exceptions.JobStateException;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.dialogs.NewTranslationTaskDialog;
import com.valtevik.translator.plugin.ui.util.IconsLoader;
import com.valtevik.translator.plugin.ui.util.TokenConfirmationHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Action for creating a new translation task.
 */
@Slf4j
public class NewTaskAction extends AbstractAction {

  private static final Translator TRANSLATOR = Translator.getInstance();

  private final AITranslatorAccess translatorAccess;
  private final Runnable refreshCallback;

  /**
   * Constructor.
   * @param translatorAccess The translator access instance
   */
  public NewTaskAction(AITranslatorAccess translatorAccess) {
    // Delegates with a null callback, so actionPerformed skips the refresh step.
    this(translatorAccess, null);
  }

  /**
   * Constructor with refresh callback.
   * @param translatorAccess The translator access instance
   * @param refreshCallback Callback to execute after task creation (can be null)
   */
  public NewTaskAction(AITranslatorAccess translatorAccess, Runnable refreshCallback) {
    super(TRANSLATOR.getTranslation("New_Task"));
    this.translatorAccess = translatorAccess;
    this.refreshCallback = refreshCallback;
    putValue(Action.SMALL_ICON, IconsLoader.loadIcon("/static/Add16.png"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    log.debug("New task action triggered");

    NewTranslationTaskDialog dialog = new NewTranslationTaskDialog(
        translatorAccess,
        NewTranslationTaskDialog.NewTranslationTaskDialogType.NEW_TASK,
        null
    );

    dialog.setVisible(true);

    // Execute refresh callback
    if (refreshCallback != null) {
      // Runs whatever the dialog's outcome, so it also fires when the user created no job.
      refreshCallback.run();
    }

    // If the task was created, start it
    if (dialog.getResult() == 1 && dialog.getCreatedJobId() != null) {
      try {
          // The short-circuit means the token confirmation dialog appears only for a job not yet
          // confirmed. startJob runs only if one of the two checks is true.
          String jobId = dialog.getCreatedJobId();
          // Show token confirmation dialog before starting the job
          if (TokenConfirmationHelper.isJobConfirmed(jobId) ||
                  TokenConfirmationHelper.showTokenConfirmationAndMarkJob(jobId, translatorAccess)) {
              translatorAccess.startJob(jobId);
          } else {
              // A declined confirmation leaves the created job unstarted and is only logged.
              log.debug("User cancelled token confirmation for new job {}", jobId);
          }
      } catch (JobNotFoundException | JobStateException | JobManagerShutdownException ex) {
          // The id is read again from the dialog because jobId is scoped to the try block.
          log.error("Failed to start job: {}", dialog.getCreatedJobId(), ex);
          PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(TRANSLATOR.getTranslation("Failed_To_Start_Task"), ex);
      }
    }
  }
}
