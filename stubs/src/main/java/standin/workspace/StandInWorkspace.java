package standin.workspace;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.ai.AIAccess;
import ro.sync.exml.workspace.api.ai.AIAccessProvider;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.InternalStandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.MenuBarCustomizer;
import ro.sync.exml.workspace.api.standalone.ViewComponentCustomizer;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Stand-in for the host editor's workspace. Options are kept in {@code options.properties} under
 * the preferences folder (system property {@code standin.preferences.dir}, by default
 * {@code ${user.home}/.standin-editor}); messages come from the plug-in's
 * {@code /i18n/translation.properties}; dialogs are plain Swing. The option page that the
 * plug-in's {@code plugin.xml} names is shown for its key, in a dialog with Restore Defaults, OK
 * (applies) and Cancel. A host reads the customizers and sets its frame and its view shower.
 */
public class StandInWorkspace implements InternalStandalonePluginWorkspace {

  /**
   * Shows the preferences pages of the given keys.
   */
  @FunctionalInterface
  public interface PreferencesPagesHandler {
    void showPreferencesPages(String[] pageKeys, String pageKeyToSelect, boolean showChildren);
  }

  private final File preferencesDirectory = new File(System.getProperty("standin.preferences.dir",
      System.getProperty("user.home") + File.separator + ".standin-editor"));
  private final StandInOptionsStorage optionsStorage =
      new StandInOptionsStorage(new File(preferencesDirectory, "options.properties"));
  private final List<ViewComponentCustomizer> viewComponentCustomizers = new CopyOnWriteArrayList<>();
  private final List<MenuBarCustomizer> menuBarCustomizers = new CopyOnWriteArrayList<>();
  private final List<WSEditorChangeListener> editorChangeListeners = new CopyOnWriteArrayList<>();
  private final AIAccess aiAccess;
  private Properties messages;
  private Frame parentFrame;
  private Frame hiddenOwnerFrame;
  private Consumer<String> viewShower = viewId -> { };
  private OptionPagePluginExtension optionPage;
  private PreferencesPagesHandler preferencesPagesHandler = (keys, select, showChildren) -> {
    if (Arrays.asList(keys).contains(getOptionPage().getKey())) {
      showOptionPage();
    }
  };

  public StandInWorkspace() {
    this(new StandInAIAccess());
  }

  /**
   * @param aiAccess The AI service of {@link #getAIAccessProvider()}; null for none (not available).
   */
  public StandInWorkspace(AIAccess aiAccess) {
    this.aiAccess = aiAccess;
  }

  @Override
  public WSOptionsStorage getOptionsStorage() {
    return optionsStorage;
  }

