package com.valtevik.translator.plugin.internationalization;

import java.util.Objects;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Translates the user facing messages used in this plugin. 
 */
public class Translator {

  /**
   * Private constructor to prevent instantiation.
   */
  private Translator() {
    // Nothing  
  }
  
  /**
   * Singleton helper to hold the singleton instance
   */
  private static class SingletonHelper {
	  /**
	   * The JVM builds this holder only on the first getInstance call, and class initialization
	   * makes that thread-safe without locking.
	   */
	  private static final Translator INSTANCE = new Translator();
  }
  
  /**
   * Singleton for access to internationalization functionalities.
   * 
   * @return The singleton instance for internationalization services.
   */
  public static Translator getInstance() {
    // The first call triggers loading of SingletonHelper.
    return SingletonHelper.INSTANCE;
  }

  /**
   * Get the translation for a key. If unavailable, return the key itself.
   * 
   * @param key The key to get the translation for.
   * @return The translation for the given key or the key itself if no translation is available.
   */
  public String getTranslation(String key) {
	    // Starting from the key means a missing workspace or bundle shows the key, never null.
	    String translation = key;
	    // A null workspace passes the cast unchanged, which is why the null check follows it.
	    StandalonePluginWorkspace standalonePluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
	    // Both checks are needed because either the workspace or its bundle may be absent, for
	    // example before the plugin is fully started.
	    if(Objects.nonNull(standalonePluginWorkspace) && Objects.nonNull(standalonePluginWorkspace.getResourceBundle())) {
	    	translation =  standalonePluginWorkspace.getResourceBundle().getMessage(key);
	    }
	    return translation;
  }
}
