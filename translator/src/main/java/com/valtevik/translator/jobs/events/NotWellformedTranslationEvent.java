package com.valtevik.translator.jobs.events;

import lombok.extern.slf4j.Slf4j;

/**
 * The caller chooses the event source. Raised when the AI output cannot be parsed.
 */
@Slf4j
public class NotWellformedTranslationEvent extends TranslationEvent {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;
  private String aiModel;
  private String errorMessage;

  /**
   * Create a Not-Wellformed-Translation-Event.
   * 
   * @param object       The event source.
   * @param openAIModel  The AI model.
   * @param errorMessage The error message.
   */
  public NotWellformedTranslationEvent(Object object, String openAIModel, String errorMessage) {
    super(object, TranslationEventType.NOT_WELLFORMED_TRANSLATION);

    this.aiModel = openAIModel;
    this.errorMessage = errorMessage;
  }

  @Override
  public String getDetailedDescription() {
    // A null model or error message is appended as the text "null".
    StringBuilder sb = new StringBuilder();
    sb.append("Cannot parse translation returned by AI. Model: ").append(aiModel);
    sb.append(". Error message: ").append(this.errorMessage);
    return sb.toString();
  }
}
