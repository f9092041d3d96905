package com.valtevik.translator.plugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Drives the Swing windows of a test as a user would: waits for showing components, clicks
 * buttons on the event thread (without waiting, as a click may open a modal dialog).
 */
public final class SwingDriver {
  private static final long TIMEOUT_MS = 20_000;

  private SwingDriver() {
  }

  /**
   * Waits for a showing component of the given type that passes the test, in any window.
   */
  public static <T extends Component> T find(Class<T> type, Predicate<T> test) {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (System.currentTimeMillis() < end) {
      T found = onEdt(() -> {
        for (Window window : Window.getWindows()) {
          T inWindow = window.isShowing() ? find(window, type, test) : null;
          if (inWindow != null) {
            return inWindow;
          }
        }
        return null;
      });
      if (found != null) {
        return found;
      }
      pause(50);
    }
    throw new AssertionError("No showing " + type.getSimpleName() + " found");
  }

  /**
   * @return The showing component of the given type in the container's tree that passes the test,
   *         or null.
   */
  public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
    for (Component child : container.getComponents()) {
      if (child.isShowing() && type.isInstance(child) && test.test(type.cast(child))) {
        return type.cast(child);
      }
      T inChild = child instanceof Container ? find((Container) child, type, test) : null;
      if (inChild != null) {
        return inChild;
      }
    }
    return null;
  }

  /**
   * Waits for a showing button with the given text, in any window.
   */
  public static AbstractButton button(String text) {
    return find(AbstractButton.class, b -> text.equals(b.getText()));
  }

  /**
   * Clicks the button on the event thread without waiting for what it opens.
   */
  public static void click(AbstractButton button) {
    SwingUtilities.invokeLater(button::doClick);
  }

  /**
   * Waits until the window is no longer showing.
   */
  public static void waitClosed(Window window) {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (onEdt(window::isShowing)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Window still showing");
      }
      pause(50);
    }
  }

  /**
   * Closes the window as its close button does, on the event thread.
   */
  public static void close(Window window) {
    onEdt(() -> {
      window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
      return null;
    });
  }

  /**
   * Runs the code on the event thread (at once when already on it) and returns its result.
   */
  public static <T> T onEdt(Callable<T> code) {
    AtomicReference<T> result = new AtomicReference<>();
    try {
      Runnable run = () -> {
        try {
          result.set(code.call());
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      };
      if (SwingUtilities.isEventDispatchThread()) {
        run.run();
      } else {
        SwingUtilities.invokeAndWait(run);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return result.get();
  }

  /**
   * Waits until the probe, run on the event thread, returns neither null nor false.
   */
  public static <T> T waitFor(String what, Callable<T> probe) {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    T result = onEdt(probe);
    while (result == null || Boolean.FALSE.equals(result)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting for " + what);
      }
      pause(50);
      result = onEdt(probe);
    }
    return result;
  }

  /**
   * @return The showing dialog or frame with the given title, or null.
   */
  public static Window showing(String title) {
    return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && title.equals(
        w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null))
        .findFirst().orElse(null);
  }

  /**
   * Waits for the dialog with the given title, clicks its button with the given text and waits
   * until it closes.
   */
  public static void answer(String title, String buttonText) {
    Window dialog = waitFor(title, () -> showing(title));
    click(waitFor(buttonText, () -> find(dialog, AbstractButton.class, b -> buttonText.equals(b.getText()))));
    waitClosed(dialog);
  }

  /**
   * Waits for a showing file chooser, selects the file in it and approves.
   */
  public static void chooseFile(File file) {
    JFileChooser chooser = find(JFileChooser.class, c -> true);
    SwingUtilities.invokeLater(() -> {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
  }

  private static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
