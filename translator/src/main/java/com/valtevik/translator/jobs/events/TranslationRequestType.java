package com.valtevik.translator.jobs.events;

/**
 * Why an AI request is sent.
 */
public enum TranslationRequestType {
  TRANSLATE,
  RETRY_TRANSLATE,
  INTROSPECTION
}
