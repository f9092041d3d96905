package com.valtevik.translator.filevalidation;

import com.valtevik.translator.util.TranslationUtil;
import com.valtevik.translator.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.IllformedLocaleException;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import lombok.extern.slf4j.Slf4j;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validates XLIFF files against the 1.2 schema requirements.
 * This validator parses the XLIFF file using a SAX parser and checks for compliance
 * with the XLIFF 1.2 schema without loading the file into memory.
 */
@Slf4j
public final class XliffFileValidator {

  /**
   * Private constructor to enforce utility class pattern.
   */
  private XliffFileValidator() {
  }

  /**
   * Validates an XLIFF file according to XLIFF 1.2 schema requirements.
   * 
   * The validation checks:
   * - File is parseable as XML
   * - Document contains one or more xliff elements
   * - Each xliff element has version attribute set to "1.2"
   * - The root xliff element declares namespace xmlns="urn:oasis:names:tc:xliff:document:1.2"
   * - Each file element has source-language and target-language with valid locale values
   * - Trans-unit elements have valid id attributes with unique values within their file element
   *
   * @param xliffFile Path to the XLIFF file to validate
   * @throws IllegalArgumentException if the file path is null or invalid
   */
  public static XliffValidationResponse validateXliff(Path xliffFile) {
    // Unlike the other failures, a null path or one without a file name throws instead of
    // returning a failure response.
    if (xliffFile == null || xliffFile.getFileName() == null) {
      throw new IllegalArgumentException("XLIFF file path cannot be null");
    }

    // Check file extension before attempting to parse
    String fileName = xliffFile.getFileName().toString().toLowerCase(Locale.ROOT);
    // The extension is matched ignoring case and checked before any parsing, so no version comes
    // with this failure.
    if (!fileName.endsWith(".xlf") && !fileName.endsWith(".xliff")) {
      log.debug("Invalid XLIFF file extension for file: {}", xliffFile);
      return XliffValidationResponse.failure(XliffValidationErrorCodes.INVALID_XLIFF_EXTENSION);
    }

    log.debug("Starting XLIFF validation for file: {}", xliffFile);

    // Declared outside the try so the SAXException branch can read the state the handler reached.
    XliffValidationHandler handler = null;
    XliffValidationResponse response = null;
    try {
      SAXParser parser = XMLUtil.createSAXParser(true);
      XMLReader reader = parser.getXMLReader();
      handler = new XliffValidationHandler();
      reader.setContentHandler(handler);
      reader.setDTDHandler(handler);
      reader.setEntityResolver(XMLUtil.createNoExternalEntityResolver());
      reader.setErrorHandler(handler);

      try (InputStream is = Files.newInputStream(xliffFile)) {
        // The handler is also the error handler. As a DefaultHandler it ignores warnings and
        // recoverable errors and rethrows fatal ones; those leave the handler valid and end as
        // PARSING_ERROR.
        reader.parse(new InputSource(is));
      }
      if (handler.isValid()) {
        // A parse that completes means the root carried version "1.2" and a file element was seen,
        // so success() receives a non-blank version.
        response = XliffValidationResponse.success(handler.getXliffVersion());
      } else {
        log.warn("XLIFF file validation failed: {}", xliffFile);
        XliffValidationErrorCodes errorCode = handler.getErrorCode();
        String detectedVersion = handler.getDetectedXliffVersion();
        if (detectedVersion != null) {
          response = XliffValidationResponse.failureWithDetectedVersion(errorCode, detectedVersion);
        } else {
          response = XliffValidationResponse.failure(errorCode);
        }
      }
        } catch (SAXException e) {
            // Check if this is an early exit from our validation logic or a genuine parsing error
            if (handler != null && !handler.isValid()) {
                // This is an early exit from validation - the handler already has an error code
                if (log.isDebugEnabled()) {
                    log.debug("XLIFF validation failed and parsing stopped early: {}", e.getMessage());
                }
                // failValidation sets the error code before it throws, so the code is never null
                // here.
                XliffValidationErrorCodes errorCode = handler.getErrorCode();
                String detectedVersion = handler.getDetectedXliffVersion();
                if (detectedVersion != null) {
                    response = XliffValidationResponse.failureWithDetectedVersion(errorCode, detectedVersion);
                } else {
                    response = XliffValidationResponse.failure(errorCode);
                }
            } else {
                // This is a genuine parsing error
                if (log.isWarnEnabled()) {
                    log.warn("Error parsing XLIFF file during validation: {}", e.getMessage(), e);
                }
                // Parser errors leave the handler valid, which is how they are told apart from a
                // stop raised by failValidation.
                response = XliffValidationResponse.failure(XliffValidationErrorCodes.PARSING_ERROR);
            }
        } catch (IOException | ParserConfigurationException e) {
      if (log.isWarnEnabled()) {
        log.warn("Error parsing XLIFF file during validation: {}", e.getMessage(), e);
      }
      response = XliffValidationResponse.failure(XliffValidationErrorCodes.PARSING_ERROR);
    }

    return response;
  }

