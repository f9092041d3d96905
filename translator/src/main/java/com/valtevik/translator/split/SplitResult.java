package com.valtevik.translator.split;

import com.valtevik.translator.util.XmlEncodingInfo;

/**
 * Contains the result of a split operation, including encoding information.
 *
 * @param encodingInfo the extracted encoding declaration from the source document
 * @param totalTranslationUnits total number of trans-unit elements across all source files
 */
public record SplitResult(XmlEncodingInfo encodingInfo, int totalTranslationUnits) {}
