/*
 * Checks TMXValidator.validate on the example memory and on small TMX 1.4 files written to a
 * temporary folder. Well-formed files must pass with or without a DOCTYPE, a byte order mark or a
 * two-byte encoding. A missing file, a name not ending in .tmx, broken XML and grammar errors must
 * fail.
 */
package com.valtevik.translator.filevalidation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TMXValidatorTest {

  private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  private static final String DOCTYPE = "<!DOCTYPE tmx SYSTEM \"tmx14.dtd\">";
  private static final String HEADER = "<header creationtool='t' creationtoolversion='1' segtype='sentence' o-tmf='x'"
      + " adminlang='en' srclang='en' datatype='plaintext'/>";
  private static final String TU = "<tu><tuv xml:lang='en'><seg>Open</seg></tuv><tuv xml:lang='de'><seg>Öffnen</seg></tuv></tu>";

  @TempDir
  Path dir;

  @Test
  void acceptsGoodFilesWithOrWithoutDoctype() throws Exception {
    assertTrue(TMXValidator.validate(Path.of("example/memory.tmx")).isValid());
    // without a DOCTYPE the DTD is added after the declaration, behind a BOM when there is one
    assertTrue(validate("a.TMX", DECLARATION + tmx(HEADER, TU)));
    assertTrue(validate("b.tmx", "\uFEFF" + DECLARATION + "\n" + tmx(HEADER, TU)));
    assertTrue(validate("c.tmx", "\uFEFF" + tmx(HEADER, TU)));
    // a two-byte encoding: the DTD still goes after the whole declaration
    assertTrue(TMXValidator.validate(Files.writeString(dir.resolve("d.tmx"),
        "\uFEFF" + DECLARATION.replace("UTF-8", "UTF-16") + tmx(HEADER, TU), StandardCharsets.UTF_16LE)).isValid());
  }

  @Test
  void rejectsMissingFilesOtherExtensionsBrokenXmlAndGrammarErrors() throws Exception {
    assertFalse(TMXValidator.validate(dir.resolve("missing.tmx")).isValid());
    // Valid content under a .xml name is still refused.
    assertFalse(validate("memory.xml", DECLARATION + tmx(HEADER, TU)));
    assertFalse(validate("broken.tmx", DECLARATION + tmx(HEADER, "<tu>")));
    // The DOCTYPE is present, so the missing header is caught as a grammar error of otherwise
    // well-formed XML.
    assertFalse(validate("noheader.tmx", DECLARATION + DOCTYPE + tmx("", TU)));
    // Only the segtype value differs from the accepted header.
    assertFalse(validate("badsegtype.tmx", DECLARATION + tmx(HEADER.replace("sentence", "word"), TU)));
    assertFalse(validate("noseg.tmx", DECLARATION + tmx(HEADER, "<tu><tuv xml:lang='en'/></tu>")));
  }

  /**
   * An empty header argument leaves the header out.
   */
  private static String tmx(String header, String tu) {
    return "<tmx version='1.4'>" + header + "<body>" + tu + "</body></tmx>";
  }

  private boolean validate(String name, String content) throws Exception {
    return TMXValidator.validate(Files.writeString(dir.resolve(name), content, StandardCharsets.UTF_8)).isValid();
  }
}
