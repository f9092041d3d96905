package com.valtevik.translator.memory;

import lombok.EqualsAndHashCode;

/**
 * Represents an entry in the Translation Memory (TM).
 * Each instance pairs a piece of text in the source language (sourceContent)
 * with its translation into the target language (translatedContent),
 * as extracted from a TMX file.
 *
 * Serves as a model for storing and retrieving individual translation
 * units from the TM index.
 */
@EqualsAndHashCode
public class TranslationMemoryUnit {
    /**
     * Either field may be null when the stored document lacks it. The Lombok-generated equals
     * compares both fields, so two units with the same pair of texts are equal.
     */
    private String sourceContent;
    private String translatedContent;

    public TranslationMemoryUnit(String sourceContent, String translatedContent) {
        this.sourceContent = sourceContent;
        this.translatedContent = translatedContent;
    }

    public String getSourceContent() {
        return sourceContent;
    }

    public String getTranslatedContent() {
        return translatedContent;
    }

    @Override
    public String toString() {
        return "TranslationUnit{" +
                "sourceContent='" + sourceContent + '\'' +
                ", translatedContent='" + translatedContent + '\'' +
                '}';
    }
}
