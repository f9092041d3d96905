/*
 * Signals that a translation failed the quality check, keeping the source fragment, the rejected
 * translation, the attempt number and the model name. Unlike the class-sourced events, it takes
 * its event source from the caller.
 */
package com.valtevik.translator.jobs.events;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InvalidTranslationEvent extends TranslationEvent {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  private final String sourceXMLFragment;

  private final String invalidTranslation;

  /**
   * The request attempt nr.
   */
  private final int attemptNumber;

  private String openAIModel;

  /**
   * Create a Invalid-Translation-Event.
   * 
   * @param object
   */
  public InvalidTranslationEvent(Object object, String sourceText, String invalidTranslation,
      int attempt, String openAIModel) {
    super(object, TranslationEventType.TRANSLATION_INVALID);

    this.sourceXMLFragment = sourceText;
    this.invalidTranslation = invalidTranslation;
    this.attemptNumber = attempt;
    this.openAIModel = openAIModel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDetailedDescription() {
    // Only the model and the attempt number are rendered, for example "Translation quality check
    // failed. Model: x - Attempt: 2". This class offers no getter for the source fragment or the
    // invalid translation, and neither is shown here.
    StringBuilder sb = new StringBuilder();
    sb.append("Translation quality check failed. Model: ").append(openAIModel).append(" - ")
    .append("Attempt: ").append(attemptNumber);
    return sb.toString();
  }
}
