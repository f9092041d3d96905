/*
 * Checks texts that TextUtil builds from the plug-in's messages, looked up through `Translator`.
 * Formatted messages must carry their arguments and their single quotes. Each XLIFF validation
 * error code must map to its own tag, and that tag must have its own entry. Copy names are built
 * from the original name with the first free number. Windows detection must hold under a Turkish
 * default locale.
 */
package com.valtevik.translator.plugin.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.translator.filevalidation.XliffValidationErrorCodes;
import com.valtevik.translator.filevalidation.XliffValidationResponse;
import com.valtevik.translator.plugin.TempPreferences;
import com.valtevik.translator.plugin.internationalization.Translator;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Texts built from the plug-in's messages: formatted messages, XLIFF validation errors, copy names;
 * and the platform told by the OS name.
 */
class TextUtilTest extends TempPreferences {

  @Test
  void formatsMessagesWithTheirArgumentsAndQuotes() {
    assertEquals("Translate with GPT 5.1", TextUtil.formatText("Translate_With_Model", "GPT 5.1"));
    // The single quotes around the argument must still appear in the formatted text.
    assertEquals("Are you sure you want to delete the configuration 'Docs'?",
        TextUtil.formatText("Delete_Configuration_Warning", "Docs"));
  }

  @Test
  void explainsXliffValidationErrors() {
    // The detected version is added after "Found:".
    assertEquals("The XLIFF file has an invalid version. Valid versions are 1.2 and 2.0. Found: 3.0",
        TextUtil.getFormattedXliffValidationError(
            XliffValidationResponse.failureWithDetectedVersion(XliffValidationErrorCodes.INVALID_VERSION, "3.0")));
    // A blank detected version selects the invalid-or-missing message, which has no "Found:" part.
    assertEquals("The XLIFF file has an invalid or missing version attribute. Valid versions are 1.2 and 2.0.",
        TextUtil.getFormattedXliffValidationError(
            XliffValidationResponse.failureWithDetectedVersion(XliffValidationErrorCodes.INVALID_VERSION, " ")));
    assertEquals("Invalid XLIFF file: duplicate translation unit IDs found.", TextUtil.getFormattedXliffValidationError(
        XliffValidationResponse.failure(XliffValidationErrorCodes.DUPLICATE_TRANS_UNIT_ID)));
    // every code has its own message in the plug-in's translation file
    Set<String> tags = new HashSet<>();
    for (XliffValidationErrorCodes code : XliffValidationErrorCodes.values()) {
      String tag = TextUtil.getXliffValidationErrorTag(XliffValidationResponse.failure(code));
      // A lookup that gives back the tag itself is treated as a missing entry.
      assertNotEquals(tag, Translator.getInstance().getTranslation(tag));
      tags.add(tag);
    }
    // One distinct tag per code, so no two codes share a message.
    assertEquals(XliffValidationErrorCodes.values().length, tags.size());
    // A response without an error falls back to the generic format tag.
    assertEquals("XLIFF_Invalid_Format", TextUtil.getXliffValidationErrorTag(XliffValidationResponse.success("1.2")));
  }

  @Test
  void namesCopiesAfterTheOriginalWithTheFirstFreeNumber() {
    assertEquals("Docs - Copy", TextUtil.generateUniqueCopyName("Docs", List.of("Docs")));
    // "Copy" and "Copy (1)" are taken, so (2), the first free number, is chosen; "Copy (3)" being
    // taken does not push the number to 4.
    assertEquals("Docs - Copy (2)", TextUtil.generateUniqueCopyName("Docs",
        List.of("Docs", "Docs - Copy", "Docs - Copy (1)", "Docs - Copy (3)")));
    // copying a copy starts again from the original name
    assertEquals("Docs - Copy (1)", TextUtil.generateUniqueCopyName("Docs - Copy (4)", List.of("Docs - Copy")));
    // The name reduces to "Docs"; "Docs - Copy" is taken, so the result is (1).
    assertEquals("Docs - Copy (1)", TextUtil.generateUniqueCopyName("Docs - Copy", List.of("Docs - Copy")));
    // Only a trailing copy suffix is removed, so " - Copy of B" stays part of the original name.
    assertEquals("A - Copy of B - Copy", TextUtil.generateUniqueCopyName("A - Copy of B", List.of()));
  }

  @Test
  void tellsWindowsByItsNameInATurkishLocale() {
    Locale locale = Locale.getDefault();
    String osName = System.getProperty("os.name");
    try {
      // In Turkish, "i" upper-cases to a dotted "İ" and "I" lower-cases to a dotless "ı". A
      // locale-sensitive case change could then fail to match "win".
      Locale.setDefault(new Locale("tr", "TR"));
      System.setProperty("os.name", "Windows 11");
      assertTrue(PlatformDetectionUtil.isWin());
    } finally {
      Locale.setDefault(locale);
      System.setProperty("os.name", osName);
    }
  }
}
