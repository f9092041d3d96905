package com.valtevik.translator.plugin.preferences;

/**
 * Options tags.
 */
public final class OptionsTags {

  /**
   * Prefix.
   */
  public static final String PREFIX = "oxygen.ai.translator.";
  
  /**
   * Parallel jobs option key.
   */
  public static final String PARALLEL_JOBS_KEY = PREFIX + "parallel.jobs";
  
  /**
   * Cache configuration option key.
   */
  public static final String CACHE_CONFIGURATION_KEY = PREFIX + "cache.configuration";
  
  /**
   * Translation configurations option key.
   */
  public static final String CONFIGURATIONS_KEY = PREFIX + "ai.configurations";
    
  /**
   * Flag indicating if configurations have been initialized.
   */
  public static final String CONFIGURATIONS_INITIALIZED_FLAG = PREFIX + "configurations.initialized";
  
  /**
   * Flag to indicate if the confirmation dialog for retry translation should not be shown again.
   */
  public static final String RETRY_TRANSLATION_DONT_SHOW_CONFIRMATION = PREFIX + "retry.translation.do.not.show.confirmation";
  
  /**
   * Option key that stores the confirmed jobs for translation.
   */
  public static final String CONFIRMED_JOBS = PREFIX + "confirmed.jobs";
  
  /**
   * Flag to indicate whether the view has been shown on first install.
   */
  public static final String VIEW_SHOWN_ON_FIRST_INSTALL = PREFIX + "view.shown.on.first.install";
  
  /**
   * Constructor.
   */
  private OptionsTags() {
    // Throws even when the constructor is invoked reflectively, so this class only ever serves as
    // a holder for its constants.
    throw new UnsupportedOperationException("Instantiation not allowed");
  }
}