  @Override
  public void showErrorMessage(String message) {
    showMessage(message, "Error", JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void showErrorMessage(String message, Throwable cause) {
    showErrorMessage(message);
  }

  @Override
  public void showInformationMessage(String message) {
    showMessage(message, "Information", JOptionPane.INFORMATION_MESSAGE);
  }

  private void showMessage(String message, String title, int type) {
    onEdt(() -> {
      JOptionPane.showMessageDialog((Component) getParentFrame(), message, title, type);
      return null;
    });
  }

  @Override
  public int showConfirmDialog(String title, String message, String[] buttons, int[] ids) {
    Integer pressed = onEdt(() -> JOptionPane.showOptionDialog((Component) getParentFrame(), message, title,
        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons, buttons[0]));
    return pressed != null && pressed >= 0 ? ids[pressed] : -1;
  }

  @Override
  public void showPreferencesPages(String[] pageKeys, String pageKeyToSelect, boolean showChildren) {
    preferencesPagesHandler.showPreferencesPages(pageKeys, pageKeyToSelect, showChildren);
  }

  @Override
  public File chooseFile(String title, String[] extensions, String description, boolean save) {
    return chooseFile(null, title, extensions, description, save);
  }

  @Override
  public File chooseFile(File initialFile, String title, String[] extensions, String description, boolean save) {
    return onEdt(() -> {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle(title);
      if (extensions != null && extensions.length > 0) {
        chooser.setFileFilter(new FileNameExtensionFilter(description == null || description.isEmpty()
            ? "*." + String.join(", *.", extensions) : description, extensions));
      }
      if (initialFile != null) {
        chooser.setSelectedFile(initialFile);
      }
      Component parent = (Component) getParentFrame();
      int answer = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
      return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    });
  }

  /**
   * @return The frame set by the host, else the active frame, else a hidden owner frame.
   */
  @Override
  public synchronized Object getParentFrame() {
    if (parentFrame != null) {
      return parentFrame;
    }
    for (Frame frame : Frame.getFrames()) {
      if (frame.isActive()) {
        return frame;
      }
    }
    if (hiddenOwnerFrame == null) {
      hiddenOwnerFrame = new JFrame();
    }
    return hiddenOwnerFrame;
  }

  /**
   * Expands ${home} to the user's home folder and ${pd} to the project folder, which the
   * stand-in does not have (empty).
   */
  @Override
  public UtilAccess getUtilAccess() {
    return (text, currentUrl) -> text == null ? null
        : text.replace("${home}", System.getProperty("user.home")).replace("${pd}", "");
  }

  /**
   * Shows the file's text in a window and tells the editor change listeners.
   */
  @Override
  public boolean open(URL url) {
    String text;
    try (InputStream in = url.openStream()) {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      showErrorMessage("Cannot open " + url + ": " + e.getMessage(), e);
      return false;
    }
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame(url.toString());
      JTextArea textArea = new JTextArea(text);
      textArea.setEditable(false);
      frame.add(new JScrollPane(textArea));
      frame.setSize(800, 600);
      frame.setLocationRelativeTo((Component) getParentFrame());
      frame.setVisible(true);
    });
    for (WSEditorChangeListener listener : editorChangeListeners) {
      listener.editorOpened(url);
    }
    return true;
  }

  @Override
  public void addViewComponentCustomizer(ViewComponentCustomizer customizer) {
    viewComponentCustomizers.add(customizer);
  }

  @Override
  public void showView(String viewId, boolean requestFocus) {
    viewShower.accept(viewId);
  }

  @Override
  public void addMenuBarCustomizer(MenuBarCustomizer customizer) {
    menuBarCustomizers.add(customizer);
  }

  /**
   * @return The action's {@link Action#ACTION_COMMAND_KEY} value, where a host puts the action id.
   */
  @Override
  public String getOxygenActionID(Action action) {
    Object id = action.getValue(Action.ACTION_COMMAND_KEY);
    return id instanceof String ? (String) id : null;
  }

  @Override
  public void addEditorChangeListener(WSEditorChangeListener listener, int editingArea) {
    editorChangeListeners.add(listener);
  }

  @Override
  public String getPreferencesDirectory() {
    return preferencesDirectory.getPath();
  }

  /**
   * The messages of the plug-in's {@code /i18n/translation.properties}, read with the context
   * class loader; a missing message is its key.
   */
  @Override
  public PluginResourceBundle getResourceBundle() {
    return key -> {
      Properties loaded = loadMessages();
      return loaded != null ? loaded.getProperty(key, key) : key;
    };
  }

