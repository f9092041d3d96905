package com.valtevik.translator.split;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Information about an XLIFF element including its qualified namespace and attributes.
 *
 * @param uri the namespace URI
 * @param localName the local name of the element
 * @param qName the qualified name of the element
 * @param attributes the element attributes
 */
public record XliffElementInfo(
    String uri,
    String localName,
    String qName,
    Attributes attributes) {

  /**
   * Creates a new XliffElementInfo with a snapshot of the provided attributes.
   *
   * @param uri the namespace URI
   * @param localName the local name of the element
   * @param qName the qualified name of the element
   * @param attributes the element attributes
   */
  public XliffElementInfo {
    // Persist a snapshot because the SAX Attributes instance is reused by parsers
    attributes = new AttributesImpl(attributes);
  }
}
