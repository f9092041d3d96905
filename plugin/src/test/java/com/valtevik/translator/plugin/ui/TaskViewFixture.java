package com.valtevik.translator.plugin.ui;

import static com.valtevik.translator.plugin.SwingDriver.answer;
import static com.valtevik.translator.plugin.SwingDriver.chooseFile;
import static com.valtevik.translator.plugin.SwingDriver.click;
import static com.valtevik.translator.plugin.SwingDriver.find;
import static com.valtevik.translator.plugin.SwingDriver.onEdt;
import static com.valtevik.translator.plugin.SwingDriver.showing;
import static com.valtevik.translator.plugin.SwingDriver.waitFor;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.plugin.TempPreferences;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.components.TranslationToolbar;
import com.valtevik.translator.plugin.ui.components.UITranslationJobProgressState;
import com.valtevik.translator.util.XMLUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.ai.AIAccess;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import standin.workspace.StandInAIAccess;
import standin.workspace.StandInWorkspace;

/**
 * The standalone window as its main method starts it, over the stand-in workspace whose AI service
 * holds the calls about the second file of the sample while a test keeps the gate shut; with what
 * a user does in it: the New Task dialog, the task cards, their buttons and context menu.
 */
abstract class TaskViewFixture extends TempPreferences {
  static final AITranslatorAccess ENGINE = AITranslatorAccess.getInstance();
  /** The messages of every AI call, as JSON. */
  static final List<String> CALLS = new CopyOnWriteArrayList<>();
  /** The files the workspace opened in an editor. */
  static final List<URL> OPENED = new CopyOnWriteArrayList<>();
  /** A word of the second file of the sample only. */
  private static final String HELD_WORD = "Reviewers";
  private static volatile CountDownLatch gate;
  private static volatile boolean held;
  @TempDir
  static Path dir;
  private static Frame window;

  private static final AIAccess AI = new AIAccess() {
    private final AIAccess standIn = new StandInAIAccess();

    @Override
    public Map<String, List<ModelDescriptor>> getSupportedModels() throws IOException {
      return standIn.getSupportedModels();
    }

    @Override
    public String invokeAI(String contextId, String messagesJson, Map<String, Object> params) throws IOException {
      CALLS.add(messagesJson);
      CountDownLatch shut = gate;
      if (shut != null && messagesJson.contains(HELD_WORD)) {
        held = true;
        try {
          shut.await();
        } catch (InterruptedException e) {
          throw new InterruptedIOException("stopped");
        }
      }
      return standIn.invokeAI(contextId, messagesJson, params);
    }
  };

