package com.valtevik.translator.jobs.monitor;

/**
 * Abstract implementation of the {@link TranslationMonitor} interface.
 * Provides a base class for translation monitoring implementations by handling
 * common functionalities such as exception storage and errors management. 
 *    
 * This class is designed to be extended by concrete implementations that may need to handle
 * specific monitoring scenarios or outputs (e.g., logging using a specific framework, 
 * displaying progress in a GUI, exporting to a specific format, etc.).
 */
public abstract class AbstractTranslationMonitor implements TranslationMonitor {
    
    /**
     * Total number of translation units 
     */
    protected int numberOfTranslationUnits;
    /**
     * Stores the last exception that occurred during monitoring
     */
    protected Throwable lastException;


    /**
     * Handles exceptions that occur during event processing.
     * 
     * This implementation stores the exception as the last exception that occurred,
     * making it available for later inspection.
     * 
     * @param e The exception that occurred
     */
    @Override
    public void handleException(Throwable e) {
        // Each call overwrites the field, so only the most recent exception is kept.
        this.lastException = e;
    }

    /**
     * This returns 0 until a subclass calls setNumberOfTranslationUnits, which the logging
     * listener does when XLIFF splitting completes.
     */
    public int getNumberOfTranslationUnits() {
      return numberOfTranslationUnits;
    }

    /**
     * Sets the total number of TUs
     * @param numberOfTranslationUnits The total number of translation units
     */
    protected void setNumberOfTranslationUnits(int numberOfTranslationUnits) {
      // No validation is done, so any int, including a negative one, is stored as given.
      this.numberOfTranslationUnits = numberOfTranslationUnits;
    }
}
