package com.valtevik.translator.filevalidation;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One TMX validation issue with its position in the file.
 */
@Getter
@AllArgsConstructor
public final class TMXValidationMessage {

  private final TMXValidationIssueType type;

  private final String message;

  private final int line;

  private final int column;
}
