package com.valtevik.translator.split;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Represents a SAX event that can be replayed. This interface is used to store
 * SAX events in memory and replay them later when needed.
 */
@FunctionalInterface
public interface SaxEvent {
  /**
   * Replays the SAX event by sending it to the provided TransformerHandler.
   * 
   * @param handler
   *          The handler to which the event will be sent
   * @throws SAXException
   *           If an error occurs during event replay
   */
  void replay(TransformerHandler handler) throws SAXException;

  /** Represents a SAX event for element start. */
  class StartElementEvent implements SaxEvent {
    private final String uri;
    private final String localName;
    private final String qName;
    private final Attributes attributes;

    public StartElementEvent(String uri, String localName, String qName, Attributes attributes) {
      this.uri = uri;
      this.localName = localName;
      this.qName = qName;
      // Persist a snapshot because SAX Attributes instance is reused by parsers
      this.attributes = new AttributesImpl(attributes);
    }

    @Override
    public void replay(TransformerHandler handler) throws SAXException {
      // The same attribute snapshot is sent on every replay, so one stored event can be replayed
      // any number of times.
      handler.startElement(uri, localName, qName, attributes);
    }
  }

  /** Represents a SAX event for element end. */
  class EndElementEvent implements SaxEvent {
    private final String uri;
    private final String localName;
    private final String qName;

    public EndElementEvent(String uri, String localName, String qName) {
      this.uri = uri;
      this.localName = localName;
      this.qName = qName;
    }

    @Override
    public void replay(TransformerHandler handler) throws SAXException {
      handler.endElement(uri, localName, qName);
    }
  }

  /** Represents a SAX event for character data. */
  class CharactersEvent implements SaxEvent {
    private final char[] characters;

    public CharactersEvent(char[] ch, int start, int length) {
      // Copy the slice because parsers reuse the buffer passed to characters(); replay therefore
      // always starts at offset 0. A length of 0 gives an empty array.
      this.characters = new char[length];
      System.arraycopy(ch, start, this.characters, 0, length);
    }

    @Override
    public void replay(TransformerHandler handler) throws SAXException {
      handler.characters(characters, 0, characters.length);
    }
  }

  /** Represents a SAX event for ignorable whitespace. */
  class IgnorableWhitespaceEvent implements SaxEvent {
    private final char[] characters;

    public IgnorableWhitespaceEvent(char[] ch, int start, int length) {
      // Copied for the same reason as in CharactersEvent: the parser's buffer is overwritten by
      // later callbacks.
      this.characters = new char[length];
      System.arraycopy(ch, start, this.characters, 0, length);
    }

    @Override
    public void replay(TransformerHandler handler) throws SAXException {
      handler.ignorableWhitespace(characters, 0, characters.length);
    }
  }
}
