package com.valtevik.translator.split;

import com.valtevik.translator.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.sax.TransformerHandler;

import lombok.extern.slf4j.Slf4j;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX ContentHandler that processes the initial XLIFF file during merge operation.
 * It streams the file and:
 * <ul>
 *   <li>Before each &lt;file&gt; element loads the corresponding chunk file and stores
 *       all translations (&lt;target&gt; elements) from it in memory.</li>
 *   <li>Whenever it encounters trans-unit in the initial file it looks up the correct
 *       &lt;target&gt; content from the chunk file (if it exists) and inserts it.
 *       If no chunk file exists for the current file/chunk number, the trans-unit is
 *       left without target elements.</li>
 *   <li>All other events are forwarded to the outputHandler.</li>
 * </ul>
 */
@Slf4j
public class XliffMergeHandler extends DefaultHandler implements LexicalHandler, DeclHandler {

  /**
   * TransformerHandler to which the filtered events are forwarded.
   */
  private final TransformerHandler outputHandler;

  /**
   * List of chunk files that can be referenced during processing.
   */
  private final List<Path> chunkFiles;

  /**
   * Whether missing chunk files should be tolerated.
   */
  private final boolean allowMissingChunks;

  /**
   * Flag set while inside a &lt;file&gt; element of the original document.
   */
  private boolean inFile;

  /**
   * Flag set while inside an &lt;alt-trans&gt; element.
   */
  private boolean inAltTrans;

  /**
   * Flag set while inside a &lt;target&gt; element that belongs directly to a trans-unit
   * in the original document (not inside alt-trans).
   */
  private boolean inOriginalTarget;

  /**
   * Flag indicating that the next newline characters (after an original &lt;target&gt;)
   * should be skipped because they were already emitted during trans-unit processing.
   */
  private boolean dropNextNewlineAfterTarget;

  /**
   * Flag set when we've just ended a source element and haven't seen the next element yet.
   * Used to detect where to add target elements.
   */
  private boolean sourceJustEnded;

  /**
   * Flag set when we've already added target elements for the current trans-unit.
   * Used to suppress original target elements and any text that may follow.
   */
  private boolean targetAddedToUnit;

  /**
   * Counter tracking which file element we are currently in (starting at 1).
   */
  private int fileCounter;

  /**
   * First chunk index used by the splitter.
   */
  private static final int FIRST_CHUNK_INDEX = 1;

  /**
   * Maximum number of trans-unit elements per chunk file.
   */
  private int maxTransUnitsPerChunk;

  /**
   * Counter tracking which trans-unit we are currently processing within the current file.
   */
  private int transUnitsInFileCounter;

  /**
   * Counter tracking which chunk number we are currently processing within the current file.
   */
  private int chunksForFileCounter;

  /**
   * Current trans-unit ID being processed.
   */
  private String currentTransUnitId;

  /**
   * Map to store target elements loaded from the current chunk file.
   */
  private final Map<String, List<SaxEvent>> targetEventsMap;

  /**
   * Constructor.
   *
   * @param outputHandler TransformerHandler for the output
   * @param chunkFiles    List of chunk files that can be referenced
   */
  public XliffMergeHandler(TransformerHandler outputHandler, Collection<Path> chunkFiles) {
    // By default a missing chunk file aborts the merge with a SAXException.
    this(outputHandler, chunkFiles, false);
  }

  /**
   * Constructor.
   *
   * @param outputHandler      TransformerHandler for the output
   * @param chunkFiles         List of chunk files that can be referenced
   * @param allowMissingChunks Whether missing chunk files should be tolerated
   */
  public XliffMergeHandler(TransformerHandler outputHandler,
      Collection<Path> chunkFiles,
      boolean allowMissingChunks) {
    this.outputHandler = outputHandler;
    this.chunkFiles = new ArrayList<>(chunkFiles);
    this.allowMissingChunks = allowMissingChunks;
    this.targetEventsMap = new HashMap<>();
  }

