package com.valtevik.translator.aitranslator;

/**
 * Error codes for AI Translation operations.
 */
public enum AITranslationErrorCode {
  
  // XML Processing Errors
  CANNOT_PARSE_AI_RESPONSE_ERROR,
  /**
   * Each constant travels in AITranslationException.getErrorCode, so callers can branch on the
   * failure without parsing messages.
   */
  CANNOT_CREATE_XML_FRAGMENT_TO_TRANSLATE_ERROR,
  
  // Translation Validation Errors
  CANNOT_VALIDATE_AI_RESPONSE_ERROR,
  CANNOT_TRANSLATE_AFTER_MAX_RETRIES,
  
  // File Processing Errors
  CANNOT_TRANSLATE_XLIFF_DOCUMENT_ERROR,
  
  // Error Related to AI Rejecting Content
  INAPPROPRIATE_CONTENT_ERROR

  

}
