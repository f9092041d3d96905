package com.valtevik.translator.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import lombok.extern.slf4j.Slf4j;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extracts the text/comments/PIs/whitespace occurring before the document root element start tag,
 * together with offset-based accurate slicing and encoding detection.
 */
@Slf4j
public final class XmlTextBeforeRootExtractor {

  private XmlTextBeforeRootExtractor() {}

  /**
   * textBeforeRoot never contains a BOM; rootStartOffset is a char index into the BOM-stripped
   * text, or -1 when no root was located or extraction failed.
   */
  public record XmlTextBeforeRoot(String textBeforeRoot, Charset encoding, int rootStartOffset) {}

  public static XmlTextBeforeRoot extractTextBeforeRoot(Path xmlFile) {
    try {
      // Use a streaming SAX parse to find the position of the first startElement.
      RootLocatorHandler handler = new RootLocatorHandler();
      SAXParser parser = XMLUtil.createSAXParser(false);
      // Recoverable errors are only logged, while fatal ones abort the parse and lead to the
      // fallback below.
      parser.getXMLReader().setErrorHandler(handler);

      try (InputStream in = Files.newInputStream(xmlFile)) {
        try {
          // A normal return means no start tag was reported; finding the root always ends in
          // StopParsingException.
          parser.parse(new InputSource(in), handler);
        } catch (StopParsingException e) {
          // Expected while interrupting parsing upon the first startElement.
        }
      }

      // Detect encoding and read content as text using that charset.
      Charset encoding = extractEncoding(xmlFile);
      // Both fields remain -1 unless startElement ran.
      if (handler.line <= 0 || handler.column <= 0) {
        // No root found (weird file). Return empty prefix.
        return new XmlTextBeforeRoot("", encoding, -1);
      }

      String content = Files.readString(xmlFile, encoding);
      // Strip BOM on read if present.
      content = stripBom(content);

      // Example: for "<?x?>\n<root>" the locator gives line 2, column 7, which maps to index 12,
      // the end of the text.
      int offset = indexForLineAndColumn(content, handler.line, handler.column);
      if (offset < 0) {
        return new XmlTextBeforeRoot("", encoding, -1);
      }

      // Find exact '<' position from offset, as the SAX locator may point a few chars into the tag.
      int rootStart = findRootElementStart(content, offset);
      // Everything before the '<', including comments, PIs and any DOCTYPE, is returned unchanged.
      return new XmlTextBeforeRoot(content.substring(0, rootStart), encoding, rootStart);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      // Any parse or I/O failure yields an empty prefix and offset -1 instead of an exception.
      log.error("Failed to extract text before root from {}: {}", xmlFile, e.getMessage(), e);
      // Fallback: try to detect encoding for consistent behavior
      try {
        Charset encoding = extractEncoding(xmlFile);
        return new XmlTextBeforeRoot("", encoding, -1);
      } catch (IOException ioException) {
        // If even that fails, fallback to UTF-8
        return new XmlTextBeforeRoot("", StandardCharsets.UTF_8, -1);
      }
    }
  }

  private static int findRootElementStart(String content, int approximateOffset) {
    // Scan backwards from approximateOffset to find the nearest '<' char
    // Ensures we include the full '<' and not start midway through the tag name.
    if (approximateOffset >= content.length()) {
      // Covers a position just past the last character. In the example, 12 is clamped to 11 and
      // the scan stops at index 6.
      approximateOffset = content.length() - 1;
    }
    if (approximateOffset < 0) {
      return 0;
    }
    // Well-formed attribute values cannot contain '<', so the nearest '<' going back is the start
    // of the root tag.
    for (int i = approximateOffset; i >= 0; i--) {
      if (content.charAt(i) == '<') {
        return i;
      }
    }
    // If not found (should not happen), return approximate offset clamp
    return approximateOffset;
  }

