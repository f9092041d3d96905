/*
 * Checks XliffFileValidator.validateXliff on the sample and on small XLIFF 1.2 files written to a
 * temporary folder. Each file must give either a valid result with its version or one specific
 * error code for its mistake.
 */
package com.valtevik.translator.filevalidation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class XliffFileValidatorTest {

  private static final String NS = "xmlns='urn:oasis:names:tc:xliff:document:1.2'";
  private static final String FILE = "<file original='a' source-language='en-US' target-language='de'><body>";

  @TempDir
  Path dir;

  @Test
  void acceptsTheSampleAndUnitIdsRepeatedInAnotherFile() throws Exception {
    assertEquals(Optional.of("1.2"), XliffFileValidator.validateXliff(Path.of("example/sample.xlf")).getXliffVersion());
    // The upper-case .XLIFF extension passes, and id 1 may appear in two file elements, once
    // inside a group.
    assertTrue(validate("ok.XLIFF", "<xliff version='1.2' " + NS + ">" + FILE + "<trans-unit id='1'/></body></file>"
        + FILE + "<group><trans-unit id='1'/></group></body></file></xliff>").isValid());
  }

  /**
   * Rows give the expected code, the file name and the content, whose NS and FILE tokens become
   * the constants above. A blank id counts as missing, and ' 1' clashes with '1', so ids are
   * compared after trimming. A blank target-language is rejected, as is a trans-unit directly
   * under file without a body.
   */
  @ParameterizedTest(name = "{0}")
  @CsvSource(delimiter = '|', value = {
      "INVALID_XLIFF_EXTENSION | a.xml | <xliff version='1.2' NS>FILE</body></file></xliff>",
      "PARSING_ERROR           | a.xlf | <xliff version='1.2' NS>FILE</body></xliff>",
      "INVALID_ROOT_ELEMENT    | a.xlf | <file NS/>",
      "INVALID_VERSION         | a.xlf | <xliff version='2.0' NS>FILE</body></file></xliff>",
      "MISSING_XLIFF_NAMESPACE | a.xlf | <xliff version='1.2'>FILE</body></file></xliff>",
      "NO_FILE_ELEMENT         | a.xlf | <xliff version='1.2' NS/>",
      "INVALID_FILE_LANGUAGES  | a.xlf | <xliff version='1.2' NS><file source-language='en' target-language=' '/></xliff>",
      "TRANS_UNIT_OUTSIDE_FILE | a.xlf | <xliff version='1.2' NS><file source-language='en' target-language='de'><trans-unit id='1'/></file></xliff>",
      "MISSING_TRANS_UNIT_ID   | a.xlf | <xliff version='1.2' NS>FILE<trans-unit id=' '/></body></file></xliff>",
      "DUPLICATE_TRANS_UNIT_ID | a.xlf | <xliff version='1.2' NS>FILE<trans-unit id='1'/><group><trans-unit id=' 1'/></group></body></file></xliff>"})
  void reportsEachMistake(XliffValidationErrorCodes expected, String name, String xliff) throws Exception {
    // NS is replaced before FILE; neither constant contains the other token.
    XliffValidationResponse response = validate(name, xliff.replace("NS", NS).replace("FILE", FILE));
    assertEquals(Optional.of(expected), response.getErrorCode());
  }

  private XliffValidationResponse validate(String name, String content) throws Exception {
    // Files.writeString writes the content as UTF-8.
    return XliffFileValidator.validateXliff(Files.writeString(dir.resolve(name), content));
  }
}
