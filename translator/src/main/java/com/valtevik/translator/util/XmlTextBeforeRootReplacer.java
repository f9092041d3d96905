package com.valtevik.translator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.extern.slf4j.Slf4j;

/**
 * Replaces the text/comments/PIs/whitespace occurring before the document root element start tag.
 * Preserves the root start tag and everything after.
 */
@Slf4j
public final class XmlTextBeforeRootReplacer {

  private XmlTextBeforeRootReplacer() {}

  /**
   * Replaces the prolog text before the root element, without writing a BOM.
   * 
   * @param tempDir The directory where temporary files are created
   * @param xmlFile The XML file to modify
   * @param replacementText The text that should appear before the root element
   * @throws IOException if file operations fail
   */
  public static void replaceTextBeforeRoot(Path tempDir, Path xmlFile,
      String replacementText) throws IOException {
    // With null encoding info no BOM is written and none is skipped.
    replaceTextBeforeRoot(tempDir, xmlFile, replacementText, null);
  }

  /**
   * Replaces the prolog text before the root element while preserving the original encoding and
   * BOM.
   * 
   * @param tempDir The directory where temporary files are created
   * @param xmlFile The XML file to modify
   * @param replacementText The text that should appear before the root element
   * @param encodingInfo The encoding information (if {@code null} is given no BOM is preserved)
   * @throws IOException if file operations fail
   */
  public static void replaceTextBeforeRoot(Path tempDir, Path xmlFile, String replacementText,
      XmlEncodingInfo encodingInfo) throws IOException {
    // Extract old prolog info
    XmlTextBeforeRootExtractor.XmlTextBeforeRoot extracted =
        XmlTextBeforeRootExtractor.extractTextBeforeRoot(xmlFile);

    // The charset comes from the extractor, not from encodingInfo; old and new prologs are both
    // measured in it.
    Charset encoding = extracted.encoding();
    // Encode new text using the same charset
    byte[] newProlog = replacementText.getBytes(encoding);
    // Determine number of bytes of the old prolog text
    int oldPrologLength = extracted.textBeforeRoot().getBytes(encoding).length;

    // The file is rebuilt in tempDir and moves over xmlFile only after the full copy has
    // succeeded.
    Path temp = Files.createTempFile(tempDir, xmlFile.getFileName().toString(), ".tmp");
    try (OutputStream out = Files.newOutputStream(temp);
        InputStream in = Files.newInputStream(xmlFile)) {

      if (encodingInfo != null && encodingInfo.hasBom()) {
        byte[] bom = encodingInfo.getBomBytes();
        if (bom != null) {
          out.write(bom);
        }
      }
      // If no root was found the old prolog is empty, so the new text goes ahead of all original
      // bytes after the BOM.
      out.write(newProlog);

      // Skip old prolog: BOM (if present) + text before root
      long toSkip = oldPrologLength;
      // The extractor's text excludes the BOM, so its length is added; with a UTF-8 BOM the
      // example skips 25 bytes.
      if (encodingInfo != null && encodingInfo.hasBom()) {
        byte[] bomBytes = encodingInfo.getBomBytes();
        if (bomBytes != null && bomBytes.length > 0) {
          toSkip += bomBytes.length;
        }
      }
      byte[] buffer = new byte[8192];
      // A read may return fewer bytes than requested, hence the loop; hitting the end means the
      // skip count exceeds the file size.
      while (toSkip > 0) {
        int toRead = (int) Math.min(buffer.length, toSkip);
        int bytesRead = in.read(buffer, 0, toRead);
        if (bytesRead == -1) {
          throw new IOException("Unexpected end of file while skipping old prolog");
        }
        toSkip -= bytesRead;
      }
      // Copy remaining bytes (root start tag and subsequent data)
      int len;
      while ((len = in.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
    } catch (IOException e) {
      Files.deleteIfExists(temp);
      throw e;
    }
    Files.move(temp, xmlFile, StandardCopyOption.REPLACE_EXISTING);
  }
}
