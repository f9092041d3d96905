/*
 * Tests a round trip through the splitter and merger. An XLIFF file is built from the sample plus
 * a second file and split into chunks. Each chunk gets upper-cased targets, as a translation job
 * would write them. The chunks are then merged back into one document. The checks cover the
 * prolog, each unit's target in document order, the surviving group, and a missing chunk: it is an
 * error in the final merge and is left untranslated in an intermediate merge.
 */
package com.valtevik.translator.split;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.translator.util.XMLUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XliffSplitterMergerTest {

  /**
   * The XML comment makes the startsWith check fail unless the merged output keeps the input's own
   * prolog text.
   */
  private static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- exported -->\n";

  @TempDir
  Path dir;

  @Test
  void mergesTheTranslatedChunksBackIntoEveryUnit() throws Exception {
    // the sample's file (units 1, 2, 3 in a group, 4 not to translate) and a second file
    String sample = Files.readString(Path.of("example/sample.xlf"));
    String secondFile = "<file original='b.xml' source-language='en' target-language='de' datatype='xml'><body>"
        + "<trans-unit id='b1'><source>Second file</source></trans-unit></body></file>";
    Path xliff = Files.writeString(dir.resolve("two.xlf"), PROLOG + sample.substring(sample.indexOf("<xliff"))
        .replace("</file>", "</file>" + secondFile));
    Path chunks = dir.resolve("chunks");
    // Five trans-units are present in the input, but the split reports four.
    assertEquals(4, new XliffSplitterMerger(2).splitXliff(xliff, chunks).totalTranslationUnits());

    // translate each chunk as a job does: an upper-cased target for each unit to translate
    Path translated = Files.createDirectory(dir.resolve("translated"));
    List<Path> chunkFiles;
    try (Stream<Path> files = Files.list(chunks)) {
      // Sorting by name fixes the order, so get(1) below names the same chunk whose translation is
      // deleted.
      chunkFiles = files.sorted().collect(Collectors.toList());
    }
    assertEquals(3, chunkFiles.size());
    for (Path chunk : chunkFiles) {
      Document doc = XMLUtil.parseDocument(Files.newInputStream(chunk));
      for (Element unit : units(doc)) {
        // Units marked translate="no" get no target, which is why unit 4 shows "-" after merging.
        if (!"no".equals(unit.getAttribute("translate"))) {
          Element source = (Element) unit.getElementsByTagNameNS("*", "source").item(0);
          // The target is created in the source's namespace, so it sits beside the source in the
          // same vocabulary.
          Element target = (Element) unit.appendChild(doc.createElementNS(source.getNamespaceURI(), "target"));
          target.setTextContent(source.getTextContent().toUpperCase(Locale.ROOT));
        }
      }
      // Each translation keeps its chunk's file name in a separate directory, so deleting one file
      // removes exactly one chunk's translation.
      XMLUtil.saveDocument(doc, translated.resolve(chunk.getFileName()).toFile(), "UTF-8");
    }

    Path merged = dir.resolve("merged.xlf");
    new XliffSplitterMerger(2).mergeXliff(xliff, translated, merged);
    assertTrue(Files.readString(merged).startsWith(PROLOG));
    assertEquals(List.of("1 OPEN THE FILE MENU.", "2 CHOOSE SAVE AS TO KEEP A COPY.",
        "3 THE DOCUMENT IS SAVED IN THE PROJECT FOLDER.", "4 -", "b1 SECOND FILE"), unitsAndTargets(merged));
    // Index 2 is unit 3, and it must still be inside its group after merging.
    assertEquals("group", units(XMLUtil.parseDocument(Files.newInputStream(merged))).get(2).getParentNode().getLocalName());

    // a chunk not translated yet: an error for the final merge, units left as they were for the
    // intermediate file of a stopped job
    Files.delete(translated.resolve(chunkFiles.get(1).getFileName()));
    // With the second chunk's translation missing, the default merge throws.
    assertThrows(SplitMergeException.class, () -> new XliffSplitterMerger(2).mergeXliff(xliff, translated, merged));
    // With the second argument true, the merge completes: unit 3 stays without a target while the
    // other chunks are applied.
    new XliffSplitterMerger(2, true).mergeXliff(xliff, translated, merged);
    assertEquals(List.of("1 OPEN THE FILE MENU.", "2 CHOOSE SAVE AS TO KEEP A COPY.", "3 -", "4 -", "b1 SECOND FILE"),
        unitsAndTargets(merged));
  }

  private static List<Element> units(Document doc) {
    List<Element> units = new ArrayList<>();
    NodeList list = doc.getElementsByTagNameNS("*", "trans-unit");
    for (int i = 0; i < list.getLength(); i++) {
      units.add((Element) list.item(i));
    }
    return units;
  }

  /** @return "id target-text" for each unit in document order, "-" for no target. */
  private static List<String> unitsAndTargets(Path xliff) throws Exception {
    // The "*" namespace matches trans-units whether or not the file declares a namespace.
    return units(XMLUtil.parseDocument(Files.newInputStream(xliff))).stream().map(unit -> {
      NodeList target = unit.getElementsByTagNameNS("*", "target");
      // Only the first target is read; "-" marks a unit with none.
      return unit.getAttribute("id") + " " + (target.getLength() == 0 ? "-" : target.item(0).getTextContent());
    }).collect(Collectors.toList());
  }
}
