/*
 * Runs AITranslatorSingleTU over the sample XLIFF with a StandInExecutor whose reply depends on
 * the model asked, then collects each trans-unit's serialized target from the output in document
 * order. Only gpt-4.1-mini replies are altered, losing the b element around FILE. Unit 1 must
 * therefore end with the retry model's text, units 2 and 3 with the unchanged replies, and unit 4
 * with no target.
 */
package com.valtevik.translator.aitranslator.single;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.translator.StandInExecutor;
import com.valtevik.translator.jobs.execution.TranslationSession;
import com.valtevik.translator.openaiconnector.AITranslatorPropConfiguration;
import com.valtevik.translator.util.XMLUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.ai.StandInAI;

class AITranslatorSingleTUTest {

  @TempDir
  Path dir;

  /**
   * The translation model loses the inline element of unit 1: the quality check
   * (AITranslationValidator) rejects it and the first retry model's answer is kept.
   */
  @Test
  void translatesEachUnitAndRetriesOneTheQualityCheckRejects() throws Exception {
    // The lambda gets the model code, the request JSON and whether a JSON reply was asked for.
    StandInExecutor ai = new StandInExecutor((model, json, jsonRequested) -> {
      String reply = StandInAI.reply(json, jsonRequested);
      return model.equals("gpt-4.1-mini") ? reply.replace("<b>FILE</b>", "FILE") : reply;
    });
    Path out = dir.resolve("out.xlf");
    try (InputStream in = Files.newInputStream(Path.of("example/sample.xlf"))) {
      new AITranslatorSingleTU(null, TranslationSession.builder().build(), ai,
          new AITranslatorPropConfiguration(new File("example/translator.properties")), null)
          .translateXliff(in, out.toFile());
    }

    List<String> targets = new ArrayList<>();
    NodeList units = XMLUtil.parseDocument(Files.newInputStream(out)).getElementsByTagNameNS("*", "trans-unit");
    for (int i = 0; i < units.getLength(); i++) {
      NodeList target = ((Element) units.item(i)).getElementsByTagNameNS("*", "target");
      // A dash marks a unit without target, so the list keeps one entry per unit.
      targets.add(target.getLength() == 0 ? "-" : XMLUtil.serializeElement((Element) target.item(0)));
    }
    // Serialized on its own, each target carries the XLIFF 1.2 namespace declaration it inherits
    // in the file.
    String target = "<target xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">";
    assertEquals(List.of(target + "OPEN THE <b>FILE</b> MENU.</target>",
        target + "CHOOSE <g id=\"g1\">SAVE AS</g> TO KEEP A COPY.</target>",
        target + "THE DOCUMENT IS SAVED IN THE PROJECT FOLDER.</target>", "-"), targets);
    // gpt-4.1-2025-04-14 is asked for the rejected unit, and because its answer is accepted,
    // gpt-5-mini-low-reasoning is never reached.
    assertTrue(ai.called("gpt-4.1-2025-04-14"));
    assertFalse(ai.called("gpt-5-mini-low-reasoning"));
  }
}
