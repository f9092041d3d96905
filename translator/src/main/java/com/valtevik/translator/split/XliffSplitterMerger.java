package com.valtevik.translator.split;

import com.valtevik.translator.util.XMLEncodingDetector;
import com.valtevik.translator.util.XMLUtil;
import com.valtevik.translator.util.XmlEncodingInfo;
import com.valtevik.translator.util.XmlTextBeforeRootExtractor;
import com.valtevik.translator.util.XmlTextBeforeRootReplacer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Main class for splitting and merging XLIFF files.
 * 
 * The implementation uses:
 * <ul>
 * <li>SAX for streaming XML parsing</li>
 * <li>Single-pass algorithms for split and merge operations</li>
 * <li>BOM preservation throughout the pipeline</li>
 * </ul>
 */
public final class XliffSplitterMerger {

  /**
   * The maximum number of trans-units per chunk file.
   * Must be a strictly positive integer.
   */
  private final int maxTransUnitsPerChunk;
  
  /**
   * Whether missing chunk files are tolerated during merge.
   */
  private final boolean allowMissingChunks;
  
  /**
   * Default maximum number of trans-units per chunk file.
   */
  public static final int DEFAULT_MAX_TRANS_UNITS_PER_CHUNK = 500;
  
  /**
   * Creates a new XLIFF splitter/merger with the default maximum of trans-units per chunk (500)
   * and missing chunks not allowed.
   */
  public XliffSplitterMerger() {
    // 500 trans-units per chunk, and missing chunks are rejected at merge.
    this(DEFAULT_MAX_TRANS_UNITS_PER_CHUNK, false);
  }

  /**
   * Creates a new XLIFF splitter/merger with a custom maximum number of trans-units per chunk
   * and missing chunks not allowed.
   * 
   * @param maxTransUnitsPerChunk The maximum number of trans-units per chunk file.
   *                             Must be a strictly positive integer.
   */
  public XliffSplitterMerger(int maxTransUnitsPerChunk) {
    this(maxTransUnitsPerChunk, false);
  }

  /**
   * Creates a new XLIFF splitter/merger with a custom maximum number of trans-units per chunk.
   * 
   * @param maxTransUnitsPerChunk The maximum number of trans-units per chunk file.
   *                             Must be a strictly positive integer.
   * @param allowMissingChunks Whether missing chunk files are tolerated during merge.
   */
  public XliffSplitterMerger(int maxTransUnitsPerChunk, boolean allowMissingChunks) {
    this.maxTransUnitsPerChunk = validateMaxTransUnitsPerChunk(maxTransUnitsPerChunk);
    this.allowMissingChunks = allowMissingChunks;
  }
  
  /**
   * Validates the maxTransUnitsPerChunk parameter.
   * 
   * @param maxTransUnitsPerChunk The maximum number of trans-units per chunk file
   * @return The validated maximum
   * @throws IllegalArgumentException if maxTransUnitsPerChunk is less than 1
   */
  private static int validateMaxTransUnitsPerChunk(int maxTransUnitsPerChunk) {
    // Zero and negative limits are rejected here, since the split handler does not check them.
    if (maxTransUnitsPerChunk <= 0) {
      throw new IllegalArgumentException(
        "The maximum number of translation units per chunk must be >= 1, got: " + maxTransUnitsPerChunk);
    }
    return maxTransUnitsPerChunk;
  }
  
  /**
   * Returns the maximum number of trans-units per chunk file.
   * 
   * @return The maximum number of trans-units per chunk file
   */
  public int getMaxTransUnitsPerChunk() {
    return maxTransUnitsPerChunk;
  }
  
