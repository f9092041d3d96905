package ro.sync.exml.workspace.api.ai;

/**
 * Stand-in for the host editor's access point to its AI service.
 */
public interface AIAccessProvider {

  /**
   * @return true when the AI service can be used.
   */
  boolean isAIAccessAvailable();

  /**
   * @return The AI service.
   */
  AIAccess getAIAccess();
}
