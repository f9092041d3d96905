package com.valtevik.translator.split;

import com.valtevik.translator.util.TranslationUtil;
import com.valtevik.translator.util.XmlEncodingInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler for splitting XLIFF files into chunks.
 */
@Slf4j
public final class XliffSplitHandler extends DefaultHandler implements LexicalHandler, DeclHandler {

  private static final String CHUNK_SUFFIX = "_chunk";

  private final Path outputFolder;
  private TransformerHandler currentHandler;
  private int fileCount;
  /**
   * Trans-units in the current chunk, including the one being opened.
   */
  private int transUnitCount;
  private int translationUnitsToTranslate;

  private int chunkCount;
  private boolean inFile;
  /**
   * Every prefix mapping seen so far in the document. Entries are never removed, so each new chunk
   * declares all of them.
   */
  private final Map<String, String> namespaces = new HashMap<>();
  private int maxTransUnitsPerChunk;
  private final Deque<XliffElementInfo> elementHierarchy = new ArrayDeque<>();

  private boolean inHeader;
  private boolean inAltTrans;
 
  private OutputStream currentOutputStream;

  private final XliffSplitTransUnitEvaluator evaluator;

  private final XmlEncodingInfo encodingInfo;

  /**
   * Constructs a new splitter handler.
   * 
   * @param outputFolder the folder where split chunk files will be written
   * @param evaluator the evaluator for tracking translation units state
   * @param encodingInfo the encoding information from the original file
   */
  public XliffSplitHandler(final Path outputFolder, final XliffSplitTransUnitEvaluator evaluator,
      final XmlEncodingInfo encodingInfo) {
    if (outputFolder == null) {
      throw new IllegalArgumentException("Output folder cannot be null");
    }
    if (evaluator == null) {
      throw new IllegalArgumentException("Evaluator cannot be null");
    }
    if (encodingInfo == null) {
      throw new IllegalArgumentException("Encoding info cannot be null");
    }
    this.outputFolder = outputFolder;
    this.evaluator = evaluator;
    this.encodingInfo = encodingInfo;
  }

  /**
   * Not checked here; XliffSplitterMerger rejects values below 1. At 0, every trans-unit would
   * start a new chunk.
   */
  public void setMaxTransUnitsPerChunk(int maxTransUnitsPerChunk) {
    this.maxTransUnitsPerChunk = maxTransUnitsPerChunk;
  }

  /**
   * Returns the number of translation units that need to be translated.
   * This can be queried at any time and gives the real-time count based on
   * processed trans-units so far.
   * 
   * @return number of trans-units that need translation
   */
  public int getTranslationUnitsToTranslate() {
    return translationUnitsToTranslate;
  }

  @Override
  public void startDocument() {
    // Don't create any files at document start
    // We'll create the first chunk when we encounter the first <file> element
  }

  @Override
  public void endDocument() throws SAXException {
    // Finish a chunk whose <file> element was left open
    if (currentHandler != null) {
      currentHandler.endElement("", "file", "file");
      currentHandler.endDocument();
      currentHandler = null;
      if (currentOutputStream != null) {
        try {
          currentOutputStream.close();
        } catch (IOException e) {
          if (log.isWarnEnabled()) {
            log.warn("Error closing output stream", e);
          }
        }
        currentOutputStream = null;
      }
    }
  }

