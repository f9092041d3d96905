/*
 * Turns XLIFF translation-unit DOM elements into TranslationUnit objects, one at a time or as a
 * list. fromElements passes each element to fromElement and keeps only non-null results, so null
 * elements and units without an id are dropped.
 */
package com.valtevik.translator.aitranslator.batch;

import com.valtevik.translator.util.TranslationUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Element;

@Slf4j
public class TranslationUnitFactory {

  public static TranslationUnit fromElement(Element tuElement, boolean isFluentaXliff) {
    if (tuElement == null) {
      log.warn("Translation unit element is null");
      return null;
    }

    // Build TranslationUnit objects
    Element sourceElement = TranslationUtil.getChildElementByLocalName(tuElement, "source");

    // A missing source still yields a unit. It is built before the id check, so its id may be
    // empty, and the isFluentaXliff flag is not set on it.
    if (sourceElement == null) {
      log.warn("Translation unit has no source element, id: {}", tuElement.getAttribute("id"));
      return TranslationUnit.builder()
          .id(tuElement.getAttribute("id"))
          .element(tuElement)
          .build();
    }

    String tuId = tuElement.getAttribute("id");
    // DOM getAttribute returns an empty string for an absent attribute, so the isEmpty test is
    // what catches a missing id.
    if (tuId == null || tuId.isEmpty()) {
      log.warn("Translation unit has no id attribute, id: {}", tuElement.getAttribute("id"));
      return null;
    }

    return TranslationUnit.builder()
        .id(tuId)
        .element(tuElement)
        .isFluentaXliff(isFluentaXliff)
        .build();
  }

  public static List<TranslationUnit> fromElements(List<Element> elements, boolean isFluentaXliff) {
    List<TranslationUnit> units = new ArrayList<>();
    for (Element element : elements) {
      TranslationUnit unit = fromElement(element, isFluentaXliff);
      if (unit != null) {
        units.add(unit);
      }
    }
    return units;
  }
}