  /**
   * SAX event handler for XLIFF validation.
   * This handler collects the necessary information during parsing and stops
   * as soon as an error is detected.
   */
  private static class XliffValidationHandler extends DefaultHandler {
    /**
     * Starts true and is set false only in failValidation, which then always throws, so parsing
     * stops at the first broken rule.
     */
    private boolean valid = true;
    private XliffValidationErrorCodes errorCode;
    private String xliffVersion;
    private boolean insideRootElement;
    /**
     * Incremented for every start tag and decremented for every end tag, so depth 1 is always the
     * document element.
     */
    private int elementDepth;
    private boolean hasXliffNamespace;
    private boolean hasFileElement;
    /**
     * Null outside a file element. A new set is created for each file, so id uniqueness is scoped
     * to one file.
     */
    private Set<String> transUnitIds;

    // Track being inside file/body for trans-unit elements
    private boolean insideFileElement;
    /**
     * Can become true only inside a file element, so when it is true transUnitIds is not null.
     */
    private boolean insideBodyElement;

    XliffValidationHandler() {
    }

    /**
     * Returns whether the XLIFF file is valid according to XLIFF 1.2 requirements.
     * 
     * @return true if the file is valid, false otherwise
     */
    public boolean isValid() {
      return valid;
    }

    /**
     * Returns the specific error code if validation failed.
     * 
     * @return the error code, or null if validation passed
     */
    public XliffValidationErrorCodes getErrorCode() {
      return errorCode;
    }

    /**
     * Returns the XLIFF version found in the root xliff element.
     * 
     * @return the xliff version, or null if not found
     */
    public String getXliffVersion() {
      // Null whenever validation failed. getDetectedXliffVersion keeps the value for error
      // reports.
      return isValid() ? xliffVersion : null;
    }

    /**
     * Returns the detected XLIFF version (even if invalid).
     * This is used for error reporting when validation fails.
     * 
     * @return the detected version, or null if not found
     */
    public String getDetectedXliffVersion() {
      return xliffVersion;
    }

    /**
     * Marks the validation as failed and stops parsing by throwing a SAXException.
     * This prevents parsing the entire document unnecessarily.
     *
     * @throws SAXException to stop parsing immediately
     */
    private void failValidation(XliffValidationErrorCodes errorCode, String message) throws SAXException {
      valid = false;
      this.errorCode = errorCode;
      // The message only reaches the debug log; callers see the error code.
      throw new SAXException(message);
    }

