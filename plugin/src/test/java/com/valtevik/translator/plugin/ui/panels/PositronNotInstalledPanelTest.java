package com.valtevik.translator.plugin.ui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valtevik.translator.plugin.SwingDriver;
import com.valtevik.translator.plugin.TempPreferences;
import com.valtevik.translator.plugin.ui.components.TranslationToolbar;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import standin.host.StandInHost;
import standin.workspace.StandInWorkspace;

/**
 * When the host's AI service is not available, the view shows how to install it instead of
 * the toolbar and the tasks, and its install button runs the host's AI action.
 */
class PositronNotInstalledPanelTest extends TempPreferences {

  @Test
  void showsTheInstallPanelWhoseButtonRunsTheHostsAIAction() throws Exception {
    // a workspace without the AI service
    StandInHost host = StandInHost.start(new StandInWorkspace(null));
    MainTranslationPanel panel = SwingDriver.find(MainTranslationPanel.class, p -> true);

    assertNotNull(SwingDriver.find(PositronNotInstalledPanel.class, p -> true));
    SwingDriver.find(JLabel.class, l -> "AI connector not installed".equals(l.getText()));
    // the instructions, one line per step
    SwingDriver.find(JTextArea.class, t -> "1. Go to Help > Install new add-ons".equals(t.getText()));
    assertNull(SwingDriver.onEdt(() -> SwingDriver.find(panel, TranslationToolbar.class, t -> true)));
    assertNull(panel.getTasksPanel());
    // the host offers both actions: the AI one is preferred
    SwingDriver.click(SwingDriver.button("Install AI Connector"));
    // past the click, then past the action it posts
    SwingDriver.onEdt(() -> null);
    SwingDriver.onEdt(() -> null);
    assertEquals(List.of("Tools/AI Positron"), host.getActionsRun());

    SwingDriver.close(host.getFrame());
  }
}
