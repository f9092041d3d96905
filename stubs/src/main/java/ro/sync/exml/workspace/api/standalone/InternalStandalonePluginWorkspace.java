package ro.sync.exml.workspace.api.standalone;

import ro.sync.exml.workspace.api.ai.AIAccessProvider;

/**
 * Stand-in for the host editor's workspace API that also gives access to its AI service.
 */
public interface InternalStandalonePluginWorkspace extends StandalonePluginWorkspace {

  /**
   * @return The access point to the AI service.
   */
  AIAccessProvider getAIAccessProvider();
}