    /**
     * SAX reports a declaration before the start of the element that carries it, so the root's own
     * declaration is known when the root is checked. Only the URI is compared, so any prefix
     * counts.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      // Check for XLIFF 1.2 namespace declaration
      if ("urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
        hasXliffNamespace = true;
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      elementDepth++;

      // Tested first, so a root named "file" or "trans-unit" is rejected as a wrong root instead
      // of matching a branch below.
      if (elementDepth == 1) {
        // Root element must be "xliff"
        handleRootElementStart(localName, attributes);
      } else if (insideRootElement && "file".equals(localName) && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
        // File element with the correct namespace
        handleFileElementStart(attributes);
      } else if (insideFileElement && "body".equals(localName)
          && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
        // Body element inside file with the correct namespace
        insideBodyElement = true;
      } else if (insideRootElement && "trans-unit".equals(localName)
          && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
        // Trans-unit anywhere inside root with the correct namespace
        handleTransUnitElementStart(attributes);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // Checked before the decrement, so depth 1 here means the document element is closing.
      if (elementDepth == 1 && "xliff".equals(localName)) {
        insideRootElement = false;
      } else if (insideFileElement && "file".equals(localName) &&
          "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
        // End of file element
        insideFileElement = false;
        insideBodyElement = false;
        // The same id may appear again in a different file element.
        transUnitIds = null; // Reset for next file element
      } else if (insideBodyElement && "body".equals(localName) &&
          "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
        // End of body element
        insideBodyElement = false;
      }

      elementDepth--;
    }

    @Override
    public void endDocument() throws SAXException {
      // Validate that at least one file element was found
      if (!hasFileElement) {
        failValidation(XliffValidationErrorCodes.NO_FILE_ELEMENT,
            "No file element found in XLIFF document");
      }
    }

    private void handleRootElementStart(String localName, Attributes attributes) throws SAXException {
      // Only the local name is compared here. The namespace is checked through hasXliffNamespace.
      if (!"xliff".equals(localName)) {
        failValidation(XliffValidationErrorCodes.INVALID_ROOT_ELEMENT,
            "Invalid root element: expected 'xliff', found '" + localName + "'");
      }

      // Check version attribute
      String version = attributes.getValue("version");
      // The match is exact, so "1.20" or " 1.2" fail, and a missing attribute gives null. The
      // found value is stored first so the failure response can report it.
      if (!"1.2".equals(version)) {
        xliffVersion = version;
        failValidation(XliffValidationErrorCodes.INVALID_VERSION,
            "Invalid xliff version: expected '1.2', found '" + version + "'");
      }
      xliffVersion = version;
      // Check that the namespace was declared
      if (!hasXliffNamespace) {
        // Checked after the version, so a root with a wrong version reports INVALID_VERSION even
        // if the namespace is also missing.
        failValidation(XliffValidationErrorCodes.MISSING_XLIFF_NAMESPACE,
            "XLIFF 1.2 namespace not declared: expected 'urn:oasis:names:tc:xliff:document:1.2'");
      }

      insideRootElement = true;
    }

    private void handleFileElementStart(Attributes attributes) throws SAXException {
      hasFileElement = true;
      insideFileElement = true;
      insideBodyElement = false; // Reset body state for new file
      transUnitIds = new HashSet<>(); // Reset trans-unit IDs for new file element
      // Validate required attributes: source-language and target-language
      validateFileLanguages(attributes);
    }

    private void handleTransUnitElementStart(Attributes attributes) throws SAXException {
      // Check that trans-unit is inside file element and body
      if (!insideBodyElement) {
        // Also raised for a trans-unit directly under xliff, or under file but outside body.
        failValidation(XliffValidationErrorCodes.TRANS_UNIT_OUTSIDE_FILE,
            "Trans-unit element found outside of file body element");
      }
      // Validate id attribute: must be present, not empty/whitespace, and unique
      validateTransUnitId(attributes);
    }

    private void validateFileLanguages(Attributes attributes) throws SAXException {
      String sourceLanguage = attributes.getValue("source-language");
      String targetLanguage = attributes.getValue("target-language");
      // Both attributes are required, and a missing one fails the same way as an invalid one.
      if (!isValidLanguageCode(sourceLanguage) || !isValidLanguageCode(targetLanguage)) {
        failValidation(XliffValidationErrorCodes.INVALID_FILE_LANGUAGES,
            "Invalid language attributes for file element: source-language='" +
                sourceLanguage + "', target-language='" + targetLanguage + "'");
      }
    }

    private void validateTransUnitId(Attributes attributes) throws SAXException {
      String id = attributes.getValue("id");
      // Check if id attribute is present and not empty/whitespace
      if (id == null || TranslationUtil.isBlank(id)) {
        failValidation(XliffValidationErrorCodes.MISSING_TRANS_UNIT_ID,
            "Trans-unit element missing required id attribute");
      }

      // failValidation throws for a null or blank id, so id is set here. Ids are trimmed before
      // comparison, so "a" and " a " count as duplicates.
      String trimmedId = id.trim();
      // transUnitIds is set, since the trans-unit passed the body check above.
      if (transUnitIds.contains(trimmedId)) {
        failValidation(XliffValidationErrorCodes.DUPLICATE_TRANS_UNIT_ID,
            "Duplicate trans-unit id '" + trimmedId + "' found within the same file element");
      }
      transUnitIds.add(trimmedId);
    }

    /**
     * Validates if a language code is in proper locale format (e.g., "en-us", "fr",
     * "ro-ro").
     *
     * @param languageCode the language code to validate
     * @return true if the language code is valid, false otherwise
     */
    private static boolean isValidLanguageCode(String languageCode) {
      if (languageCode == null || TranslationUtil.isBlank(languageCode)) {
        return false;
      }
      // Trim whitespace before validation
      String trimmedCode = languageCode.trim();
      // Use Java's Locale API to validate language codes
      try {
        // Surrounding whitespace is tolerated, so " en-US " is checked as "en-US".
        Locale locale = Locale.forLanguageTag(trimmedCode);
        // Only allow if the language part is not empty
        String language = locale.getLanguage();
        // Accepted when forLanguageTag yields a non-empty language; for example, "ro-RO" gives
        // "ro".
        return language != null && !language.isEmpty();
      } catch (IllformedLocaleException e) {
        // Invalid language codes are logged at DEBUG level
        log.debug("Invalid language code: {}. Error: {}", languageCode, e);
        return false;
      }
    }

  }
}
