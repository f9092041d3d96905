package com.valtevik.translator.jobs.events;

import java.nio.file.Path;

/**
 * Signals that translation of one file has started. The event source is the class itself, not an
 * instance.
 */
public class BeginTranslationEvent extends TranslationEvent{

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;
  private final Path translatedFile;

  /**
   * Create a Begin-Translation-Event.
   * 
   * @param file The file that is translated.
   */
  public BeginTranslationEvent(Path file) {
    super(BeginTranslationEvent.class, TranslationEventType.TRANSLATION_STARTED);
    this.translatedFile = file;
  }
  
  /**
   * @return The file that is translated.
   */
  public Path getTranslatedFile() {
    return translatedFile;
  }

  @Override
  public String getDetailedDescription() {
    // Shows only the file name, not the full path. A null file is shown as "unknown" instead of
    // failing.
    return String.format("Start translation of '%s'.", (translatedFile !=null? translatedFile.getFileName() : "unknown"));
  }
}
