package com.valtevik.translator.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML parsing and serialization helpers. Parsers are namespace aware where asked and never load
 * external entities or DTDs.
 */
public final class XMLUtil {

  private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
  private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
  private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

  private XMLUtil() {
    // Utility class
  }

  /**
   * Parses an XML document, namespace aware, without loading external entities. The stream is
   * closed.
   *
   * @param inputStream The XML content.
   * @return The document.
   * @throws ParserConfigurationException If the parser cannot be created.
   * @throws SAXException                 If the content is not well-formed.
   * @throws IOException                  If the stream cannot be read.
   */
  public static Document parseDocument(InputStream inputStream)
      throws ParserConfigurationException, SAXException, IOException {
    return parseDocument(new InputSource(inputStream));
  }

  /**
   * Parses an XML document, namespace aware, without loading external entities. The source's byte
   * stream is closed.
   *
   * @param source The XML content, with its encoding when the content does not tell it.
   * @return The document.
   * @throws ParserConfigurationException If the parser cannot be created.
   * @throws SAXException                 If the content is not well-formed.
   * @throws IOException                  If the stream cannot be read.
   */
  public static Document parseDocument(InputSource source)
      throws ParserConfigurationException, SAXException, IOException {
    try (InputStream is = source.getByteStream()) {
      return createDocumentBuilder().parse(source);
    }
  }

  /**
   * Parses an XML document from a string, namespace aware, without loading external entities.
   *
   * @param xml The XML content.
   * @return The document.
   * @throws ParserConfigurationException If the parser cannot be created.
   * @throws SAXException                 If the content is not well-formed.
   * @throws IOException                  If the content cannot be read.
   */
  public static Document parseDocument(String xml)
      throws ParserConfigurationException, SAXException, IOException {
    return createDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /**
   * Saves a document to a file with the given encoding.
   *
   * @param document The document.
   * @param file     The output file.
   * @param encoding The encoding, for example "UTF-8".
   * @throws TransformerException If the document cannot be serialized.
   * @throws IOException          If the file cannot be written.
   */
  public static void saveDocument(Document document, File file, String encoding)
      throws TransformerException, IOException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
    try (OutputStream os = Files.newOutputStream(file.toPath())) {
      transformer.transform(new DOMSource(document), new StreamResult(os));
    }
  }

  /**
   * Serializes an element, without XML declaration and without indenting.
   *
   * @param element The element.
   * @return The serialized element.
   * @throws TransformerException If the element cannot be serialized.
   */
  public static String serializeElement(Element element) throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(element), new StreamResult(writer));
    return writer.toString();
  }

  /**
   * Checks whether the given text is well-formed XML.
   *
   * @param xml The text, may be null.
   * @return null if the text is well-formed, otherwise the error message.
   */
  public static String getWellFormednessError(String xml) {
    if (xml == null) {
      return "No XML content.";
    }
    try {
      SAXParser parser = createSAXParser(true);
      parser.getXMLReader().setEntityResolver(createNoExternalEntityResolver());
      parser.parse(new InputSource(new StringReader(xml)), new DefaultHandler());
      return null;
    } catch (ParserConfigurationException | SAXException | IOException e) {
      return e.getMessage();
    }
  }

  /**
   * Creates an XLIFF 1.2 &lt;target state="needs-translation"/&gt; element.
   *
   * @param document The document that owns the new element.
   * @return The new target element.
   */
  public static Element createNeedsTranslationTarget(Document document) {
    Element target = document.createElementNS(XLIFFConstants.XLIFF_1_2_NAMESPACE, XLIFFConstants.XLIFF_ELEM_TARGET);
    target.setAttribute(XLIFFConstants.XLIFF_ATTR_STATE, XLIFFConstants.TARGET_STATE_NEEDS_TRANSLATION);
    return target;
  }

  /**
   * Creates a SAX parser that accepts a DOCTYPE but loads no external DTD or entity.
   *
   * @param namespaceAware Whether the parser is namespace aware.
   * @return The parser.
   * @throws ParserConfigurationException If the parser cannot be created.
   * @throws SAXException                 If a feature is not supported.
   */
  public static SAXParser createSAXParser(boolean namespaceAware) throws ParserConfigurationException, SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(namespaceAware);
    factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
    factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
    factory.setFeature(LOAD_EXTERNAL_DTD, false);
    return factory.newSAXParser();
  }

  /**
   * Creates an entity resolver that resolves every external entity to empty content.
   *
   * @return The entity resolver.
   */
  public static EntityResolver createNoExternalEntityResolver() {
    return (publicId, systemId) -> new InputSource(new StringReader(""));
  }

  /**
   * Creates a namespace aware document builder that loads no external DTD or entity.
   */
  private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
    factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
    factory.setFeature(LOAD_EXTERNAL_DTD, false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    builder.setEntityResolver(createNoExternalEntityResolver());
    // Reports fatal errors only through the thrown exception, not on the standard error stream.
    builder.setErrorHandler(new DefaultHandler());
    return builder;
  }
}
