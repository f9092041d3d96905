package com.valtevik.translator.filevalidation;

/**
 * Types of TMX validation outcomes.
 */
public enum TMXValidationIssueType {
  /**
   * XML or grammar errors that make the TMX invalid.
   */
  ERROR(true),
  /** Structural or unrecoverable errors (e.g. wrong root, severe parse failure). */
  FATAL(true);

  private final boolean fatal;

  TMXValidationIssueType(boolean fatal) {
    this.fatal = fatal;
  }

  /**
   * Both constants pass true, so an issue of either type makes TMXValidationResult.isValid return
   * false.
   */
  public boolean isFatal() {
    return fatal;
  }
}