  /*
   * Extracts the encoding from XML declaration or BOM.
   *
   * @param xmlFile path to the XML file
   * @return the encoding (BOM takes precedence over declaration, defaults to UTF-8)
   * @throws IOException if the file cannot be read
   */
  public static Charset extractEncoding(Path xmlFile) throws IOException {
    // Same rules as XMLEncodingDetector.detectEncoding, but UTF-32 marks are also recognised and
    // only the charset is returned.
    try (InputStream in = Files.newInputStream(xmlFile)) {
      byte[] buffer = new byte[1024];
      int bytesRead = in.read(buffer);

      if (bytesRead == -1) {
        return StandardCharsets.UTF_8;
      }

      // 1) BOM detection (highest priority)
      BomDetectionResult bomResult = detectBom(buffer, bytesRead);
      Charset detectedCharset = bomResult.charset;
      int contentStart = bomResult.bomLength;

      // 2) XML declaration detection
      String header = new String(buffer, contentStart, bytesRead - contentStart, detectedCharset);
      int xmlDeclStart = header.indexOf("<?xml");
      if (xmlDeclStart == -1) {
        return detectedCharset;
      }

      int xmlDeclEnd = header.indexOf("?>", xmlDeclStart);
      if (xmlDeclEnd == -1) {
        return detectedCharset;
      }

      String xmlDecl = header.substring(xmlDeclStart, xmlDeclEnd + 2);
      Pattern encodingPattern =
          Pattern.compile("encoding\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
      Matcher matcher = encodingPattern.matcher(xmlDecl);
      if (matcher.find()) {
        String declared = matcher.group(1);
        try {
          Charset declaredCharset = Charset.forName(declared);
          if (bomResult.bomLength > 0) {
            // If BOM present, prefer BOM but warn on conflicts
            if (!declaredCharset.equals(detectedCharset)) {
              log.warn("Declared encoding '{}' conflicts with BOM '{}'; using BOM.", declaredCharset,
                  detectedCharset);
            }
            return detectedCharset;
          }
          // Without a BOM, a valid declaration wins over the UTF-8 default.
          return declaredCharset;
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
          log.warn("Invalid encoding '{}' in XML declaration, using BOM/default: {}", declared,
              detectedCharset);
          return detectedCharset;
        }
      }

      return detectedCharset;
    }
  }

  private static BomDetectionResult detectBom(byte[] buffer, int length) {
    if (length < 2) {
      return new BomDetectionResult(StandardCharsets.UTF_8, 0);
    }

    // UTF-32 has priority, check before UTF-16 to avoid misdetection
    if (length >= 4) {
      // UTF-32 BE
      if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x00 && buffer[2] == (byte) 0xFE
          && buffer[3] == (byte) 0xFF) {
        log.warn("Detected UTF-32BE BOM which is unsupported by standard Java charsets; "
            + "falling back to UTF-8.");
        // The 4 mark bytes are skipped and the remaining header bytes are decoded as UTF-8.
        return new BomDetectionResult(StandardCharsets.UTF_8, 4);
      }
      // UTF-32 LE
      if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE && buffer[2] == (byte) 0x00
          && buffer[3] == (byte) 0x00) {
        log.warn("Detected UTF-32LE BOM which is unsupported by standard Java charsets; "
            + "falling back to UTF-8.");
        return new BomDetectionResult(StandardCharsets.UTF_8, 4);
      }
    }

    // UTF-8
    if (length >= 3 && buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB
        && buffer[2] == (byte) 0xBF) {
      return new BomDetectionResult(StandardCharsets.UTF_8, 3);
    }

    // UTF-16BE
    if (buffer[0] == (byte) 0xFE && buffer[1] == (byte) 0xFF) {
      return new BomDetectionResult(Charset.forName("UTF-16BE"), 2);
    }

    // UTF-16LE
    if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE) {
      return new BomDetectionResult(Charset.forName("UTF-16LE"), 2);
    }

    // No BOM
    return new BomDetectionResult(StandardCharsets.UTF_8, 0);
  }

  private record BomDetectionResult(Charset charset, int bomLength) {
  }

  private static String stripBom(String content) {
    // Only a single leading U+FEFF is removed.
    if (!content.isEmpty() && content.charAt(0) == '\uFEFF') {
      return content.substring(1);
    }
    return content;
  }

  /**
   * Lines and columns are 1-based, as SAX reports them. "\r\n" counts as one break, so the char
   * after it is column 1 of the next line. Returns -1 when the position lies beyond the text.
   */
  private static int indexForLineAndColumn(String text, int line, int column) {
    // Accurate mapping from (line, column) -> string index.
    // Treat CR, LF, and CRLF as line breaks.
    int currentLine = 1;
    int currentColumn = 1;
    for (int i = 0; i < text.length(); i++) {
      if (currentLine == line && currentColumn == column) {
        return i;
      }
      char c = text.charAt(i);
      if (c == '\r') {
        currentLine++;
        currentColumn = 1;
        if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
          i++; // skip LF in CRLF pair
        }
      } else if (c == '\n') {
        currentLine++;
        currentColumn = 1;
      } else {
        currentColumn++;
      }
    }
    // The position may be right after the last character (e.g. a root start tag ending the file).
    if (currentLine == line && currentColumn == column) {
      return text.length();
    }
    return -1;
  }

  /**
   * Records the position of the first start tag, which is the root, then aborts the parse.
   */
  private static class RootLocatorHandler extends DefaultHandler {
    private Locator locator;
    int line = -1;
    int column = -1;

    @Override
    public void setDocumentLocator(Locator locator) {
      this.locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      if (line == -1) {
        // The locator reports where the start-tag event's text ends, usually just after '>', which
        // is why findRootElementStart scans backwards.
        line = locator.getLineNumber();
        column = locator.getColumnNumber();
        // Stop parsing early; we have what we need.
        throw new StopParsingException();
      }
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
      log.warn("SAX parse warning: {}", e.getMessage());
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
      // Parsing continues after recoverable errors so the root can still be located.
      log.error("SAX parse error: {}", e.getMessage());
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
      log.error("SAX fatal parse error: {}", e.getMessage());
      // Rethrown to abort; extractTextBeforeRoot's catch turns this into an empty prefix with
      // offset -1.
      throw e;
    }
  }

  /**
   * Used only to leave the parse once the root is seen; extractTextBeforeRoot catches and ignores
   * it.
   */
  private static class StopParsingException extends SAXException {
    private static final long serialVersionUID = 1L;
  }
}
