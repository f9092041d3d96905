package com.valtevik.translator.plugin.ui.util;

import com.valtevik.translator.filevalidation.XliffValidationErrorCodes;
import com.valtevik.translator.filevalidation.XliffValidationResponse;
import com.valtevik.translator.plugin.internationalization.Translator;

import java.text.MessageFormat;
import java.util.List;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

/**
 * Lombok makes every member static, makes the class final and adds a private constructor.
 */
@UtilityClass
public final class TextUtil {

  /**
   * Fetched once when the class loads, and all tags resolve through this instance.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Returns true if the given text is null or contains only whitespace.
   */
  public static boolean isNullOrBlank(String text) {
    return text == null || text.isBlank();
  }

  /**
   * Translates the given tag and formats the result using MessageFormat.
   */
  public static String formatText(@NonNull String tagText, Object... params) {
    // The translation is used as the MessageFormat pattern, so its {0}, {1} placeholders take
    // params and a literal apostrophe must be doubled.
    return MessageFormat.format(TRANSLATOR.getTranslation(tagText), params);
  }

  /**
   * Gets the error tag for the given XLIFF validation error code.
   *
   * @param response The validation response.
   * @return The error tag, or "XLIFF_Invalid_Format" as default.
   */
  public static String getXliffValidationErrorTag(XliffValidationResponse response) {
    // An absent error code and any code not listed both map to "XLIFF_Invalid_Format".
    return response.getErrorCode()
        .map(errorCode -> switch (errorCode) {
          case INVALID_VERSION -> "XLIFF_Invalid_Version";
          case PARSING_ERROR -> "XLIFF_Parsing_Error";
          case INVALID_ROOT_ELEMENT -> "XLIFF_Invalid_Root_Element";
          case MISSING_XLIFF_NAMESPACE -> "XLIFF_Missing_Namespace";
          case NO_FILE_ELEMENT -> "XLIFF_No_File_Element";
          case INVALID_FILE_LANGUAGES -> "XLIFF_Invalid_File_Languages";
          case TRANS_UNIT_OUTSIDE_FILE -> "XLIFF_Trans_Unit_Outside_File";
          case MISSING_TRANS_UNIT_ID -> "XLIFF_Missing_Trans_Unit_Id";
          case DUPLICATE_TRANS_UNIT_ID -> "XLIFF_Duplicate_Trans_Unit_Id";
          case INVALID_XLIFF_EXTENSION -> "XLIFF_Invalid_Extension";
          default -> "XLIFF_Invalid_Format";
        })
        .orElse("XLIFF_Invalid_Format");
  }

  /**
   * Gets the formatted error message for XLIFF validation error.
   * For INVALID_VERSION errors, it formats the message with the detected version if available.
   *
   * @param response The validation response containing the error.
   * @return The formatted error message.
   */
  public static String getFormattedXliffValidationError(@NonNull XliffValidationResponse response) {
    String toRet = null;

    // INVALID_VERSION bypasses the tag lookup because its message takes the detected version as
    // {0}. A missing or blank version uses a message without parameters.
    if (response.getErrorCode().isPresent() && response.getErrorCode().get() == XliffValidationErrorCodes.INVALID_VERSION) {
      String detectedVersion = response.getXliffVersion().orElse(null);
      if (detectedVersion != null && !detectedVersion.isBlank()) {
        toRet = formatText("XLIFF_Invalid_Version", detectedVersion);
      } else {
        toRet = TRANSLATOR.getTranslation("XLIFF_Invalid_Version_Unknown");
      }
    } else {
      String errorTag = getXliffValidationErrorTag(response);
      toRet = TRANSLATOR.getTranslation(errorTag);
    }
    return toRet;
  }

  /**
   * Generates a unique name for a copy of an item.
   * If the original name already contains the copy suffix at the end, it extracts the base name
   * to avoid creating names like "Name - Copy - Copy (2)".
   *
   * @param originalName  The original name of the item to copy.
   * @param existingNames The list of existing names to check against for uniqueness.
   * @return A unique name for the copy based on the original name.
   */
  public static String generateUniqueCopyName(@NonNull String originalName, @NonNull List<String> existingNames) {
    String copySuffix = TRANSLATOR.getTranslation("Copy_Suffix");
    // The suffix is stripped first, so copying "Report - Copy (1)" starts again from "Report"
    // instead of nesting.
    String baseName = extractBaseNameIfCopy(originalName, copySuffix);

    // With suffix "Copy": "Report" gives "Report - Copy". If that name is taken, the result is
    // "Report - Copy (1)", then "(2)", and so on.
    String copyName = baseName + " - " + copySuffix;

    if (existingNames.contains(copyName)) {
      int counter = 1;
      // The counter starts at 1 and takes the lowest free number, so gaps are reused.
      while (existingNames.contains(baseName + " - " + copySuffix + " (" + counter + ")")) {
        counter++;
      }
      copyName = baseName + " - " + copySuffix + " (" + counter + ")";
    }

    return copyName;
  }

  /**
   * Extracts the base name if the name already ends with the copy suffix pattern, optionally followed by a counter.
   * This prevents creating compound names like "Name - Copy - Copy (2)".
   *
   * @param name       The name to check.
   * @param copySuffix The copy suffix to look for.
   * @return The base name without the copy suffix if found, otherwise the original name.
   */
  private static String extractBaseNameIfCopy(@NonNull String name, @NonNull String copySuffix) {
    String copyPattern = " - " + copySuffix;

    // Check if the name ends with the copy pattern
    if (name.endsWith(copyPattern)) {
      return name.substring(0, name.length() - copyPattern.length());
    }

    // Check if the name ends with "Copy (n)" pattern
    // We need to find the copy pattern followed by a counter in parentheses
    int copyIndex = name.indexOf(copyPattern);
    if (copyIndex > 0) {
      String afterCopy = name.substring(copyIndex + copyPattern.length());
      // If after the copy suffix we only have a counter pattern, extract the base name
      if (afterCopy.matches("^\\s*\\(\\d+\\)$") || afterCopy.matches("^\\s+\\d+$")) {
        return name.substring(0, copyIndex);
      }
    }

    return name;
  }
}