  @Override
  public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
    // The root's mappings arrive before any chunk exists, so they are only recorded here and
    // replayed by createNewChunkFile.
    namespaces.put(prefix, uri);
    if (currentHandler != null) {
      currentHandler.startPrefixMapping(prefix, uri);
    }
  }

  @Override
  public void endPrefixMapping(final String prefix) throws SAXException {
    if (currentHandler != null) {
      currentHandler.endPrefixMapping(prefix);
    }
  }

  @Override
  public void characters(final char[] ch, final int start, final int length) throws SAXException {
    // Text inside <header> is dropped along with the header element itself.
    if (inFile && currentHandler != null && !inHeader) {
      currentHandler.characters(ch, start, length);
    }
    // Ignore characters outside of a file (whitespace between files, etc.)
  }

  @Override
  public void ignorableWhitespace(final char[] ch, final int start, final int length) {
  }

  @Override
  public void processingInstruction(final String target, final String data) {
  }

  @Override
  public void skippedEntity(final String name) {
  }

  @Override
  public InputSource resolveEntity(final String publicId, final String systemId) {
    // Ignore external entities at the moment
    return null;
  }

  @Override
  public void comment(final char[] ch, final int start, final int length) {
    // Ignore comments at the moment
  }

  @Override
  public void startCDATA() {
    // Ignore CDATA at the moment
  }

  @Override
  public void endCDATA() {
    // Ignore CDATA at the moment
  }

  @Override
  public void startDTD(final String name, final String publicId, final String systemId) {
    // Ignore DTD at the moment
  }

  @Override
  public void endDTD() {
    // Ignore DTD at the moment
  }

  @Override
  public void startEntity(final String name) {
    // Ignore entities at the moment
  }

  @Override
  public void endEntity(final String name) {
    // Ignore entities at the moment
  }

  @Override
  public void internalEntityDecl(final String name, final String value) {
    // Ignore entity declarations at the moment
  }

  @Override
  public void externalEntityDecl(final String name, final String publicId, final String systemId) {
    // Ignore entity declarations at the moment
  }

  @Override
  public void elementDecl(final String name, final String model) {
    // Ignore element declarations at the moment
  }

  @Override
  public void attributeDecl(final String eName, final String aName, final String type, final String mode, final String value) {
    // Ignore attribute declarations at the moment
  }

  @Override
  public void startElement(final String uri, final String localName, final String qName,
      final Attributes attributes) throws SAXException {
    // Check if we're starting a new file element
    if ("file".equals(localName) && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // Dispatch runs before forwarding, so the flags set here already decide whether this element
      // itself is written.
      this.handleFileElementStart();
    } else if (inFile && "header".equals(localName) && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      this.handleHeaderElementStart();
    } else if (inFile && !inHeader && "group".equals(localName) && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      this.handleGroupElementStart(attributes);
    } else if (inFile && !inHeader && "trans-unit".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      this.handleTransUnitElementStart(attributes);
    } else if (inFile && !inHeader && "alt-trans".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      this.handleAltTransElementStart();
    } else if (inFile && !inHeader && !inAltTrans && "source".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      this.handleSourceElementStart();
    } else if (inFile && !inHeader && !inAltTrans && "target".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      this.handleTargetElementStart(attributes);
    }

    if (inFile && currentHandler != null && !inHeader) {
      currentHandler.startElement(uri, localName, qName, attributes);
      // Store element info for recreating in new chunk files
      elementHierarchy.addLast(new XliffElementInfo(uri, localName, qName, attributes));
    }
  }

  @Override
  public void endElement(final String uri, final String localName, final String qName)
      throws SAXException {
    if (inFile && currentHandler != null && !inHeader) {
      currentHandler.endElement(uri, localName, qName);
      // Remove element from hierarchy
      if (!elementHierarchy.isEmpty()) {
        elementHierarchy.removeLast();
      }
    }

    if ("file".equals(localName) && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      this.handleFileElementEnd();
    } else if (inFile && "header".equals(localName) && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      this.handleHeaderElementEnd();
    } else if (inFile && !inHeader && "group".equals(localName) && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      this.handleGroupElementEnd();
    } else if (inFile && !inHeader && "trans-unit".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      this.handleTransUnitElementEnd();
    } else if (inFile && !inHeader && "alt-trans".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      this.handleAltTransElementEnd();
    }
  }

  private void handleFileElementStart() throws SAXException {
    if (log.isDebugEnabled()) {
      log.debug("File element detected, creating new chunk");
    }
    inFile = true;
    fileCount++;
    transUnitCount = 0;
    chunkCount = 0;
    elementHierarchy.clear();
    evaluator.getCurrentTUTranslateAttributes().clear();
    inHeader = false;
    inAltTrans = false;
    this.createNewChunkFile();
  }

  private void handleHeaderElementStart() {
    inHeader = true;
  }

  /**
   * The handler must finish writing before its stream is closed.
   */
  private void handleFileElementEnd() throws SAXException {
    if (currentHandler != null) {
      currentHandler.endDocument();
      currentHandler = null;
      // Close the current output stream after the handler has finished writing
      if (currentOutputStream != null) {
        try {
          currentOutputStream.close();
        } catch (IOException e) {
          if (log.isWarnEnabled()) {
            log.warn("Error closing output stream", e);
          }
        }
        currentOutputStream = null;
      }
    }
    inFile = false;
    // Clean up any remaining elements from the hierarchy
    elementHierarchy.clear();
    inHeader = false;
    inAltTrans = false;
  }

  private void handleHeaderElementEnd() {
    inHeader = false;
  }

  private void handleAltTransElementStart() {
    inAltTrans = true;
  }

  private void handleAltTransElementEnd() {
    inAltTrans = false;
  }

  private void handleGroupElementStart(final Attributes attributes) {
    String translateValue = attributes.getValue("translate");
    // A missing attribute is pushed as "default" so that each group end pops exactly its own
    // entry.
    evaluator.getCurrentTUTranslateAttributes().addLast(translateValue != null ? translateValue : "default");
  }

  private void handleGroupElementEnd() {
    if (!evaluator.getCurrentTUTranslateAttributes().isEmpty()) {
      evaluator.getCurrentTUTranslateAttributes().removeLast();
    }
  }

  private void handleSourceElementStart() {
    evaluator.setCurrentTUHasSource(true);
  }

  /**
   * Only raises flags; they are cleared at each trans-unit start.
   */
  private void handleTargetElementStart(final Attributes attributes) {
    evaluator.setCurrentTUHasTarget(true);
    String stateValue = attributes.getValue("state");
    if ("needs-translation".equals(stateValue)) {
      evaluator.setCurrentTargetNeedsTranslation(true);
    }
  }

  /**
   * Runs before the trans-unit start tag is written and pushed. On a split, its ancestors are
   * therefore closed in the old chunk, and the trans-unit opens in the new one.
   */
  private void handleTransUnitElementStart(final Attributes attributes) throws SAXException {
    // Process translate attribute
    String translateValue = attributes.getValue("translate");
    evaluator.getCurrentTUTranslateAttributes().addLast(translateValue != null ? translateValue : "default");

    // Reset state for new trans-unit
    evaluator.setCurrentTUHasSource(false);
    evaluator.setCurrentTUHasTarget(false);
    evaluator.setCurrentTargetNeedsTranslation(false);

    // Count this trans-unit before it is written
    transUnitCount++;

    // Start a new chunk once maxTransUnitsPerChunk is exceeded
    if (transUnitCount > maxTransUnitsPerChunk) {
      if (log.isDebugEnabled()) {
        log.debug("Max trans-units per chunk limit reached ({}), creating new chunk", maxTransUnitsPerChunk);
      }
      this.createNewChunk();
    }
  }

  /**
   * The evaluation must come before the pop, because the trans-unit's own translate value is on
   * top of the stack.
   */
  private void handleTransUnitElementEnd() {
    // Count this trans-unit if it should be translated
    if (TranslationUtil.shouldTranslateUnit(evaluator)) {
      translationUnitsToTranslate++;
    }

    // Remove the translate attribute from the stack
    if (!evaluator.getCurrentTUTranslateAttributes().isEmpty()) {
      evaluator.getCurrentTUTranslateAttributes().removeLast();
    }
  }

  /**
   * The ended chunk's output stream is closed by createNewChunkFile.
   */
  private void createNewChunk() throws SAXException {
    // Close all open elements before ending document (reverse order)
    this.closeElementsForChunking();
    // End the current document properly
    currentHandler.endDocument();

    // The trans-unit that caused the split is the first one in the new chunk.
    transUnitCount = 1;
    chunkCount++;
    createNewChunkFile();
    recreateElementHierarchy();
  }

  private void closeElementsForChunking() throws SAXException {
    // Close all open elements in reverse order before chunking
    Iterator<XliffElementInfo> it = elementHierarchy.descendingIterator();
    while (it.hasNext()) {
      XliffElementInfo element = it.next();
      currentHandler.endElement(element.uri(), element.localName(), element.qName());
    }
  }

  /**
   * Example: fileCount 2 and chunkCount 3 give file_002_chunk_003.xlf. Three-digit padding keeps
   * name order equal to numeric order up to 999.
   */
  private void createNewChunkFile() throws SAXException {
    try {
      String fileName;
      if (chunkCount == 0) {
        fileName = String.format("file_%03d.xlf", fileCount);
      } else {
        fileName = String.format("file_%03d" + CHUNK_SUFFIX + "_%03d.xlf", fileCount, chunkCount);
      }

      if (log.isDebugEnabled()) {
        log.debug("Starting to write to chunk file: {}", fileName);
      }

      // Close previous stream if it exists
      if (currentOutputStream != null) {
        currentOutputStream.close();
      }

      // Create new output stream
      Path outputFile = outputFolder.resolve(fileName);
      currentOutputStream = Files.newOutputStream(outputFile);

      // Write BOM if original file had one and re-add it
      if (encodingInfo.hasBom()) {
        byte[] bomBytes = encodingInfo.getBomBytes();
        if (bomBytes != null && bomBytes.length > 0) {
          currentOutputStream.write(bomBytes);
        }
      }

      // Create a new transformer handler for the chunk file
      SAXTransformerFactory transformerFactory = (SAXTransformerFactory) TransformerFactory.newInstance();
      currentHandler = transformerFactory.newTransformerHandler();

      // Configure transformer
      Transformer transformer = currentHandler.getTransformer();
      transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, encodingInfo.charset().name());
      transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "no");
      transformer.setOutputProperty(javax.xml.transform.OutputKeys.METHOD, "xml");
      // Chunk files are written without an XML declaration.
      transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");

      currentHandler.setResult(new StreamResult(currentOutputStream));
      currentHandler.startDocument();

      // Add namespace declarations
      for (final Map.Entry<String, String> entry : namespaces.entrySet()) {
        currentHandler.startPrefixMapping(entry.getKey(), entry.getValue());
      }
    } catch (IOException | TransformerConfigurationException | SAXException e) {
      // Close the stream if an error occurred during creation
      if (currentOutputStream != null) {
        try {
          currentOutputStream.close();
        } catch (IOException ioe) {
          if (log.isErrorEnabled()) {
            log.error("Error closing chunk file", ioe);
          }
        }
      }
      // Aborts the parse, so no further chunk is written.
      throw new SAXException("Error creating chunk file", e);
    }
  }

  /**
   * Opens outermost first, the reverse of closeElementsForChunking, with the original attributes
   * minus null values.
   */
  private void recreateElementHierarchy() throws SAXException {
    try {
      // Recreate all open elements in the new chunk file
      for (XliffElementInfo element : elementHierarchy) {
        Attributes safeAttributes = withoutNullValues(element.attributes());
        currentHandler.startElement(element.uri(), element.localName(), element.qName(), safeAttributes);
      }
    } catch (SAXException e) {
      if (log.isErrorEnabled()) {
        log.error("Failed to recreate element hierarchy for chunk file. This will result in malformed XLIFF output.",
                  e);
      }
      throw e;
    }
  }

  /**
   * Copies the attributes, leaving out those with a null value.
   */
  private static Attributes withoutNullValues(final Attributes attributes) {
    AttributesImpl validated = new AttributesImpl();
    for (int i = 0; i < attributes.getLength(); i++) {
      String value = attributes.getValue(i);
      if (value != null) {
        validated.addAttribute(attributes.getURI(i), attributes.getLocalName(i),
            attributes.getQName(i), attributes.getType(i), value);
      }
    }
    return validated;
  }

}
