package com.valtevik.translator.split;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that extracts target elements from XLIFF chunk files.
 * Stores target element events in memory mapped by trans-unit ID.
 */
public class TargetExtractorHandler extends DefaultHandler {

  /**
   * Map to store target events by trans-unit ID.
   */
  private final Map<String, List<SaxEvent>> targetEvents = new HashMap<>();

  /**
   * Current trans-unit ID.
   */
  private String currentTransUnitId;

  /**
   * Flag to track if we're inside a target element.
   */
  private boolean inTarget;

  /**
   * Flag to track if we're inside an alt-trans element.
   */
  private boolean inAltTrans;

  /**
   * Collection to store events when inside a target element.
   */
  private List<SaxEvent> currentTargetEvents;

  /**
   * Gets the map of target events.
   *
   * @return map of target events by trans-unit ID
   */
  public Map<String, List<SaxEvent>> getTargetEvents() {
    // Shallow copy: callers may change the map without affecting this handler, but the event lists
    // inside are shared.
    return new HashMap<>(targetEvents);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // Check if this is a trans-unit element
    if ("trans-unit".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // Null when the id attribute is absent; targets of such a unit are then never stored.
      currentTransUnitId = attributes.getValue("id");
    }
    // Check if this is an alt-trans element
    else if ("alt-trans".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      inAltTrans = true;
    }
    // Check if this is a target element (but not inside alt-trans)
    else if (!inAltTrans
        && "target".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      inTarget = true;
      currentTargetEvents = new ArrayList<>();
      // Store the start element event of the target element itself
      currentTargetEvents.add(new SaxEvent.StartElementEvent(uri, localName, qName, attributes));
    }
    // If we're inside a target element (and not inside alt-trans), collect subelement events
    else if (inTarget && !inAltTrans) {
      // Descendants of target are recorded with both start and end events, so replay gives a
      // balanced subtree. Elements in other namespaces are collected here too.
      currentTargetEvents.add(new SaxEvent.StartElementEvent(uri, localName, qName, attributes));
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Check if this is a trans-unit element end
    if ("trans-unit".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      // Cleared so a target met outside any trans-unit is not stored under the previous unit's id.
      currentTransUnitId = null;
    }
    // Check if this is an alt-trans element end
    else if ("alt-trans".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      inAltTrans = false;
    }
    // Check if this is a target element end (but not inside alt-trans)
    else if (!inAltTrans
        && "target".equals(localName)
        && "urn:oasis:names:tc:xliff:document:1.2".equals(uri)) {
      if (inTarget && currentTransUnitId != null && currentTargetEvents != null) {
        // Store the end element event before saving
        currentTargetEvents.add(new SaxEvent.EndElementEvent(uri, localName, qName));
        // A later target with the same id replaces the earlier one. The list is copied because
        // currentTargetEvents is dropped just below.
        targetEvents.put(currentTransUnitId, new ArrayList<>(currentTargetEvents));
      }
      inTarget = false;
      currentTargetEvents = null;
    }
    // If we're inside target element but not inside alt-trans, collect the end element
    else if (inTarget && !inAltTrans) {
      currentTargetEvents.add(new SaxEvent.EndElementEvent(uri, localName, qName));
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Collect characters only when inside a target element (but not inside alt-trans)
    if (inTarget && !inAltTrans && currentTargetEvents != null) {
      // One text node may arrive in several calls; each becomes its own event and replay keeps
      // their order.
      currentTargetEvents.add(new SaxEvent.CharactersEvent(ch, start, length));
    }
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    // Collect ignorable whitespace only when inside a target element (but not inside alt-trans)
    if (inTarget && !inAltTrans && currentTargetEvents != null) {
      currentTargetEvents.add(new SaxEvent.IgnorableWhitespaceEvent(ch, start, length));
    }
  }
}
