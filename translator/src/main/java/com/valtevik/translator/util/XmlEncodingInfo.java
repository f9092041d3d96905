package com.valtevik.translator.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * XML encoding information.
 *
 * @param charset          The effective Java charset (required)
 * @param hasBom           Whether a BOM was detected
 * @param declaredEncoding The encoding declared in XML, or {@code null} if undeclared
 */
public record XmlEncodingInfo(
    @JsonSerialize(using = XmlEncodingInfo.CharsetSerializer.class) @JsonDeserialize(using = XmlEncodingInfo.CharsetDeserializer.class) Charset charset,
    boolean hasBom, String declaredEncoding) {

  /**
   * Marks returned by getBomBytes; they are cloned on return so callers cannot alter these shared
   * arrays.
   */
  private static final byte[] UTF_8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
  private static final byte[] UTF_16BE_BOM = {(byte) 0xFE, (byte) 0xFF};
  private static final byte[] UTF_16LE_BOM = {(byte) 0xFF, (byte) 0xFE};

  /**
   * Canonical constructor with validation.
   */
  public XmlEncodingInfo {
    // Only charset is required; a null declaredEncoding means the document declared none.
    if (charset == null) {
      throw new IllegalArgumentException("charset must not be null");
    }
  }

  /**
   * Gets the raw BOM bytes if a BOM is present.
   *
   * @return BOM bytes, or empty array if none
   */
  @JsonIgnore
  public byte[] getBomBytes() {
    if (!hasBom) {
      return new byte[0];
    }

    if (charset.equals(StandardCharsets.UTF_8)) {
      return UTF_8_BOM.clone();
    }
    if (charset.name().equals("UTF-16BE")) {
      return UTF_16BE_BOM.clone();
    }
    if (charset.name().equals("UTF-16LE")) {
      return UTF_16LE_BOM.clone();
    }

    // Reached when hasBom is set for a charset other than the three above, so no bytes are
    // returned.
    return new byte[0];
  }

  @Override
  public String toString() {
    // An absent declaration prints as 'null' inside the quotes.
    return String.format("XmlEncodingInfo{charset=%s, hasBom=%s, declaredEncoding='%s'}",
        charset.name(), hasBom, declaredEncoding);
  }

  /**
   * Serializer for Charset objects.
   */
  static class CharsetSerializer extends JsonSerializer<Charset> {
    @Override
    public void serialize(Charset charset, JsonGenerator gen, SerializerProvider serializers)
        throws IOException {
      if (charset == null) {
        gen.writeNull();
      } else {
        // Written as the canonical name, for example "UTF-8", which CharsetDeserializer reads back
        // with Charset.forName.
        gen.writeString(charset.name());
      }
    }
  }

  /**
   * Deserializer for Charset objects.
   */
  static class CharsetDeserializer extends JsonDeserializer<Charset> {
    @Override
    public Charset deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      String charsetName = p.getValueAsString();
      // A null or empty name gives a null charset, which the record's canonical constructor then
      // rejects.
      if (charsetName == null || charsetName.isEmpty()) {
        return null;
      }
      try {
        return Charset.forName(charsetName);
      } catch (IllegalArgumentException e) {
        // Bad or unsupported names raise IllegalArgumentException subclasses; they are reported to
        // Jackson as IOException.
        throw new IOException("Invalid charset name: " + charsetName, e);
      }
    }
  }
}
