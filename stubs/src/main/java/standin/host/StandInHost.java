package standin.host;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.MenuBarCustomizer;
import ro.sync.exml.workspace.api.standalone.ViewComponentCustomizer;
import ro.sync.exml.workspace.api.standalone.ViewInfo;
import standin.workspace.StandInWorkspace;

/**
 * Stands in for the host editor's start of a plug-in: reads the plug-in's {@code plugin.xml} from
 * the class path, creates the plug-in and its extensions by the class names written there, starts
 * the workspace-access extension with the stand-in workspace, builds a main window whose menu bar
 * holds the host's AI item ({@code Tools/AI Positron}) and add-ons item
 * ({@code Help/Install_new_addons}), applies the plug-in's menu-bar and view customizers, shows the
 * plug-in's view beside the editing area and tells the extension when the window closes. The
 * workspace shows the plug-in's option page.
 */
public class StandInHost {
  private final StandInWorkspace workspace;
  private final WorkspaceAccessPluginExtension workspaceAccess;
  private final String viewId;
  private JFrame frame;
  private JSplitPane splitPane;
  private final List<String> actionsRun = new CopyOnWriteArrayList<>();

  /**
   * Starts the host and exits when its window is closed.
   */
  public static void main(String[] args) throws Exception {
    StandInHost host = start();
    SwingUtilities.invokeLater(() -> host.frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        System.exit(0);
      }
    }));
  }

  /**
   * @return The host, its window shown with the plug-in started.
   */
  public static StandInHost start() throws Exception {
    return start(new StandInWorkspace());
  }

  /**
   * @param workspace The workspace to start the plug-in with.
   * @return The host, its window shown with the plug-in started.
   */
  public static StandInHost start(StandInWorkspace workspace) throws Exception {
    StandInHost host = new StandInHost(workspace);
    SwingUtilities.invokeAndWait(host::open);
    return host;
  }

  private StandInHost(StandInWorkspace workspace) throws Exception {
    this.workspace = workspace;
    PluginWorkspaceProvider.setPluginWorkspace(workspace);
    Element plugin = StandInWorkspace.readPluginXml();
    Class.forName(plugin.getAttribute("class"), true, Thread.currentThread().getContextClassLoader())
        .getConstructor(PluginDescriptor.class)
        .newInstance(new PluginDescriptor(plugin.getAttribute("version"), plugin.getAttribute("vendor")));
    workspaceAccess = (WorkspaceAccessPluginExtension) StandInWorkspace.createExtension(plugin, "WorkspaceAccess");
    viewId = ((Element) plugin.getElementsByTagName("view").item(0)).getAttribute("id");
  }

  /**
   * Starts the extension, then builds and shows the main window.
   */
  private void open() {
    workspaceAccess.applicationStarted(workspace);

    frame = new JFrame("Stand-in host");
    workspace.setParentFrame(frame);
    JMenuBar menuBar = new JMenuBar();
    JMenu tools = new JMenu("Tools");
    tools.add(hostAction("AI Positron", "Tools/AI Positron"));
    JMenu help = new JMenu("Help");
    help.add(hostAction("Install new add-ons...", "Help/Install_new_addons"));
    menuBar.add(tools);
    menuBar.add(help);
    for (MenuBarCustomizer customizer : workspace.getMenuBarCustomizers()) {
      customizer.customizeMainMenu(menuBar);
    }
    frame.setJMenuBar(menuBar);

    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JPanel(), null);
    splitPane.setResizeWeight(1);
    frame.add(splitPane);
    workspace.setViewShower(this::showView);
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        if (workspaceAccess.applicationClosing()) {
          frame.dispose();
        }
      }
    });
    frame.setSize(1200, 800);
    workspace.showView(viewId, true);
    frame.setVisible(true);
  }

  /**
   * @return A host menu action that carries its action id; run, it only notes its id (the host's
   *         own feature is not part of the stand-in).
   */
  private Action hostAction(String name, String actionId) {
    Action action = new AbstractAction(name) {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionsRun.add(actionId);
      }
    };
    action.putValue(Action.ACTION_COMMAND_KEY, actionId);
    return action;
  }

  /**
   * Builds the plug-in's view through the view customizers, at its first showing, beside the
   * editing area.
   */
  private void showView(String id) {
    if (viewId.equals(id) && splitPane.getRightComponent() == null) {
      ViewInfo viewInfo = new ViewInfo(id);
      for (ViewComponentCustomizer customizer : workspace.getViewComponentCustomizers()) {
        customizer.customizeView(viewInfo);
      }
      JPanel view = new JPanel(new BorderLayout());
      view.add(new JLabel(viewInfo.getTitle(), viewInfo.getIcon(), JLabel.LEADING), BorderLayout.NORTH);
      view.add(viewInfo.getComponent(), BorderLayout.CENTER);
      splitPane.setRightComponent(view);
    }
  }

  /**
   * @return The main window.
   */
  public JFrame getFrame() {
    return frame;
  }

  /**
   * @return The ids of the host's menu actions run so far.
   */
  public List<String> getActionsRun() {
    return actionsRun;
  }
}
