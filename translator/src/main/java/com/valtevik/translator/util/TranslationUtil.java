package com.valtevik.translator.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.api.aiconnector.AIConnectorException;
import com.valtevik.translator.api.aiconnector.Message;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import retrofit2.HttpException;

/**
 * Helper methods shared by the translation engine.
 */
@Slf4j
public final class TranslationUtil {

  /**
   * Environment variable holding the OpenAI API key.
   */
  private static final String OPENAI_API_KEY_ENV = "OPENAI_API_KEY";

  private TranslationUtil() {
    // Utility class
  }

  /**
   * Recursively deletes a directory and all its contents.
   *
   * @param directory The directory (or file) to delete.
   * @throws IOException If the directory cannot be walked.
   */
  public static void delete(Path directory) throws IOException {
    // A missing directory is a no-op. An I/O error from the walk itself propagates to the
    // caller.
    if (Files.exists(directory)) {
      try (Stream<Path> walk = Files.walk(directory)) {
        walk.sorted((a, b) -> b.compareTo(a)) // Reverse order to delete files before directories
          .forEach(path -> {
            // A file that cannot be deleted is logged and skipped so the rest are
            // still attempted; its parent directories then stay behind.
            try {
              Files.delete(path);
            } catch (IOException e) {
              log.warn("Failed to delete {}", path, e);
            }
          });
      }
    }
  }

  /**
   * Copies a folder and its contents next to it, into a folder named after it with a
   * "_backup_" and time stamp suffix. A missing folder is not backed up.
   *
   * @param folder The folder to back up.
   * @throws IOException If the copy fails.
   */
  public static void backupFolder(Path folder) throws IOException {
    if (Files.exists(folder)) {
      Path backup = folder.resolveSibling(folder.getFileName() + "_backup_" + System.currentTimeMillis());
      try (Stream<Path> walk = Files.walk(folder)) {
        // Parents come before their children in the walk, so each directory exists before its
        // files are copied.
        for (Path path : (Iterable<Path>) walk::iterator) {
          Files.copy(path, backup.resolve(folder.relativize(path).toString()));
        }
      }
      log.debug("Backed up {} to {}", folder, backup);
    }
  }

  /**
   * Counts the characters of the given messages' contents.
   *
   * @param messages The messages.
   * @return The total number of characters.
   */
  public static long getCharacterNumbers(Message... messages) {
    long count = 0;
    for (Message message : messages) {
      if (message.getContent() != null) {
        count += message.getContent().length();
      }
    }
    return count;
  }

