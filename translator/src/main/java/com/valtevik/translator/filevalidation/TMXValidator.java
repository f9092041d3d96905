/*
 * Validates a TMX file with a validating, namespace-aware SAX parse against a TMX 1.4 DTD loaded
 * from the classpath. The path method turns away a null or root path, a missing file and a name
 * without a .tmx extension, reads the charset, then streams the file into parseWithDTD.
 * injectDoctypeIfNeeded splices a DOCTYPE naming tmx14.dtd into the bytes when the header lacks
 * one, and the entity resolver answers that name with the bundled resource. Errors, fatal errors
 * and parse exceptions all become messages in one ErrorCollector whose list forms the result.
 */
package com.valtevik.translator.filevalidation;

import com.valtevik.translator.util.XMLEncodingDetector;
import com.valtevik.translator.util.XmlEncodingInfo;
import com.valtevik.translator.util.XmlTextBeforeRootExtractor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.extern.slf4j.Slf4j;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Entry point for validating the structure and schema of TMX files.
 */
@Slf4j
public final class TMXValidator {

  private TMXValidator() {
  }

  public static TMXValidationResult validate(Path tmxFile) {
    // A root path such as / has no file name, so it is rejected here because the extension check
    // below reads that name.
    if (tmxFile == null || tmxFile.getFileName() == null) {
      return TMXValidationResult.of(Arrays.asList(new TMXValidationMessage(TMXValidationIssueType.FATAL,
          "TMX file path cannot be null", -1, -1)));
    }

    if (!Files.exists(tmxFile)) {
      return TMXValidationResult.of(Arrays.asList(new TMXValidationMessage(TMXValidationIssueType.FATAL,
          "TMX file does not exist: " + tmxFile, -1, -1)));
    }

    String fileName = tmxFile.getFileName().toString().toLowerCase(Locale.ROOT);
    if (!fileName.endsWith(".tmx")) {
      return TMXValidationResult.of(Arrays.asList(new TMXValidationMessage(TMXValidationIssueType.FATAL,
          "TMX files must use the .tmx extension: " + tmxFile, -1, -1)));
    }

    Charset encoding = StandardCharsets.UTF_8;

    try {
      // This charset decodes the header and encodes the inserted DOCTYPE; if reading it fails, the
      // result is one FATAL message with line and column -1.
      encoding = XmlTextBeforeRootExtractor.extractEncoding(tmxFile);
    } catch (IOException e) {
      return TMXValidationResult.of(Arrays.asList(new TMXValidationMessage(TMXValidationIssueType.FATAL,
              "Error when validating TMX file: " + e.getMessage(), -1, -1)));
    }

    TMXValidationResult result;
    try (InputStream is = Files.newInputStream(tmxFile)) {
      // The file URI is the parse's system id, used in error locations and as the base against
      // which the relative DTD name is resolved.
      result = validate(is, tmxFile.toUri().toString(), encoding);
    } catch (IOException e) {
      List<TMXValidationMessage> fatalErrors = new ArrayList<>();
      fatalErrors.add(new TMXValidationMessage(TMXValidationIssueType.FATAL,
          "I/O error while reading TMX file: " + e.getMessage(), -1, -1));
      result = TMXValidationResult.of(fatalErrors);
    }
    return result;
  }

  private static TMXValidationResult validate(InputStream tmxStream, String systemId, Charset encoding) {
    if (tmxStream == null) {
      throw new IllegalArgumentException("TMX InputStream cannot be null");
    }

    ParseOutcome parseOutcome = parseWithDTD(tmxStream, systemId, encoding);
    return TMXValidationResult.of(parseOutcome.fatalErrors());
  }

