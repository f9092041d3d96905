/*
 * Starts one host for the whole class with options written to the temporary preferences folder
 * beforehand, then runs three tests in a fixed order that share it. The first test checks what
 * startup built: the view, the menu item, and the engine initialized from those options. The
 * second changes the options while the engine runs. The third closes the frame and must stay last.
 * The private helpers read the engine's job and cache settings through reflection, since the
 * assertions need values that the shown calls do not return.
 */
package com.valtevik.translator.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.cache.AICacheManager;
import com.valtevik.translator.jobs.TranslationJobManager;
import com.valtevik.translator.plugin.ui.panels.MainTranslationPanel;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import standin.host.StandInHost;
import standin.workspace.StandInWorkspace;

/**
 * The plug-in started by the stand-in host from its plugin.xml: view, menu, engine, option
 * listeners and shutdown when the host closes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginStartTest extends TempPreferences {
  private static StandInHost host;

  /**
   * JUnit runs the inherited choosePreferences first, so the system property already names the
   * temporary folder when the options file is written there and the host starts.
   */
  @BeforeAll
  static void startHost() throws Exception {
    Properties options = new Properties();
    // These values (5 jobs, 50 MB, 30 days) are what the first test expects to find in the engine.
    options.setProperty("oxygen.ai.translator.parallel.jobs", "5");
    options.setProperty("oxygen.ai.translator.cache.configuration",
        "{\"enableCaching\":true,\"cacheFileSizeMB\":50,\"timeToLiveDays\":30}");
    try (OutputStream out = Files.newOutputStream(preferences.resolve("options.properties"))) {
      options.store(out, null);
    }
    // Kept in a static field because all three ordered tests use this one host and its frame.
    host = StandInHost.start();
  }

  @Test
  @Order(1)
  void startBuildsViewAndMenuAndInitializesEngineFromOptions() throws Exception {
    // The container overload of find searches once without waiting, so this assertion needs the
    // view to be showing when start returns.
    assertNotNull(SwingDriver.onEdt(() -> SwingDriver.find(host.getFrame().getContentPane(), MainTranslationPanel.class, p -> true)));
    assertNotNull(SwingDriver.onEdt(() -> SwingDriver.find(host.getFrame().getContentPane(), JLabel.class,
        l -> "AI XLIFF Translator".equals(l.getText()) && l.getIcon() != null)));

    JMenuBar menuBar = host.getFrame().getJMenuBar();
    // The translator item is expected at index 1 in the first menu, directly after the "AI
    // Positron" item, which matches MenuUtil inserting at the found index plus one.
    JMenu tools = menuBar.getMenu(0);
    assertEquals("AI Positron", tools.getItem(0).getText());
    JMenuItem translatorItem = tools.getItem(1);
    assertEquals("AI XLIFF Translator", translatorItem.getText());
    // a menu bar that the host builds again gets the item too
    JMenuBar rebuilt = SwingDriver.onEdt(() -> {
      // The new bar holds only a Tools menu with the Positron install action at index 0, so the
      // registered customizers must find that action and insert after it again.
      JMenuBar bar = new JMenuBar();
      bar.add(new JMenu("Tools")).add(XLIFFTranslationWorkspaceExtension.getPositronInstallAction());
      ((StandInWorkspace) PluginWorkspaceProvider.getPluginWorkspace()).getMenuBarCustomizers().forEach(c -> c.customizeMainMenu(bar));
      return bar;
    });
    assertEquals("AI XLIFF Translator", rebuilt.getMenu(0).getItem(1).getText());
    assertEquals("Tools/AI Positron",
        XLIFFTranslationWorkspaceExtension.getPositronInstallAction().getValue(Action.ACTION_COMMAND_KEY));
    assertEquals("Help/Install_new_addons",
        XLIFFTranslationWorkspaceExtension.getInstallAddonsAction().getValue(Action.ACTION_COMMAND_KEY));

    AITranslatorAccess engine = AITranslatorAccess.getInstance();
    // The job manager and cache manager read below exist only once the engine has started.
    assertTrue(engine.isInitialized());
    assertTrue(Files.isDirectory(preferences.resolve("oxygen-xliff-translator-data")));
    assertEquals(5, maxParallelJobs());
    assertEquals(50, cacheConfiguration().getCacheFileSizeMB());
    assertEquals(30, cacheConfiguration().getTimeToLiveDays());
  }

  @Test
  @Order(2)
  void changedOptionsReachTheEngine() throws Exception {
    WSOptionsStorage options = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    options.setOption("oxygen.ai.translator.parallel.jobs", "7");
    options.setOption("oxygen.ai.translator.cache.configuration",
        "{\"enableCaching\":true,\"cacheFileSizeMB\":20,\"timeToLiveDays\":90}");
    // Checked right after setOption with no waiting, so the new values must reach the job and
    // cache managers synchronously.
    assertEquals(7, maxParallelJobs());
    assertEquals(20, cacheConfiguration().getCacheFileSizeMB());
    assertEquals(90, cacheConfiguration().getTimeToLiveDays());
  }

  @Test
  @Order(3)
  void closingTheHostShutsTheEngineDown() {
    // close dispatches WINDOW_CLOSING on the event thread, and waitClosed then polls for up to 20
    // seconds.
    SwingDriver.close(host.getFrame());
    SwingDriver.waitClosed(host.getFrame());
    // Must run last, because after this the host frame is gone and the engine is no longer
    // initialized.
    assertFalse(AITranslatorAccess.getInstance().isInitialized());
  }

  private static TranslationJobManager jobManager() throws Exception {
    return (TranslationJobManager) field(AITranslatorAccess.getInstance(), "jobManager");
  }

  private static int maxParallelJobs() throws Exception {
    // The cast unboxes the field's value and fails with ClassCastException if it is not an
    // Integer.
    return (int) field(jobManager(), "maxParallelJobs");
  }

  private static AICacheConfiguration cacheConfiguration() throws Exception {
    AICacheManager cacheManager = jobManager().getCacheManager();
    return (AICacheConfiguration) field(cacheManager, "cacheConfiguration");
  }

  private static Object field(Object owner, String name) throws Exception {
    // getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
    // raises NoSuchFieldException.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
