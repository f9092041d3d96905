/*
 * Works out the charset of an XML byte stream from its first bytes: detectBom looks for a UTF-8 or
 * UTF-16 byte order mark, the bytes after it are decoded with that charset to find an encoding
 * attribute in the XML declaration, and the outcome is packed into an XmlEncodingInfo. A BOM
 * always wins over the declaration, while a valid declared encoding replaces the UTF-8 default
 * only when there is no BOM. The stream is marked before reading and reset afterwards.
 */
package com.valtevik.translator.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Encoding detector for XML stream. Marks the reading location, reads the first bytes of the
 * stream and resets it when done.
 */
@Slf4j
public final class XMLEncodingDetector {

  // Default constructor
  private XMLEncodingDetector() {
    // default
  }

  private static final int BUFFER_SIZE = 1024;
  /**
   * Captures the quoted value after encoding= with either quote style and in any case, so for
   * encoding="ISO-8859-1" group 1 is ISO-8859-1.
   */
  private static final Pattern ENCODING_PATTERN =
      Pattern.compile("encoding\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

  /**
   * Detects the encoding of an XML stream. Only a stream with mark support is reset; any other is
   * read through a buffer of its own and left past the bytes read, so the callers then open the
   * file again.
   */
  public static XmlEncodingInfo detectEncoding(InputStream inputStream) throws IOException {
    if (inputStream == null) {
      throw new IllegalArgumentException("inputStream must not be null");
    }

    InputStream stream =
        inputStream.markSupported() ? inputStream : new BufferedInputStream(inputStream);
    // The mark limit equals the buffer size, so the single read below cannot pass it and the reset
    // in finally stays valid.
    stream.mark(BUFFER_SIZE);

    try {
      byte[] buffer = new byte[BUFFER_SIZE];
      // One read may return fewer than 1024 bytes; if the closing ?> of the declaration is not
      // among them, no declared encoding is taken.
      int bytesRead = stream.read(buffer);

      if (bytesRead == -1) {
        return new XmlEncodingInfo(StandardCharsets.UTF_8, false, null);
      }

      BomDetectionResult bomResult = detectBom(buffer, bytesRead);
      Charset detectedCharset = bomResult.charset();
      int contentStart = bomResult.bomLength();

      // Starting after the BOM keeps the byte order mark out of the text searched for the
      // declaration.
      String header =
          new String(buffer, contentStart, bytesRead - contentStart, detectedCharset);

      String declaredEncoding = null;
      int xmlDeclStart = header.indexOf("<?xml");
      if (xmlDeclStart != -1) {
        int xmlDeclEnd = header.indexOf("?>", xmlDeclStart);
        if (xmlDeclEnd != -1) {
          String xmlDecl = header.substring(xmlDeclStart, xmlDeclEnd + 2);
          Matcher matcher = ENCODING_PATTERN.matcher(xmlDecl);
          if (matcher.find()) {
            declaredEncoding = matcher.group(1);

            try {
              Charset declaredCharset = Charset.forName(declaredEncoding);
              if (bomResult.bomLength() > 0) {
                if (!declaredCharset.equals(detectedCharset)) {
                  log.warn("Declared encoding '{}' conflicts with BOM '{}'; using BOM.",
                      declaredCharset.name(), detectedCharset.name());
                }
              } else {
                // With no BOM a valid declaration decides, so bytes carrying encoding="ISO-8859-1"
                // and no BOM give ISO-8859-1 with hasBom false.
                detectedCharset = declaredCharset;
              }
            } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
              log.warn("Invalid encoding '{}' in XML declaration, using BOM/default: {}",
                  declaredEncoding, detectedCharset.name());
            }
          }
        }
      }

      // declaredEncoding keeps the raw declared name even when the BOM overruled it or the name
      // was not a known charset.
      return new XmlEncodingInfo(detectedCharset, bomResult.bomLength() > 0, declaredEncoding);
    } finally {
      stream.reset();
    }
  }

  private static BomDetectionResult detectBom(byte[] buffer, int length) {
    // Fewer than two bytes cannot hold any of the marks checked below, so UTF-8 with no BOM is
    // returned.
    if (length < 2) {
      return new BomDetectionResult(StandardCharsets.UTF_8, 0);
    }

    // UTF-8 BOM
    if (length >= 3 && buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB
        && buffer[2] == (byte) 0xBF) {
      return new BomDetectionResult(StandardCharsets.UTF_8, 3);
    }

    // UTF-16 BE
    if (buffer[0] == (byte) 0xFE && buffer[1] == (byte) 0xFF) {
      return new BomDetectionResult(Charset.forName("UTF-16BE"), 2);
    }

    // UTF-16 LE
    if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE) {
      return new BomDetectionResult(Charset.forName("UTF-16LE"), 2);
    }

    // Default: no BOM
    return new BomDetectionResult(StandardCharsets.UTF_8, 0);
  }

  private record BomDetectionResult(Charset charset, int bomLength) {
  }
}