  private static ParseOutcome parseWithDTD(InputStream is, String systemId, Charset encoding) {
    ErrorCollector collector = new ErrorCollector();

    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      // Validation makes the parser check the document against its DTD, reporting each violation
      // to the error handler while parsing continues.
      factory.setValidating(true);
      // setFeature only logs a feature the factory rejects, so on such a parser that setting keeps
      // its default.
      setFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // DOCTYPE declarations stay allowed and the external DTD is loaded, since that DTD is the
      // grammar validation uses.
      setFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", false);
      setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
      setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
      setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", true);

      SAXParser parser = factory.newSAXParser();
      XMLReader reader = parser.getXMLReader();
      reader.setContentHandler(new DefaultHandler());
      reader.setEntityResolver(localTmxEntityResolver());
      reader.setErrorHandler(collector);

      // The DOCTYPE is added before parsing so the validating parse has a DTD even for files that
      // declare none.
      InputStream wrappedStream = injectDoctypeIfNeeded(is, encoding);
      InputSource inputSource = new InputSource(wrappedStream);
      if (systemId != null) {
        inputSource.setSystemId(systemId);
      }

      reader.parse(inputSource);
    } catch (SAXParseException e) {
      // The parser reports a fatal error to the collector and then throws it; matching line,
      // column and text keeps it from being listed twice.
      if (!collector.hasFatalMessage(e)) {
        collector.addFatal(new TMXValidationMessage(TMXValidationIssueType.FATAL, e.getMessage(),
            e.getLineNumber(), e.getColumnNumber()));
      }
    } catch (ParserConfigurationException | SAXException e) {
      collector.addFatal(new TMXValidationMessage(TMXValidationIssueType.FATAL,
          "TMX parsing error: " + e.getMessage(), -1, -1));
    } catch (IOException e) {
      collector.addFatal(new TMXValidationMessage(TMXValidationIssueType.FATAL,
          "I/O error while reading TMX content: " + e.getMessage(), -1, -1));
    }

