package com.valtevik.translator.util;

/**
 * XLIFF constants.
 */
public final class XLIFFConstants {

  private XLIFFConstants() {
    // Default constructor
  }

  /**
   * The namespace of version 1.2 of the XLIFF schema.
   */
  public static final String XLIFF_1_2_NAMESPACE = "urn:oasis:names:tc:xliff:document:1.2";

  /**
   * Value of the 'state' attribute.
   */
  public static final String TARGET_STATE_NEEDS_TRANSLATION = "needs-translation";

  /**
   * Value of the 'state' attribute.
   */
  public static final String TARGET_STATE_NEEDS_REVIEW_L10N = "needs-review-l10n";

  /**
   * Value of the 'state' attribute.
   */
  public static final String TARGET_STATE_TRANSLATED = "translated";

  /**
   * XLIFF file extension.
   */
  public static final String XLF_FILE_EXTENSION = ".xlf";

  /**
   * XLIFF file extension.
   */
  public static final String XLIFF_FILE_EXTENSION = ".xliff";

  /**
   * 'trans-unit' element name.
   */
  public static final String XLIFF_ELEM_TRANS_UNIT = "trans-unit";
  /**
   * 'alt-trans' element name.
   */
  public static final String XLIFF_ELEM_ALT_TRANS = "alt-trans";

  /**
   * 'target' element name.
   */
  public static final String XLIFF_ELEM_TARGET = "target";

  /**
   * 'id' attribute name.
   */
  public static final String XLIFF_ATTR_ID = "id";

  /**
   * 'file' element name.
   */
  public static final String XLIFF_ELEM_FILE = "file";

  /**
   * 'source' element name.
   */
  public static final String XLIFF_ELEM_SOURCE = "source";

  /**
   * 'seg-source' element name.
   */
  public static final String XLIFF_ELEM_SEG_SOURCE = "seg-source";

  /**
   * 'ph' element name.
   */
  public static final String XLIFF_ELEM_PH = "ph";
  /**
   * 'g' element name.
   */
  public static final String XLIFF_ELEM_G = "g";

  /**
   * 'header' element name.
   */
  public static final String XLIFF_ELEM_HEADER = "header";

  /**
   * 'group' element name.
   */
  public static final String XLIFF_ELEM_GROUP = "group";
  /**
   * 'body' element name.
   */
  public static final String XLIFF_ELEM_BODY = "body";
  /**
   * 'translate' attribute name; when absent on a unit and its enclosing groups, the value is taken
   * as 'yes'.
   */
  public static final String XLIFF_ATTR_TRANSLATE = "translate";
  /**
   * 'state' attribute name, holding one of the TARGET_STATE_* values.
   */
  public static final String XLIFF_ATTR_STATE = "state";
  /**
   * 'source-language' attribute name.
   */
  public static final String XLIFF_ATTR_SOURCE_LANGUAGE = "source-language";
  /**
   * 'target-language' attribute name.
   */
  public static final String XLIFF_ATTR_TARGET_LANGUAGE = "target-language";
  /**
   * 'original' attribute name.
   */
  public static final String XLIFF_ATTR_ORIGINAL = "original";
  /**
   * 'tool-id' attribute name.
   */
  public static final String XLIFF_ATTR_TOOL_ID = "tool-id";
  /**
   * Root 'xliff' element name.
   */
  public static final String XLIFF_ELEM_XLIFF = "xliff";
  /**
   * 'version' attribute name.
   */
  public static final String XLIFF_ATTR_VERSION = "version";
  /**
   * Value of the 'version' attribute for XLIFF 1.2.
   */
  public static final String XLIFF_VERSION_1_2 = "1.2";
}
