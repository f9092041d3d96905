/*
 * Checks FluentaPhConverter both through a full AITranslatorBatch run on an OpenXLIFF file and
 * directly. Before translation, ph placeholders whose escaped tags open and close a pair become
 * nested g elements carrying the opening id. After translation, convertBack restores every
 * placeholder, the closing ones included.
 */
package com.valtevik.translator.fluenta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valtevik.translator.StandInExecutor;
import com.valtevik.translator.aitranslator.batch.AITranslatorBatch;
import com.valtevik.translator.jobs.execution.TranslationSession;
import com.valtevik.translator.openaiconnector.AITranslatorPropConfiguration;
import com.valtevik.translator.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * OpenXLIFF files carry inline markup as ph placeholders holding escaped tags; the AI gets paired
 * ones as g elements, and the target gets the placeholders back.
 */
class FluentaPhConverterTest {

  @TempDir
  Path dir;

  @Test
  void anOpenXliffFileIsTranslatedWithGroupsAndGetsItsPlaceholdersBack() throws Exception {
    // The file is tagged with tool-id OpenXLIFF, and the two ph elements hold an escaped opening
    // and closing b tag around Save.
    String xliff = "<xliff version='1.2' xmlns='urn:oasis:names:tc:xliff:document:1.2'><file original='a.dita'"
        + " source-language='en' target-language='de' datatype='xml' tool-id='OpenXLIFF'><body><trans-unit id='1'>"
        + "<source>Press <ph id='1'>&lt;b&gt;</ph>Save<ph id='2'>&lt;/b&gt;</ph> now.</source></trans-unit></body></file></xliff>";
    StandInExecutor ai = new StandInExecutor();
    Path out = dir.resolve("out.xlf");
    new AITranslatorBatch(null, TranslationSession.builder().build(), ai,
        new AITranslatorPropConfiguration(new File("example/translator.properties")), null)
        .translateXliff(new ByteArrayInputStream(xliff.getBytes(StandardCharsets.UTF_8)), out.toFile());

    // No request carries the escaped tag text, so the AI saw g elements instead.
    assertFalse(ai.called("&lt;b&gt;"));
    Element target = (Element) XMLUtil.parseDocument(Files.newInputStream(out)).getElementsByTagNameNS("*", "target").item(0);
    // The target has its text upper-cased, a translated state, and both ph elements restored with
    // their ids and escaped text.
    assertEquals("<target state=\"translated\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">PRESS "
        + "<ph id=\"1\">&lt;b&gt;</ph>SAVE<ph id=\"2\">&lt;/b&gt;</ph> NOW.</target>", XMLUtil.serializeElement(target));
  }

  @Test
  void pairsNestedPlaceholdersAndLeavesUnpairedOnes() throws Exception {
    FluentaPhConverter converter = new FluentaPhConverter();
    // Trace: ph 1 opens b and ph 2 opens i. Ph 3 closes i, so ph 2 becomes g 2 around C; ph 4
    // closes b, so ph 1 becomes g 1 around B and g 2. Ph 5 opens u with no closer and ph 6 closes
    // s with no opener, so both stay as ph, while ids 3 and 4 leave the source.
    Element source = XMLUtil.parseDocument("<source>A<ph id='1'>&lt;b&gt;</ph>B<ph id='2'>&lt;i class='x'&gt;</ph>C"
        + "<ph id='3'>&lt;/i&gt;</ph><ph id='4'>&lt;/b&gt;</ph><ph id='5'>&lt;u&gt;</ph>D<ph id='6'>&lt;/s&gt;</ph></source>")
        .getDocumentElement();
    assertEquals("<source>A<g id=\"1\" x-ph-id=\"1\">B<g id=\"2\" x-ph-id=\"2\">C</g></g><ph id=\"5\">&lt;u&gt;</ph>D"
        + "<ph id=\"6\">&lt;/s&gt;</ph></source>", XMLUtil.serializeElement(converter.convert(source)));

    // the translation comes back in another document
    Element target = XMLUtil.parseDocument("<target>a<g id='1' x-ph-id='1'>b<g id='2' x-ph-id='2'>c</g></g>"
        + "<ph id='5'>&lt;u&gt;</ph>d</target>").getDocumentElement();
    // Placeholders 3 and 4 are absent from the target, so convertBack takes them from what this
    // converter kept during convert, placing each after the content of its g.
    assertEquals("<target>a<ph id=\"1\">&lt;b&gt;</ph>b<ph id=\"2\">&lt;i class='x'&gt;</ph>c<ph id=\"3\">&lt;/i&gt;</ph>"
        + "<ph id=\"4\">&lt;/b&gt;</ph><ph id=\"5\">&lt;u&gt;</ph>d</target>", XMLUtil.serializeElement(converter.convertBack(target)));
  }
}