    return new ParseOutcome(collector.getFatalErrors());
  }

  /**
   * Injects a DOCTYPE declaration into the stream if it is missing.
   * 
   * @param is       The input stream
   * @param encoding The encoding of the stream
   * @return A stream that includes the injected DOCTYPE if needed
   * @throws IOException If an I/O error occurs
   */
  static InputStream injectDoctypeIfNeeded(InputStream is, Charset encoding) throws IOException {
    if (!is.markSupported()) {
      is = new BufferedInputStream(is);
    }

    // Only the BOM bytes are used: their count is where header decoding starts, and they stay at
    // the front of the output.
    XmlEncodingInfo encodingInfo = XMLEncodingDetector.detectEncoding(is);
    byte[] bomBytes = encodingInfo.getBomBytes();
    int bomLength = bomBytes.length;

    // Read the first few bytes to check for DOCTYPE
    // We assume TMX root is near the top.
    is.mark(512);
    // Up to 512 bytes are read once and the stream is reset to its mark, so the header is
    // inspected and then replayed; bytes past what this read returns are not searched.
    byte[] header = new byte[512];
    int bytesRead = is.read(header);
    is.reset();

    if (bytesRead > 0) {
      int contentStart = bomLength;
      // Example: a UTF-8 file with a three-byte BOM and 200 bytes read has its last 197 bytes
      // decoded.
      String headerStr = new String(header, contentStart, bytesRead - contentStart, encoding);

      if (headerStr.contains("<!DOCTYPE")) {
        return is;
      }

      // findXmlDeclarationEnd gives a character index into the decoded header; it is turned into
      // the byte count of those characters, which is added to the BOM length below.
      int insertPos = findXmlDeclarationEnd(headerStr);
      // Example: for <?xml version="1.0"?> then a newline and <tmx, the declaration ends at
      // character 21, also 21 bytes in UTF-8.
      insertPos = headerStr.substring(0, insertPos).getBytes(encoding).length;

      // The two line breaks put the DOCTYPE on its own line, so parser positions after the
      // insertion point are two lines further down than in the file.
      String doctype = "\n<!DOCTYPE tmx SYSTEM \"tmx14.dtd\">\n";

      ByteArrayInputStream doctypeStream = new ByteArrayInputStream(doctype.getBytes(encoding));

      if (bomLength > 0) {
        ByteArrayInputStream bomStream = new ByteArrayInputStream(bomBytes);
        int byteInsertPos = bomLength + insertPos;
        // The prefix, BOM through declaration, is used only when a declaration ends inside the
        // bytes read; skip then moves the reset stream past those bytes so none repeat.
        if (insertPos > 0 && byteInsertPos < bytesRead) {
          ByteArrayInputStream prefixStream = new ByteArrayInputStream(Arrays.copyOfRange(header, 0, byteInsertPos));
          is.skip(byteInsertPos);
          return new SequenceInputStream(new SequenceInputStream(prefixStream, doctypeStream), is);
        } else {
          // With no usable declaration the BOM is re-emitted, the DOCTYPE follows, and the stream
          // resumes just after its BOM.
          is.skip(bomLength);
          return new SequenceInputStream(new SequenceInputStream(bomStream, doctypeStream), is);
        }
      } else {
        // Example: no BOM, insertPos 21 and 200 bytes read give those 21 bytes, the DOCTYPE, then
        // the stream from byte 21.
        if (insertPos > 0 && insertPos < bytesRead) {
          ByteArrayInputStream prefixStream = new ByteArrayInputStream(Arrays.copyOfRange(header, 0, insertPos));
          is.skip(insertPos);
          return new SequenceInputStream(new SequenceInputStream(prefixStream, doctypeStream), is);
        } else {
          return new SequenceInputStream(doctypeStream, is);
        }
      }
    }

    return is;
  }

  /**
   * Finds the end of the XML declaration in the given string.
   * 
   * @param headerStr The header string
   * @return The index of the end of the XML declaration, or 0 if not found
   */
  static int findXmlDeclarationEnd(String headerStr) {
    int xmlDeclarationEnd = 0;
    String trimmed = headerStr.trim();
    if (trimmed.toLowerCase(Locale.ROOT).startsWith("<?xml")) {
      int xmlDeclStart = headerStr.indexOf("<?xml");
      if (xmlDeclStart != -1) {
        int searchStart = xmlDeclStart + "<?xml".length();
        // Without a following ?> the result is 0 and the DOCTYPE goes before all content. Example:
        // two spaces then <?xml version="1.0"?> give 23.
        int closingPos = headerStr.indexOf("?>", searchStart);
        if (closingPos != -1) {
          xmlDeclarationEnd = closingPos + "?>" .length();
        }
      }
    }
    return xmlDeclarationEnd;
  }

  private static EntityResolver localTmxEntityResolver() {
    return (publicId, systemId) -> {
      // The parser passes a system id already resolved against the document URI, so only the end
      // of the name is matched.
      if (systemId != null && systemId.endsWith("tmx14.dtd")) {
        InputStream resourceStream = TMXValidator.class.getResourceAsStream("/tmx14.dtd");
        if (resourceStream != null) {
          InputSource source = new InputSource(resourceStream);
          source.setPublicId(publicId);
          source.setSystemId(systemId);
          return source;
        }
      }
      // Returning null leaves the parser to resolve the system id itself.
      return null;
    };
  }

  private static void setFeature(SAXParserFactory factory, String feature, boolean value) {
    try {
      factory.setFeature(feature, value);
    } catch (ParserConfigurationException | SAXException | IllegalArgumentException e) {
      log.debug("SAXParserFactory does not support feature {}", feature, e);
    }
  }

  private record ParseOutcome(List<TMXValidationMessage> fatalErrors) {
  }

  private static final class ErrorCollector extends DefaultHandler {
    private final List<TMXValidationMessage> fatalErrors = new ArrayList<>();

    @Override
    public void warning(SAXParseException e) {
      // Warnings are intentionally ignored.
    }

    @Override
    public void error(SAXParseException e) {
      fatalErrors.add(toMessage(TMXValidationIssueType.ERROR, e));
    }

    @Override
    public void fatalError(SAXParseException e) {
      // The parser throws after reporting this, which the duplicate check in parseWithDTD relies
      // on.
      fatalErrors.add(toMessage(TMXValidationIssueType.FATAL, e));
    }

    List<TMXValidationMessage> getFatalErrors() {
      return fatalErrors;
    }

    boolean hasFatalMessage(SAXParseException e) {
      return fatalErrors.stream()
          .anyMatch(message -> message.getLine() == e.getLineNumber()
              && message.getColumn() == e.getColumnNumber()
              && message.getMessage().equals(e.getMessage()));
    }

    void addFatal(TMXValidationMessage message) {
      fatalErrors.add(message);
    }

    private TMXValidationMessage toMessage(TMXValidationIssueType type, SAXParseException e) {
      return new TMXValidationMessage(type, e.getMessage(), e.getLineNumber(), e.getColumnNumber());
    }
  }
}
