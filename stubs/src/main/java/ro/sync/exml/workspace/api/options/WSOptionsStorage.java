package ro.sync.exml.workspace.api.options;

/**
 * Stand-in for the host editor's option storage.
 */
public interface WSOptionsStorage {

  /**
   * @param key          The option key.
   * @param defaultValue The value returned when the option is not set.
   * @return The option value, or the default.
   */
  String getOption(String key, String defaultValue);

  /**
   * @param key   The option key.
   * @param value The value; null removes the option.
   */
  void setOption(String key, String value);

  /**
   * @param listener Told when the value of its key changes.
   */
  void addOptionListener(WSOptionListener listener);
}
