package com.valtevik.translator.aitranslator;

import org.w3c.dom.Element;

/**
 * Represents a translated XML element along with indication about whether translations have been
 * retrieved from cache.
 *
 */
public record TranslatedElement(Element element, boolean cachedTranslation) {
}
