package com.valtevik.translator.aitranslator.batch;

/**
 * Enumeration of supported translation unit target states used during batch translation.
 * <p>
 * Use the {@link #getValue()} method to obtain the XLIFF target state string and
 * {@link #from(String)} to convert an XLIFF state attribute into the corresponding
 * enum constant. Values in the enum correspond to common XLIFF target-state values
 * such as "needs-translation" and similar identifiers.
 */
public enum TUState {
    /** Unit needs translation. */
    NEEDS_TRANSLATION("needs-translation"),
    /** Unit needs translator review/localization. */
    NEEDS_REVIEW_L10N("needs-review-l10n"),
    TRANSLATED("translated"),
    /** Unrecognized or absent state. */
    UNKNOWN("");

    private final String value;

    TUState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Converts a string XLIFF target-state attribute into the corresponding {@link TUState}.
     * Matching is case-insensitive and tolerant of leading/trailing whitespace.
     * Returns {@link #UNKNOWN} if no matching state is found or if the input is null.
     *
     * @param stateValue the XLIFF state string (e.g. "needs-translation")
     * @return the matching {@link TUState} or {@link #UNKNOWN} if not recognized
     */
    public static TUState from(String stateValue) {
        TUState targetState = UNKNOWN;
        if (stateValue == null) {
            return targetState;
        }
        // Trimmed and compared ignoring case, so " Translated " gives TRANSLATED.
        String s = stateValue.trim();
        for (TUState ts : TUState.values()) {
            if (ts.value.equalsIgnoreCase(s)) {
                targetState = ts;
                // Constants have distinct values, so at most one matches. A blank input matches
                // UNKNOWN, the same as an unrecognized value.
                break;
            }
        }
        return targetState;
    }
}
