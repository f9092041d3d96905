package ro.sync.exml.workspace.api.options;

/**
 * Stand-in for the host editor's event of an option change.
 */
public class WSOptionChangedEvent {
  private final String optionKey;
  private final String oldValue;
  private final String newValue;

  public WSOptionChangedEvent(String optionKey, String oldValue, String newValue) {
    this.optionKey = optionKey;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public String getOptionKey() {
    return optionKey;
  }

  public String getOldValue() {
    return oldValue;
  }

  public String getNewValue() {
    return newValue;
  }
}
