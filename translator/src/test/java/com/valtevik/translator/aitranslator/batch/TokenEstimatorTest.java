/*
 * Checks TokenEstimator.estimateWorstCaseTokens against files built from the sample XLIFF. The
 * estimate must grow with the file's length and with an instructions file. It must be the same for
 * UTF-8 and UTF-16 copies of one text, and exactly twice as large when the example properties are
 * passed.
 */
package com.valtevik.translator.aitranslator.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.translator.openaiconnector.AITranslatorPropConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TokenEstimatorTest {

  @TempDir
  Path dir;

  /** The estimate a new task asks the user to confirm and sets its token limit from. */
  @Test
  void estimateGrowsWithTheFileAndInstructionsAndDoublesWithQualityChecks() throws Exception {
    Path sample = Path.of("example/sample.xlf");
    // Baseline with neither instructions nor settings; every other estimate is compared with it.
    long plain = TokenEstimator.estimateWorstCaseTokens(sample, null, null);
    String text = Files.readString(sample);
    Path twice = Files.writeString(dir.resolve("twice.xlf"), text + text);
    Path instructions = Files.writeString(dir.resolve("instructions.md"), "Keep product names in English.");
    // a UTF-16 file counts its characters, not its bytes
    String undeclared = text.substring(text.indexOf("<xliff"));
    Path utf8 = Files.writeString(dir.resolve("utf8.xlf"), undeclared, StandardCharsets.UTF_8);
    Path utf16 = Files.writeString(dir.resolve("utf16.xlf"), undeclared, StandardCharsets.UTF_16);

    assertTrue(plain > 0);
    assertTrue(TokenEstimator.estimateWorstCaseTokens(twice, null, null) > plain);
    assertTrue(TokenEstimator.estimateWorstCaseTokens(sample, instructions, null) > plain);
    assertEquals(TokenEstimator.estimateWorstCaseTokens(utf8, null, null),
        TokenEstimator.estimateWorstCaseTokens(utf16, null, null));
    assertEquals(2 * plain, TokenEstimator.estimateWorstCaseTokens(sample, null,
        new AITranslatorPropConfiguration(new File("example/translator.properties"))));
  }
}