  /**
   * Sets the maximum number of trans-unit elements per chunk file.
   *
   * @param maxTransUnitsPerChunk the maximum trans-units per chunk file
   */
  public void setMaxTransUnitsPerChunk(int maxTransUnitsPerChunk) {
    // Must be set before parsing. With the default 0, every trans-unit exceeds
    // chunksForFileCounter * 0, so each unit advances to the next chunk.
    this.maxTransUnitsPerChunk = maxTransUnitsPerChunk;
  }

  @Override
  public void startDocument() throws SAXException {
    outputHandler.startDocument();
  }

  @Override
  public void endDocument() throws SAXException {
    outputHandler.endDocument();
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // Events inside an original target are dropped once the chunk's target has replaced it; the
    // same test guards every forwarding method below.
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }
    outputHandler.startPrefixMapping(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }
    outputHandler.endPrefixMapping(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // If we just ended a source and encounter any element other than seg-source, add target element
    if (sourceJustEnded && !targetAddedToUnit && !"seg-source".equals(localName)) {
      addTargetElement(false);
    }

    sourceJustEnded = false;
    // Any element between an original </target> and following text cancels the newline drop.
    dropNextNewlineAfterTarget = false;

    if ("file".equals(localName) && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // Starting a new file - load the corresponding chunk file
      inFile = true;
      fileCounter++;
      transUnitsInFileCounter = 0;
      // Chunk 1 of each file is the unsuffixed file_NNN.xlf.
      chunksForFileCounter = FIRST_CHUNK_INDEX; // Reset to first chunk for the new file
      Path chunkFile = findCurrentChunkFile();
      // Null here only when allowMissingChunks is true; clearing keeps the previous file's targets
      // out of this file.
      if (chunkFile != null) {
        loadTargetsFromChunkFile(chunkFile);
      } else {
        // Clear targets if no chunk file exists for this file
        targetEventsMap.clear();
      }
    } else if (inFile && "trans-unit".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // Starting a new trans-unit - get its ID
      currentTransUnitId = attributes.getValue("id");
      targetAddedToUnit = false;
      transUnitsInFileCounter++;

      // Check if we need to move to the next chunk file
      if (transUnitsInFileCounter > chunksForFileCounter * maxTransUnitsPerChunk) {
        chunksForFileCounter++;
        Path chunkFile = findCurrentChunkFile();
        // If this chunk is missing and tolerated, the map is left as it was.
        if (chunkFile != null) {
          loadTargetsFromChunkFile(chunkFile);
        }
      }
    } else if (inFile && "alt-trans".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // Starting alt-trans - just forward the event
      inAltTrans = true;
    } else if (inFile && !inAltTrans && currentTransUnitId != null && "target".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // We're inside an original target element - suppress its events after we've added the translation
      inOriginalTarget = true;
    }

    // Reached when the original target starts after its replacement has been emitted, which
    // happens when target directly follows source.
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }

    // Forward all start element events
    outputHandler.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // If we just ended a source and encounter an end element, add target element
    if (sourceJustEnded && !targetAddedToUnit) {
      // A trans-unit ending right after source still gets its target, placed before </trans-unit>.
      addTargetElement(false);
    }

    sourceJustEnded = false;
    dropNextNewlineAfterTarget = false;

    if ("file".equals(localName) && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // Ending the file - just reset the flag
      // The chunk file will be loaded when the next file starts
      inFile = false;
    } else if (inFile && "trans-unit".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // Ending the current trans-unit - reset the current trans-unit ID
      currentTransUnitId = null;
    } else if (inFile && "alt-trans".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // Ending alt-trans - reset the flag
      inAltTrans = false;
    }
    else if (inFile && currentTransUnitId != null && !inAltTrans
        && "source".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // Just ended a source - set flag to check on next event
      sourceJustEnded = true;
    }
    // Add target element when seg-source ends (only for original documents)
    else if (inFile && currentTransUnitId != null && !inAltTrans
        && !targetAddedToUnit && "seg-source".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // Forward the seg-source end element, then add the target element right after it
      outputHandler.endElement(uri, localName, qName);
      // The end of seg-source is forwarded first so the target follows it. The return stops that
      // end event from being forwarded a second time.
      addTargetElement(true);

      return;
    }

