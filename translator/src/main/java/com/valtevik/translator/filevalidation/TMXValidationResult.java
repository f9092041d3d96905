/*
 * Holds the messages from one TMX validation run as an unmodifiable copy taken when the result is
 * built.
 */
package com.valtevik.translator.filevalidation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Aggregate result for a full TMX validation run.
 */
public final class TMXValidationResult {

  private final List<TMXValidationMessage> fatalErrors;

  private TMXValidationResult(List<TMXValidationMessage> fatalErrors) {
    this.fatalErrors = Collections.unmodifiableList(new ArrayList<>(fatalErrors));
  }

  public static TMXValidationResult of(List<TMXValidationMessage> fatalErrors) {
    return new TMXValidationResult(fatalErrors);
  }

  public boolean isValid() {
    // Both issue types are declared with fatal set to true, so any message makes the result
    // invalid; only an empty list is valid.
    return fatalErrors.stream().noneMatch(message -> message.getType().isFatal());
  }

  public List<TMXValidationMessage> getFatalErrors() {
    return fatalErrors;
  }

}
