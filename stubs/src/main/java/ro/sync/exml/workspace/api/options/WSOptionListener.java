package ro.sync.exml.workspace.api.options;

/**
 * Stand-in for the host editor's listener of one option.
 */
public abstract class WSOptionListener {
  private final String optionKey;

  /**
   * @param optionKey The key of the option to listen to.
   */
  protected WSOptionListener(String optionKey) {
    this.optionKey = optionKey;
  }

  public String getOptionKey() {
    return optionKey;
  }

  /**
   * Called after the option value changed.
   *
   * @param event The change.
   */
  public abstract void optionValueChanged(WSOptionChangedEvent event);
}