    // Check if we're ending an original target element
    if (inFile && currentTransUnitId != null && !inAltTrans
        && "target".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      inOriginalTarget = false;
      if (targetAddedToUnit) {
        // The replacement already wrote a newline and indentation after itself, so the line break
        // after the suppressed original target is skipped.
        dropNextNewlineAfterTarget = true;
        return;
      }
    }

    // Nested elements of a suppressed original target are dropped.
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }

    // Forward all end element events
    outputHandler.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }
    // Only the first text after the suppressed target is checked. A leading "\n" or "\r\n" is
    // removed and the rest kept: "\n    " becomes "    ". Any other text, including a lone "\r",
    // is forwarded unchanged.
    if (dropNextNewlineAfterTarget) {
      int currentIndex = start;
      int endIndex = start + length;
      if (currentIndex < endIndex && ch[currentIndex] == '\r') {
        currentIndex++;
      }
      if (currentIndex < endIndex && ch[currentIndex] == '\n') {
        currentIndex++;
        dropNextNewlineAfterTarget = false;
        if (currentIndex < endIndex) {
          outputHandler.characters(ch, currentIndex, endIndex - currentIndex);
        }
        return;
      } else {
        dropNextNewlineAfterTarget = false;
      }
    }
    outputHandler.characters(ch, start, length);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }
    // Same newline rule as characters().
    if (dropNextNewlineAfterTarget) {
      int currentIndex = start;
      int endIndex = start + length;
      if (currentIndex < endIndex && ch[currentIndex] == '\r') {
        currentIndex++;
      }
      if (currentIndex < endIndex && ch[currentIndex] == '\n') {
        currentIndex++;
        dropNextNewlineAfterTarget = false;
        if (currentIndex < endIndex) {
          outputHandler.ignorableWhitespace(ch, currentIndex, endIndex - currentIndex);
        }
        return;
      } else {
        dropNextNewlineAfterTarget = false;
      }
    }
    outputHandler.ignorableWhitespace(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }
    outputHandler.processingInstruction(target, data);
  }

  // LexicalHandler methods

  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }
    outputHandler.comment(ch, start, length);
  }

  @Override
  public void startCDATA() throws SAXException {
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }
    outputHandler.startCDATA();
  }

  @Override
  public void endCDATA() throws SAXException {
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }
    outputHandler.endCDATA();
  }

  @Override
  public void startDTD(String name, String publicId, String systemId) throws SAXException {
    outputHandler.startDTD(name, publicId, systemId);
  }

  @Override
  public void endDTD() throws SAXException {
    outputHandler.endDTD();
  }

  @Override
  public void startEntity(String name) throws SAXException {
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }
    outputHandler.startEntity(name);
  }

  @Override
  public void endEntity(String name) throws SAXException {
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }
    outputHandler.endEntity(name);
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
    if (inOriginalTarget && targetAddedToUnit) {
      return;
    }
    outputHandler.skippedEntity(name);
  }

  // DeclHandler methods

  @Override
  public void internalEntityDecl(String name, String value) {
    // DeclHandler not supported with TransformerHandler
  }

  @Override
  public void externalEntityDecl(String name, String publicId, String systemId) {
    // DeclHandler not supported with TransformerHandler
  }

  @Override
  public void elementDecl(String name, String model) {
    // DeclHandler not supported with TransformerHandler
  }

  @Override
  public void attributeDecl(String eName, String aName, String type, String mode, String value) {
    // DeclHandler not supported with TransformerHandler
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId) {
    // Returning null makes the parser use its default entity resolution.
    return null;
  }

  /**
   * Finds the current chunk file based on the file and chunk counters.
   *
   * @return the Path to the chunk file, or null if the chunk file is not found and allowMissingChunks is true
   * @throws SAXException if the chunk file is not found and allowMissingChunks is false
   */
  private Path findCurrentChunkFile() throws SAXException {
    String chunkFileName;
    // Example: file 2, chunk 3 gives "file_002_chunk_002.xlf"; the suffix counts from 1 for the
    // second chunk. %03d pads to at least three digits, so 1000 is written as "1000".
    if (chunksForFileCounter == FIRST_CHUNK_INDEX) {
      // First chunk file doesn't have a chunk number suffix
      chunkFileName = String.format("file_%03d.xlf", fileCounter);
    } else {
      // Subsequent chunk files have chunk number suffix
      chunkFileName = String.format(
          "file_%03d_chunk_%03d.xlf", fileCounter, chunksForFileCounter - FIRST_CHUNK_INDEX);
    }

    // Matched by file name only; if several paths share the name, the first in the list wins.
    Optional<Path> chunkFile = chunkFiles.stream()
        .filter(path -> path.getFileName().toString().equals(chunkFileName))
        .findFirst();

    if (chunkFile.isPresent()) {
      return chunkFile.get();
    }

    if (allowMissingChunks) {
      return null;
    }

    throw new SAXException("Chunk file not found: " + chunkFileName);
  }

  /**
   * Loads all target elements from the specified chunk file into memory.
   *
   * @param chunkFile the chunk file to load
   * @throws SAXException if the chunk file cannot be parsed
   */
  private void loadTargetsFromChunkFile(Path chunkFile) throws SAXException {
    // Cleared before parsing, so a failed parse leaves no targets from the previous chunk.
    targetEventsMap.clear();

    try {
      SAXParser parser = XMLUtil.createSAXParser(true);
      XMLReader reader = parser.getXMLReader();
      TargetExtractorHandler targetHandler = new TargetExtractorHandler();
      reader.setContentHandler(targetHandler);
      reader.setEntityResolver(XMLUtil.createNoExternalEntityResolver());
      try (InputStream inputStream = Files.newInputStream(chunkFile)) {
        reader.parse(new InputSource(inputStream));
      }

      // Copy the targets from the handler to our map
      targetEventsMap.putAll(targetHandler.getTargetEvents());

      // getTargetEvents() makes a new copy, so it is called only when debug logging is on.
      if (log.isDebugEnabled()) {
        log.debug("Adding {} translations from chunk file {} to initial file",
            targetHandler.getTargetEvents().size(), chunkFile.getFileName());
      }
    } catch (IOException e) {
      throw new SAXException("Error reading chunk file: " + chunkFile, e);
    } catch (ParserConfigurationException e) {
      throw new SAXException("Error configuring SAX parser for chunk file: " + chunkFile, e);
    }
  }

  /**
   * Adds a target element to the output for the current trans-unit.
   * If the trans-unit is found in the chunk file, the target element with its sub-elements is added.
   * If no chunk/trans-unit is found, nothing is added.
   *
   * @param addAfterElementEnd whether to add the target after the current element has ended
   *                            (true) or immediately (false)
   * @throws SAXException if the target cannot be added
   */
  private void addTargetElement(boolean addAfterElementEnd) throws SAXException {
    // A unit without an id never gets a chunk target.
    if (currentTransUnitId == null) {
      return;
    }

    List<SaxEvent> targetEvents = targetEventsMap.get(currentTransUnitId);
    // Units missing from the chunk keep their original target, because targetAddedToUnit stays
    // false.
    if (targetEvents != null && !targetEvents.isEmpty()) {
      // Add formatting if needed (after seg-source ends, before target starts)
      if (addAfterElementEnd) {
        // Fixed six-space indentation, whatever indentation the source document uses.
        char[] newline = "\n      ".toCharArray();
        outputHandler.characters(newline, 0, newline.length);
      }

      // Replay all target events
      for (SaxEvent event : targetEvents) {
        event.replay(outputHandler);
      }

      // Add formatting if needed (after target ends, before the next element)
      if (!addAfterElementEnd) {
        char[] newline = "\n      ".toCharArray();
        outputHandler.characters(newline, 0, newline.length);
      }

      // Set only after a replay, so the original target is suppressed only when a replacement
      // exists.
      targetAddedToUnit = true;
    }
  }
}