  @BeforeAll
  static void startWindow() throws Exception {
    // the window keeps its tasks in translation-data under the working directory: start empty
    try (Stream<Path> old = Files.exists(Path.of("translation-data")) ? Files.walk(Path.of("translation-data")) : Stream.empty()) {
      old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
    StandInWorkspace workspace = new StandInWorkspace(AI);
    workspace.addEditorChangeListener(new WSEditorChangeListener() {
      @Override
      public void editorOpened(URL editorLocation) {
        OPENED.add(editorLocation);
      }
    }, 0);
    PluginWorkspaceProvider.setPluginWorkspace(workspace);
    TranslationToolApplication.main(new String[0]);
    window = waitFor("the window", () -> Arrays.stream(Frame.getFrames())
        .filter(frame -> frame instanceof TranslationToolApplication && frame.isShowing()).findFirst().orElse(null));
  }

  /** From now on the AI holds the calls about the second file of the sample. */
  static void shutGate() {
    held = false;
    gate = new CountDownLatch(1);
  }

  /** Waits until the AI holds a call about the second file. */
  static void awaitHeld() {
    waitFor("a held AI call", () -> held);
  }

  @AfterEach
  void openGate() {
    if (gate != null) {
      gate.countDown();
      gate = null;
    }
  }

  static String text(String key) {
    return Translator.getInstance().getTranslation(key);
  }

  static Path resource(String name) throws Exception {
    return Path.of(TaskViewFixture.class.getResource("/tasks/" + name).toURI());
  }

  /** Writes the sample XLIFF with the word in a unit of each file, so that tasks share no AI reply. */
  static Path sample(String word) throws Exception {
    return Files.writeString(dir.resolve(word + ".xlf"), Files.readString(resource("sample.xlf")).replace("WORD", word));
  }

  /** Opens the New Task dialog from the view's toolbar. */
  static Window newTaskDialog() {
    click(find(JButton.class, b -> text("New_Task").equals(b.getText())
        && SwingUtilities.getAncestorOfClass(TranslationToolbar.class, b) != null));
    return waitFor("the New Task dialog", () -> showing(text("New_Translation_Task")));
  }

  static AbstractButton ok(Window dialog) {
    return ((OKCancelDialog) dialog).getOkButton();
  }

  /** Chooses the file with the browse button of the dialog's row: 0 XLIFF, 1 memory, 2 instructions. */
  static void browse(Window dialog, int row, Path file) {
    click(onEdt(() -> all(dialog, AbstractButton.class).stream()
        .filter(b -> text("Browse").equals(b.getToolTipText())).toList().get(row)));
    chooseFile(file.toFile());
    waitFor(file + " chosen", () -> texts(dialog).contains(file.toFile().getCanonicalPath()));
  }

  /** Types the task name in the dialog. */
  static void type(Window dialog, String name) {
    onEdt(() -> {
      all(dialog, JTextField.class).stream().filter(JTextField::isEditable).findFirst().get().setText(name);
      return null;
    });
  }

  static String name(Window dialog) {
    return onEdt(() -> all(dialog, JTextField.class).stream().filter(JTextField::isEditable).findFirst().get().getText());
  }

  /** Creates a task through the New Task dialog; returns its id while the token confirmation shows. */
  static String create(String name, Path xliff) {
    Window dialog = newTaskDialog();
    type(dialog, name);
    browse(dialog, 0, xliff);
    click(waitFor("Create enabled", () -> ok(dialog).isEnabled() ? ok(dialog) : null));
    waitFor("the token confirmation", () -> showing(text("Token_Estimation_Title")));
    return jobId(name);
  }

  /** Creates a task through the New Task dialog and starts it. */
  static String start(String name, Path xliff) {
    String jobId = create(name, xliff);
    answer(text("Token_Estimation_Title"), text("Start"));
    return jobId;
  }

  /** Creates a task and declines the token confirmation, so it stays stopped. */
  static String createStopped(String name, Path xliff) {
    String jobId = create(name, xliff);
    answer(text("Token_Estimation_Title"), text("Cancel"));
    awaitCard(jobId, text("Status_Stopped"));
    return jobId;
  }

  /** Starts a task, holds the AI on its second file, and stops it from the card while it runs. */
  static String startAndStopWhileHeld(String name, Path xliff) {
    shutGate();
    String jobId = start(name, xliff);
    awaitHeld();
    awaitCard(jobId, text("Status_Running"));
    clickCard(jobId, "Stop_Task");
    return jobId;
  }

  /** @return The task list of the view, once it shows. */
  @SuppressWarnings("unchecked")
  private static JList<UITranslationJobProgressState> tasks() {
    return waitFor("the task list", () -> find(window, JList.class, list -> true));
  }

  /** @return The id of the card with the task name. */
  static String jobId(String name) {
    JList<UITranslationJobProgressState> tasks = tasks();
    return waitFor("the card of " + name, () -> states(tasks).stream()
        .filter(state -> name.equals(state.getJobName())).map(UITranslationJobProgressState::getJobId).findFirst().orElse(null));
  }

  /** @return The ids of the cards the view shows. */
  static List<String> cards() {
    return onEdt(() -> {
      @SuppressWarnings("unchecked")
      JList<UITranslationJobProgressState> tasks = find(window, JList.class, list -> true);
      return tasks == null ? List.<String>of() : states(tasks).stream().map(UITranslationJobProgressState::getJobId).toList();
    });
  }

  private static List<UITranslationJobProgressState> states(JList<UITranslationJobProgressState> tasks) {
    List<UITranslationJobProgressState> states = new ArrayList<>();
    for (int i = 0; i < tasks.getModel().getSize(); i++) {
      states.add(tasks.getModel().getElementAt(i));
    }
    return states;
  }

  /** Waits until the job's card shows all the texts; returns every text it shows. */
  static List<String> awaitCard(String jobId, String... shown) {
    JList<UITranslationJobProgressState> tasks = tasks();
    return waitFor(jobId + " showing " + List.of(shown), () -> {
      int index = states(tasks).stream().map(UITranslationJobProgressState::getJobId).toList().indexOf(jobId);
      List<String> texts = index < 0 ? List.of() : texts(render(tasks, index));
      return texts.containsAll(List.of(shown)) ? texts : null;
    });
  }

  /** Renders the card as the list paints it, laid out at the size of its cell. */
  private static Component render(JList<UITranslationJobProgressState> tasks, int index) {
    Rectangle cell = tasks.getCellBounds(index, index);
    Component card = tasks.getCellRenderer().getListCellRendererComponent(tasks, tasks.getModel().getElementAt(index), index, false, false);
    card.setBounds(0, 0, cell.width, cell.height);
    card.validate();
    return card;
  }

  /** Clicks the card's button that has the tooltip, where the list paints it. */
  static void clickCard(String jobId, String tooltipKey) {
    JList<UITranslationJobProgressState> tasks = tasks();
    Point point = onEdt(() -> {
      int index = states(tasks).stream().map(UITranslationJobProgressState::getJobId).toList().indexOf(jobId);
      Component card = render(tasks, index);
      AbstractButton button = all(card, AbstractButton.class).stream()
          .filter(b -> text(tooltipKey).equals(b.getToolTipText())).findFirst().get();
      Point inCard = SwingUtilities.convertPoint(button, button.getWidth() / 2, button.getHeight() / 2, card);
      Rectangle cell = tasks.getCellBounds(index, index);
      return new Point(cell.x + inCard.x, cell.y + inCard.y);
    });
    SwingUtilities.invokeLater(() -> tasks.dispatchEvent(new MouseEvent(tasks, MouseEvent.MOUSE_CLICKED,
        System.currentTimeMillis(), 0, point.x, point.y, 1, false, MouseEvent.BUTTON1)));
  }

  /** Opens the card's context menu and clicks its item. */
  static void menu(String jobId, String itemKey) {
    JList<UITranslationJobProgressState> tasks = tasks();
    Rectangle cell = onEdt(() -> {
      int index = states(tasks).stream().map(UITranslationJobProgressState::getJobId).toList().indexOf(jobId);
      return tasks.getCellBounds(index, index);
    });
    SwingUtilities.invokeLater(() -> tasks.dispatchEvent(new MouseEvent(tasks, MouseEvent.MOUSE_PRESSED,
        System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, cell.x + 10, cell.y + cell.height / 2, 1, true,
        MouseEvent.BUTTON3)));
    JMenuItem item = find(JMenuItem.class, i -> text(itemKey).equals(i.getText()));
    SwingUtilities.invokeLater(() -> {
      MenuSelectionManager.defaultManager().clearSelectedPath();
      item.doClick();
    });
  }

  /** @return The texts of the labels, text components, buttons and progress bars in the tree. */
  static List<String> texts(Component root) {
    List<String> texts = new ArrayList<>();
    for (Component c : all(root, Component.class)) {
      String text = c instanceof JLabel ? ((JLabel) c).getText()
          : c instanceof JTextComponent ? ((JTextComponent) c).getText()
          : c instanceof AbstractButton ? ((AbstractButton) c).getText()
          : c instanceof JProgressBar ? ((JProgressBar) c).getString() : null;
      if (text != null && !text.isEmpty()) {
        texts.add(text);
      }
    }
    return texts;
  }

  /** @return The components of the type in the tree, showing or not. */
  static <T> List<T> all(Component root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof Container) {
      for (Component child : ((Container) root).getComponents()) {
        found.addAll(all(child, type));
      }
    }
    return found;
  }

  /** @return The text of each target, by unit id; none when the file is missing. */
  static Map<String, String> targets(Path xliff) throws Exception {
    return texts(xliff, "target", false);
  }

  /** @return What the stand-in AI makes of each source: its text upper-cased, by unit id. */
  static Map<String, String> translations(Path xliff) throws Exception {
    return texts(xliff, "source", true);
  }

  private static Map<String, String> texts(Path xliff, String element, boolean upperCase) throws Exception {
    Map<String, String> texts = new HashMap<>();
    if (xliff == null || !Files.exists(xliff)) {
      return texts;
    }
    NodeList units = XMLUtil.parseDocument(Files.newInputStream(xliff)).getElementsByTagNameNS("*", "trans-unit");
    for (int i = 0; i < units.getLength(); i++) {
      Element unit = (Element) units.item(i);
      NodeList found = unit.getElementsByTagNameNS("*", element);
      String text = found.getLength() > 0 ? found.item(0).getTextContent() : "";
      if (!text.isEmpty()) {
        texts.put(unit.getAttribute("id"), upperCase ? text.toUpperCase(Locale.ROOT) : text);
      }
    }
    return texts;
  }
}
