package com.valtevik.translator.jobs.events;

import lombok.extern.slf4j.Slf4j;

/**
 * Unlike most events here, the caller chooses the event source.
 */
@Slf4j
public class CannotTranslateTUEvent extends TranslationEvent {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;
  private final String failMessage;

  /**
   * Create a Cannot-Translate-TU-Event.
   * 
   * @param source      The event source.
   * @param failMessage The failure message.
   */
  public CannotTranslateTUEvent(Object source, String failMessage) {
    super(source, TranslationEventType.CANNOT_TRANSLATE_TU);
    this.failMessage = failMessage;
  }


  @Override
  public String getDetailedDescription() {
    // The message is returned as given, so a null message gives a null description.
    return failMessage;
  }

}
