package com.valtevik.translator.plugin.ui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valtevik.translator.plugin.SwingDriver;
import com.valtevik.translator.plugin.XLIFFTranslationWorkspaceExtension;
import com.valtevik.translator.plugin.ui.components.TranslationToolbar;

import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.ai.AIAccess;
import ro.sync.exml.workspace.api.ai.AIAccessProvider;
import ro.sync.exml.workspace.api.standalone.ViewInfo;
import standin.workspace.StandInWorkspace;

/**
 * P13: when the host's AI service is not available, the view shows how to install it instead of
 * the toolbar and the tasks, and its install button runs the host's AI action.
 */
class PositronNotInstalledPanelTest {

  @TempDir
  Path preferences;

  @Test
  void showsTheInstallPanelWhoseButtonRunsTheHostsAIAction() {
    System.setProperty("standin.preferences.dir", preferences.toString());
    StandInWorkspace workspace = new StandInWorkspace() {
      @Override
      public AIAccessProvider getAIAccessProvider() {
        return new AIAccessProvider() {
          @Override
          public boolean isAIAccessAvailable() {
            return false;
          }

          @Override
          public AIAccess getAIAccess() {
            return null;
          }
        };
      }
    };
    PluginWorkspaceProvider.setPluginWorkspace(workspace);
    List<String> hostActionsRun = new CopyOnWriteArrayList<>();
    XLIFFTranslationWorkspaceExtension extension = new XLIFFTranslationWorkspaceExtension();
    MainTranslationPanel panel = SwingDriver.onEdt(() -> {
      extension.applicationStarted(workspace);
      JMenuBar menuBar = new JMenuBar();
      JMenu menu = new JMenu("Host");
      menu.add(hostAction("Help/Install_new_addons", hostActionsRun));
      menu.add(hostAction("Tools/AI Positron", hostActionsRun));
      menuBar.add(menu);
      workspace.getMenuBarCustomizers().forEach(customizer -> customizer.customizeMainMenu(menuBar));
      ViewInfo view = new ViewInfo(XLIFFTranslationWorkspaceExtension.XLIFF_TRANSLATION_VIEW_ID);
      workspace.getViewComponentCustomizers().forEach(customizer -> customizer.customizeView(view));
      JFrame frame = new JFrame();
      frame.add(view.getComponent());
      frame.setSize(500, 500);
      frame.setVisible(true);
      return (MainTranslationPanel) view.getComponent();
    });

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
    assertEquals(List.of("Tools/AI Positron"), hostActionsRun);

    SwingDriver.onEdt(() -> {
      ((JFrame) panel.getTopLevelAncestor()).dispose();
      return extension.applicationClosing();
    });
  }

  private static Action hostAction(String actionId, List<String> run) {
    Action action = new AbstractAction(actionId) {
      @Override
      public void actionPerformed(ActionEvent e) {
        run.add(actionId);
      }
    };
    action.putValue(Action.ACTION_COMMAND_KEY, actionId);
    return action;
  }
}
