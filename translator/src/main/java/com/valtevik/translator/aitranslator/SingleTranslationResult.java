/*
 * Holds translated text and the counts of units sent and received.
 */
package com.valtevik.translator.aitranslator;

public record SingleTranslationResult(String text, int unitsSent, int unitsReceived) {}