  private synchronized Properties loadMessages() {
    if (messages == null) {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      URL resource = (loader != null ? loader : getClass().getClassLoader()).getResource("i18n/translation.properties");
      if (resource != null) {
        try (InputStreamReader reader = new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8)) {
          Properties loaded = new Properties();
          loaded.load(reader);
          messages = loaded;
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    }
    return messages;
  }

  /**
   * @return A project that refreshes nothing.
   */
  @Override
  public ProjectController getProjectManager() {
    return folders -> { };
  }

  @Override
  public AIAccessProvider getAIAccessProvider() {
    return new AIAccessProvider() {
      @Override
      public boolean isAIAccessAvailable() {
        return aiAccess != null;
      }

      @Override
      public AIAccess getAIAccess() {
        return aiAccess;
      }
    };
  }

  /**
   * @return The option page extension that {@code plugin.xml} names, created at the first call.
   */
  private synchronized OptionPagePluginExtension getOptionPage() {
    if (optionPage == null) {
      try {
        optionPage = (OptionPagePluginExtension) createExtension(readPluginXml(), "OptionPage");
      } catch (Exception e) {
        throw new IllegalStateException("Cannot create the plug-in's option page", e);
      }
    }
    return optionPage;
  }

  /**
   * Shows the option page in a modal dialog with Restore Defaults, OK and Cancel.
   */
  private void showOptionPage() {
    OptionPagePluginExtension page = getOptionPage();
    JDialog dialog = new JDialog((Frame) getParentFrame(), page.getTitle(), true);
    dialog.add(page.init(this), BorderLayout.CENTER);
    JButton restoreDefaults = new JButton("Restore Defaults");
    restoreDefaults.addActionListener(e -> page.restoreDefaults());
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> {
      page.apply(this);
      dialog.dispose();
    });
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> dialog.dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(restoreDefaults);
    buttons.add(ok);
    buttons.add(cancel);
    dialog.add(buttons, BorderLayout.SOUTH);
    dialog.pack();
    dialog.setLocationRelativeTo((Component) getParentFrame());
    dialog.setVisible(true);
  }

  /**
   * @return The root element of the plug-in's {@code plugin.xml}, read with the context class
   *         loader.
   */
  public static Element readPluginXml() throws Exception {
    URL descriptor = Thread.currentThread().getContextClassLoader().getResource("plugin.xml");
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor.toString()).getDocumentElement();
  }

  /**
   * @param plugin The root element of {@code plugin.xml}.
   * @param type   The extension type, for example {@code WorkspaceAccess}.
   * @return A new instance of the class that {@code plugin.xml} names for the type, or null.
   */
  public static Object createExtension(Element plugin, String type) throws Exception {
    NodeList extensions = plugin.getElementsByTagName("extension");
    for (int i = 0; i < extensions.getLength(); i++) {
      Element extension = (Element) extensions.item(i);
      if (type.equals(extension.getAttribute("type"))) {
        return Class.forName(extension.getAttribute("class"), true, Thread.currentThread().getContextClassLoader())
            .getConstructor().newInstance();
      }
    }
    return null;
  }

  public List<ViewComponentCustomizer> getViewComponentCustomizers() {
    return viewComponentCustomizers;
  }

  public List<MenuBarCustomizer> getMenuBarCustomizers() {
    return menuBarCustomizers;
  }

  /**
   * @param parentFrame The host's main frame.
   */
  public synchronized void setParentFrame(Frame parentFrame) {
    this.parentFrame = parentFrame;
  }

  /**
   * @param viewShower Shows (builds or raises) the view of the given id.
   */
  public void setViewShower(Consumer<String> viewShower) {
    this.viewShower = viewShower;
  }

  /**
   * @param preferencesPagesHandler Shows the preferences pages in place of the option page dialog.
   */
  public void setPreferencesPagesHandler(PreferencesPagesHandler preferencesPagesHandler) {
    this.preferencesPagesHandler = preferencesPagesHandler;
  }

  /**
   * Runs a dialog on the Swing event thread, as the plug-in also asks for dialogs from its worker
   * threads.
   */
  private static <T> T onEdt(Supplier<T> dialog) {
    if (SwingUtilities.isEventDispatchThread()) {
      return dialog.get();
    }
    Object[] result = new Object[1];
    try {
      SwingUtilities.invokeAndWait(() -> result[0] = dialog.get());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    }
    @SuppressWarnings("unchecked")
    T toRet = (T) result[0];
    return toRet;
  }
}
