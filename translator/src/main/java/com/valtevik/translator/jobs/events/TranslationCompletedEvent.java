/*
 * Signals TRANSLATION_COMPLETED with the end time, a report string and the run's duration. Only
 * getDetailedDescription is overridden, so the inherited getDefaultDescription and toString return
 * the same fixed text.
 */
package com.valtevik.translator.jobs.events;

import java.time.Instant;

public class TranslationCompletedEvent extends TranslationEvent {
    private static final long serialVersionUID = 1L;

    private final Instant endTime;
    private final long translationDuration;

    private final String report;

    /**
     * Arguments come as end time, report, duration, which is not the order the fields are declared
     * in.
     */
    public TranslationCompletedEvent(Instant endTime, String report, long translationDuration) {
        super(TranslationCompletedEvent.class, TranslationEventType.TRANSLATION_COMPLETED);
        this.endTime = endTime;
        this.report = report;
        this.translationDuration = translationDuration;
    }

    @Override
    public String getDetailedDescription() {
        return "TRANSLATION COMPLETED SUCCESSFULLY";
    }

    public Instant getEndTime() {
        return endTime;
    }

    public String getReport() {
        return report;
    }

    public long getTranslationDuration() {
        return translationDuration;
    }
}
