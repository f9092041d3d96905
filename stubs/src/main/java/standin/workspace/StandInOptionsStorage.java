/*
 * Keeps options in a properties file that is rewritten in full on every set; a null value removes
 * the key, and listeners for that key are told only of a real change, outside the lock.
 */
package standin.workspace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Stand-in for the host editor's option storage: the options are kept in a properties file,
 * written again after each change.
 */
public class StandInOptionsStorage implements WSOptionsStorage {
  private final File file;
  private final Properties options = new Properties();
  private final List<WSOptionListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * @param file The properties file; read when it exists.
   */
  public StandInOptionsStorage(File file) {
    this.file = file;
    if (file.isFile()) {
      try (InputStream in = Files.newInputStream(file.toPath())) {
        options.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  @Override
  public String getOption(String key, String defaultValue) {
    return options.getProperty(key, defaultValue);
  }

  @Override
  public void setOption(String key, String value) {
    String oldValue;
    synchronized (this) {
      oldValue = (String) (value == null ? options.remove(key) : options.setProperty(key, value));
      file.getParentFile().mkdirs();
      try (OutputStream out = Files.newOutputStream(file.toPath())) {
        options.store(out, null);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    if (!Objects.equals(oldValue, value)) {
      for (WSOptionListener listener : listeners) {
        if (key.equals(listener.getOptionKey())) {
          listener.optionValueChanged(new WSOptionChangedEvent(key, oldValue, value));
        }
      }
    }
  }

  @Override
  public void addOptionListener(WSOptionListener listener) {
    listeners.add(listener);
  }
}
