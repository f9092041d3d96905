/*
 * Carries the model name and batch size of a batch validation run as a START_VALIDATION_UNITS
 * event, and describes itself with one formatted sentence.
 */
package com.valtevik.translator.jobs.events;

public class StartValidationUnitsEvent extends TranslationEvent {
  private String model;
  private int batchSize;

  public StartValidationUnitsEvent(String model, int batchSize) {
    super(StartValidationUnitsEvent.class, TranslationEventType.START_VALIDATION_UNITS);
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
    return String.format("Starting batch validation with model: %s and batch size: %d", model, batchSize);
  }

  public String getModel() {
    return model;
  }

  public int getBatchSize() {
    return batchSize;
  }
}
