package com.valtevik.translator.jobs.execution;

/**
 * stepIndex follows the declaration order, from 0 for STARTING to 4 for COMPLETED. A new constant
 * needs a matching number.
 */
public enum TranslationJobPhase {
    STARTING("Starting translation", 0),
    SPLITTING("Splitting XLIFF file into chunks", 1),
    TRANSLATING_CHUNK("Translating chunk", 2),
    MERGING("Merging translated chunks", 3),
    COMPLETED("Translation completed successfully", 4);

    private final String defaultDescription;
    private final int stepIndex;

    TranslationJobPhase(String defaultDescription, int stepIndex) {
        this.defaultDescription = defaultDescription;
        this.stepIndex = stepIndex;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public int getStepIndex() {
        return stepIndex;
    }
}
