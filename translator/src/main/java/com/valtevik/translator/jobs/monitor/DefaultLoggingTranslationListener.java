package com.valtevik.translator.jobs.monitor;

import java.io.Writer;

/**
 * Default implementation of the {@link AbstractLoggingTranslationListener}.
 * This class uses the default behavior of the abstract listener to log translation events.
 * It can be used directly when standard logging functionality is needed.
 */
public class DefaultLoggingTranslationListener extends AbstractLoggingTranslationListener {

    /**
     * Constructs a DefaultLoggingTranslationListener that writes to the specified writer.
     *
     * @param translationsLogWriter The writer to use for logging translation events.
     */
    public DefaultLoggingTranslationListener(Writer translationsLogWriter) {
        // This adds no behavior of its own. The writer is closed when translation completes or
        // close() is called.
        super(translationsLogWriter);
    }
}
