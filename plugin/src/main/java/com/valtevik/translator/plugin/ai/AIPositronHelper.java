package com.valtevik.translator.plugin.ai;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.ai.AIAccess;
import ro.sync.exml.workspace.api.standalone.InternalStandalonePluginWorkspace;

/**
 * Utility class for Oxygen AI Positron integration.
 */
public final class AIPositronHelper {
  private AIPositronHelper() {
    throw new UnsupportedOperationException("Instantiation not allowed");
  }
  
  /**
   * Get the AIAccess instance from the plugin workspace.
   * 
   * @return the AIAccess instance, or null if not available
   */
  public static AIAccess getAIAccessSupport() {
    // The cast throws ClassCastException outside a standalone workspace; this method lets it
    // propagate, unlike isPositronAvailable.
    InternalStandalonePluginWorkspace pluginWorkspace = (InternalStandalonePluginWorkspace)  PluginWorkspaceProvider.getPluginWorkspace();
    AIAccess aiAccess = null;
    
    // Without availability the result stays null, so callers must handle null.
    if(pluginWorkspace.getAIAccessProvider().isAIAccessAvailable()) {
      aiAccess = pluginWorkspace.getAIAccessProvider().getAIAccess();
    }
    
    return aiAccess;
  }
  
  /**
   * Check if Oxygen AI Positron is available in the plugin workspace.
   * 
   * @return true if AIAccess is available, false otherwise
   */
  public static boolean isPositronAvailable() {
    try {
      InternalStandalonePluginWorkspace pluginWorkspace = (InternalStandalonePluginWorkspace)  PluginWorkspaceProvider.getPluginWorkspace();
      
      // Availability alone is not enough; the access object must also be non-null.
      return pluginWorkspace.getAIAccessProvider().isAIAccessAvailable() && pluginWorkspace.getAIAccessProvider().getAIAccess() != null;
    } catch (Exception e) {
      return false;
    }
  }
}