  /**
   * Splits an XLIFF file into multiple smaller chunk files for collaborative translation.
   * 
   * @param xliffFile The XLIFF file to split
   * @param outputFolder The folder where chunk files will be written
   * @return A SplitResult containing the encoding information and translation units count
   * @throws SplitMergeException If an error occurs during splitting
   */
  public SplitResult splitXliff(Path xliffFile, Path outputFolder) throws SplitMergeException {
    try {
      // Create output folder if it doesn't exist
      if (!Files.exists(outputFolder)) {
        Files.createDirectories(outputFolder);
      }
      
      // Read encoding info from original file
      XmlEncodingInfo encodingInfo;
      // Detection uses its own stream, so the parse below reopens the file at byte 0.
      try (InputStream is = Files.newInputStream(xliffFile)) {
        encodingInfo = XMLEncodingDetector.detectEncoding(is);
      }
      
      // Single streaming pass over the file
      SAXParser parser = XMLUtil.createSAXParser(true);
      XMLReader reader = parser.getXMLReader();
      
      XliffSplitTransUnitEvaluator evaluator = new XliffSplitTransUnitEvaluator();
      XliffSplitHandler handler = new XliffSplitHandler(outputFolder, evaluator, encodingInfo);
      handler.setMaxTransUnitsPerChunk(maxTransUnitsPerChunk);
      
      reader.setContentHandler(handler);
      reader.setDTDHandler(handler);
      reader.setEntityResolver(XMLUtil.createNoExternalEntityResolver());
      // DefaultHandler ignores warnings and recoverable errors and throws only on fatal errors, so
      // validity errors do not stop the split.
      reader.setErrorHandler(handler);
      // Routes comment, CDATA, DTD and declaration events to the handler, which drops them all.
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
      reader.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
      
      // Parse the file, skipping BOM if present
      try (InputStream is = Files.newInputStream(xliffFile)) {
        // Skip BOM bytes if present to avoid parsing them twice
        if (encodingInfo.hasBom()) {
          byte[] bomBytes = encodingInfo.getBomBytes();
          if (bomBytes != null && bomBytes.length > 0) {
            // InputStream.skip may skip fewer bytes than asked; a short skip is treated as an
            // error rather than retried.
            long skipped = is.skip(bomBytes.length);
            // Verify that all BOM bytes were successfully skipped
            if (skipped != bomBytes.length) {
              throw new SplitMergeException(
                "Failed to skip BOM bytes: expected " + bomBytes.length + " but skipped " + skipped);
            }
          }
        }
        InputSource input = new InputSource(is);
        // The detected charset is passed explicitly because the BOM no longer marks it.
        input.setEncoding(encodingInfo.charset().name());
        reader.parse(input);
      }
      
      // Return the split result
      return new SplitResult(
        encodingInfo,
        handler.getTranslationUnitsToTranslate());
      
    } catch (IOException | SAXException | ParserConfigurationException
        | IllegalStateException e) {
      throw new SplitMergeException("Error during XLIFF split operation", e);
    }
  }

  /**
   * Merges XLIFF chunk files back into a single XLIFF file.
   * 
   * @param originalXliff The original XLIFF file (used for structure template and encoding)
   * @param chunksFolder The folder containing chunk files
   * @param outputFile The output file for the merged XLIFF
   * @throws SplitMergeException If an error occurs during merging
   */
  public void mergeXliff(Path originalXliff, Path chunksFolder, Path outputFile)
      throws SplitMergeException {
    try {
      // Read encoding info from original file
      XmlEncodingInfo encodingInfo = new XmlEncodingInfo(StandardCharsets.UTF_8, false, null);
      try (InputStream is = Files.newInputStream(originalXliff)) {
        encodingInfo = XMLEncodingDetector.detectEncoding(is);
      }
      
      // Create a transformer handler to write to output file
      SAXTransformerFactory transformerFactory =
          (SAXTransformerFactory) TransformerFactory.newInstance();
      TransformerHandler handler = transformerFactory.newTransformerHandler();
      Transformer transformer = handler.getTransformer();
      transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, encodingInfo.charset().name());
      transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "no");
      // Unlike the chunks, the merged output keeps an XML declaration; the text before the root is
      // replaced afterwards.
      transformer.setOutputProperty(javax.xml.transform.OutputKeys.METHOD, "xml");
      