  /**
   * Retrieves a child element by its local name, ignoring the namespace prefix.
   *
   * @param parentElement     The parent element to search within.
   * @param expectedLocalName The local name of the child element to retrieve.
   * @return The child element if found, or null if no matching child is found.
   */
  public static Element getChildElementByLocalName(Element parentElement, String expectedLocalName) {
    if (parentElement == null || expectedLocalName == null) {
      return null;
    }

    NodeList children = parentElement.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        Element childElement = (Element) child;

        String localName = childElement.getLocalName();
        if (localName == null) {
          localName = childElement.getNodeName();
        }

        if (expectedLocalName.equals(localName)) {
          return childElement;
        }
      }
    }
    return null;
  }

  /**
   * Collects the trans-units of a &lt;file&gt; element that must be translated, in document order.
   * The rule is the one of {@link #shouldTranslateUnit(XliffTransUnitEvaluator)}.
   *
   * @param fileElement The &lt;file&gt; element.
   * @return The trans-units to translate, never null.
   */
  public static List<Element> getTU2Translate(Element fileElement) {
    List<Element> result = new ArrayList<>();
    NodeList transUnits = fileElement.getElementsByTagNameNS("*", XLIFFConstants.XLIFF_ELEM_TRANS_UNIT);
    for (int i = 0; i < transUnits.getLength(); i++) {
      Element transUnit = (Element) transUnits.item(i);
      if (shouldTranslateUnit(new DOMTransUnitEvaluator(transUnit, fileElement))) {
        result.add(transUnit);
      }
    }
    return result;
  }

  /**
   * Counts the trans-unit elements below the given element.
   *
   * @param element The element, for example the root of a translated chunk.
   * @return The number of trans-unit descendants.
   */
  public static int getTranslationUnitCount(Element element) {
    return element.getElementsByTagName(XLIFFConstants.XLIFF_ELEM_TRANS_UNIT).getLength();
  }

  /**
   * Checks if a string is null, empty or holds only white space.
   *
   * @param str The string.
   * @return true if the string is blank.
   */
  public static boolean isBlank(String str) {
    return str == null || str.isBlank();
  }

  /**
   * A trans-unit is translated when its translate flag (inherited from its groups, 'yes' by
   * default) is 'yes', it has a source, and it has no target or its target state is
   * 'needs-translation'.
   *
   * @param evaluator The evaluator of the trans-unit.
   * @return true if the trans-unit should be translated.
   */
  public static boolean shouldTranslateUnit(XliffTransUnitEvaluator evaluator) {
    return evaluator.getTranslateAttValue()
        && evaluator.hasSource()
        && (!evaluator.hasTarget() || evaluator.hasNeedsTranslationAtt());
  }

  /**
   * Reads the OpenAI API key from the OPENAI_API_KEY environment variable.
   *
   * @return The key, or an empty string when it is not set.
   */
  public static String detectOpenAIKey() {
    String key = System.getenv(OPENAI_API_KEY_ENV);
    return key != null ? key : "";
  }

  /**
   * Turns an HTTP error of the AI service into an {@link AIConnectorException}. The message and
   * code come from the error body when it holds an {@link AIError}, otherwise from the HTTP error.
   *
   * @param e         The HTTP error.
   * @param errorBody The error body, may be null.
   * @return The exception to throw.
   */
  public static AIConnectorException processHttpException(HttpException e, String errorBody) {
    String message = e.getMessage();
    String code = null;
    if (errorBody != null) {
      try {
        AIError aiError = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .readValue(errorBody, AIError.class);
        if (aiError != null && aiError.getErrorDetails() != null) {
          if (aiError.getErrorDetails().getMessage() != null) {
            message = aiError.getErrorDetails().getMessage();
          }
          code = aiError.getErrorDetails().getCode();
        }
      } catch (JsonProcessingException ex) {
        log.debug("Cannot parse the error body: {}", errorBody, ex);
      }
    }
    AIConnectorException exception = new AIConnectorException(message, e);
    exception.setCode(code);
    return exception;
  }

  /**
   * Evaluates a trans-unit element of a DOM document.
   */
  private static final class DOMTransUnitEvaluator implements XliffTransUnitEvaluator {

    private final Element transUnit;
    private final Element fileElement;

    DOMTransUnitEvaluator(Element transUnit, Element fileElement) {
      this.transUnit = transUnit;
      this.fileElement = fileElement;
    }

    @Override
    public boolean hasSource() {
      return getChildElementByLocalName(transUnit, XLIFFConstants.XLIFF_ELEM_SOURCE) != null;
    }

    @Override
    public boolean hasTarget() {
      return getChildElementByLocalName(transUnit, XLIFFConstants.XLIFF_ELEM_TARGET) != null;
    }

    @Override
    public boolean hasNeedsTranslationAtt() {
      Element target = getChildElementByLocalName(transUnit, XLIFFConstants.XLIFF_ELEM_TARGET);
      return target != null && XLIFFConstants.TARGET_STATE_NEEDS_TRANSLATION
          .equals(target.getAttribute(XLIFFConstants.XLIFF_ATTR_STATE));
    }

    /**
     * The innermost explicit translate attribute of the trans-unit or its groups wins, and only
     * "yes" gives true; without one the default is "yes".
     */
    @Override
    public boolean getTranslateAttValue() {
      for (Node node = transUnit; node instanceof Element && node != fileElement; node = node.getParentNode()) {
        Element element = (Element) node;
        if (element.hasAttribute(XLIFFConstants.XLIFF_ATTR_TRANSLATE)) {
          return "yes".equals(element.getAttribute(XLIFFConstants.XLIFF_ATTR_TRANSLATE));
        }
      }
      return true;
    }
  }
}
