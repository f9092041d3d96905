/*
 * Carries the model name and batch size of a batch translation run as a START_TRANSLATION_UNITS
 * event, and describes itself with one formatted sentence.
 */
package com.valtevik.translator.jobs.events;

public class StartTranslationUnitsEvent extends TranslationEvent {
  private String model;
  private int batchSize;

  public StartTranslationUnitsEvent(String model, int batchSize) {
    super(StartTranslationUnitsEvent.class, TranslationEventType.START_TRANSLATION_UNITS);
    this.model = model;
    this.batchSize = batchSize;
  }

  @Override
  public String getDetailedDescription() {
    // This calls the override below, not the base version; without that override the two
    // description methods would call each other until the stack overflows.
    return getDefaultDescription();
  }

  @Override
  public String getDefaultDescription() {
    return String.format("Starting batch translation with model: %s and batch size: %d", model, batchSize);
  }

  public String getModel() {
    return model;
  }

  public int getBatchSize() {
    return batchSize;
  }
}