      // Open output stream with BOM if original had one
      try (OutputStream outputStream = Files.newOutputStream(outputFile)) {
        // Write BOM if original file had one and re-add it
        if (encodingInfo.hasBom()) {
          byte[] bomBytes = encodingInfo.getBomBytes();
          if (bomBytes != null && bomBytes.length > 0) {
            outputStream.write(bomBytes);
          }
        }
        handler.setResult(new StreamResult(outputStream));
        
        // Get list of chunk files in order
        List<Path> chunkFiles = findXliffChunkFiles(chunksFolder);
        
        // Create merge handler that will merge all chunks
        XliffMergeHandler mergeHandler = new XliffMergeHandler(handler, chunkFiles, allowMissingChunks);
        mergeHandler.setMaxTransUnitsPerChunk(maxTransUnitsPerChunk);
        
        // Parse the original XLIFF file to get the structure
        SAXParser parser = XMLUtil.createSAXParser(true);
        XMLReader reader = parser.getXMLReader();
        reader.setContentHandler(mergeHandler);
        reader.setDTDHandler(mergeHandler);
        reader.setEntityResolver(XMLUtil.createNoExternalEntityResolver());
        reader.setErrorHandler(mergeHandler);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", mergeHandler);
        reader.setProperty("http://xml.org/sax/properties/declaration-handler", mergeHandler);
        
        // Parse the file, skipping BOM if present
        try (InputStream inputStream = Files.newInputStream(originalXliff)) {
          // Skip BOM bytes if present to avoid parsing them twice
          if (encodingInfo.hasBom()) {
            byte[] bomBytes = encodingInfo.getBomBytes();
            if (bomBytes != null && bomBytes.length > 0) {
              long skipped = inputStream.skip(bomBytes.length);
              // Verify that all BOM bytes were successfully skipped
              if (skipped != bomBytes.length) {
                throw new SplitMergeException(
                  "Failed to skip BOM bytes: expected " + bomBytes.length + " but skipped " + skipped);
              }
            }
          }
          InputSource input = new InputSource(inputStream);
          input.setEncoding(encodingInfo.charset().name());
          reader.parse(input);
        }
      }
      
      // Extract text before root element from original file
      XmlTextBeforeRootExtractor.XmlTextBeforeRoot textBeforeRoot = 
          XmlTextBeforeRootExtractor.extractTextBeforeRoot(originalXliff);
      
      // Restore the text before the root element in the merged file
      XmlTextBeforeRootReplacer.replaceTextBeforeRoot(
          chunksFolder, outputFile, textBeforeRoot.textBeforeRoot(), encodingInfo);
      
    } catch (IOException | SAXException | ParserConfigurationException
        | TransformerConfigurationException e) {
      throw new SplitMergeException("Error during XLIFF merge operation", e);
    }
  }
  
  /**
   * Finds all XLIFF chunk files in the given folder, sorted by name.
   */
  private static List<Path> findXliffChunkFiles(Path chunksFolder) throws SplitMergeException {
    // Only direct children are listed, and every .xlf or .xliff file there is taken as a chunk.
    try (Stream<Path> stream = Files.list(chunksFolder)) {
      // Because '.' sorts before '_', a file's first chunk precedes its later ones: file_001.xlf,
      // file_001_chunk_001.xlf, file_002.xlf.
      List<Path> chunkFiles = stream
        .filter(path -> path.toString().endsWith(".xlf") || path.toString().endsWith(".xliff"))
        .sorted()
        .toList();
      
      // An empty folder is an error even when allowMissingChunks is set.
      if (chunkFiles.isEmpty()) {
        throw new SplitMergeException("No XLIFF chunk files found in " + chunksFolder);
      }
      
      return chunkFiles;
    } catch (IOException e) {
      throw new SplitMergeException("Error reading chunk files from " + chunksFolder, e);
    }
  }
}
