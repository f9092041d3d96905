package com.valtevik.translator.jobs.events;

import java.util.EventObject;

/**
 * Base class for all translation process events
 */
public abstract class TranslationEvent extends EventObject {
    /**
     * EventObject keeps its source in a transient field, so getSource() returns null after
     * deserialization.
     */
    private static final long serialVersionUID = 1L;

    public enum TranslationEventType {
        START_MERGE_CHUNKS,
        END_MERGE_CHUNKS,
        START_CHUNKS_TRANSLATION,
        END_CHUNKS_TRANSLATION,
        START_FILE_CHUNK_TRANSLATION,
        END_FILE_CHUNK_TRANSLATION,
        SPLITTING_XLIFF_STARTED,
        SPLITTING_XLIFF_COMPLETED,
        TRANSLATION_UNIT_STARTED,
        TRANSLATION_UNIT_COMPLETED,
        OPENAI_REQUEST_SENT,
        OPENAI_RESPONSE_RECEIVED,
        TRANSLATION_INVALID,
        TRANSLATION_STARTED,
        TRANSLATION_COMPLETED,
        CANNOT_TRANSLATE_TU,
        NOT_WELLFORMED_TRANSLATION,
        START_TRANSLATION_UNITS,
        END_TRANSLATION_UNITS,
        END_VALIDATION_UNITS,
        START_VALIDATION_UNITS,
        START_RETRANSLATION,
        END_RETRANSLATION,
        START_BATCH_TRANSLATION_UNITS,
        END_BATCH_TRANSLATION_UNITS
    }

    private final TranslationEventType eventType;

    /**
     * EventObject rejects a null source with IllegalArgumentException. Subclasses pass their own
     * class object as the source.
     */
    public TranslationEvent(Object source, TranslationEventType eventType) {
        super(source);
        this.eventType = eventType;
    }

    public TranslationEventType getEventType() {
        return eventType;
    }

    /**
     * Default description of the event.
     * Used in log output and other event representations by default
     * until explicitly overridden in subclasses.
     *
     * @return Default description
     */
    @Override
    public String toString() {
        // toString delegates to getDefaultDescription, which by default delegates to
        // getDetailedDescription.
        return getDefaultDescription();
    }

    /**
     * A subclass whose getDetailedDescription calls getDefaultDescription must also override this
     * method. Otherwise the two calls recurse until a StackOverflowError.
     */
    public String getDefaultDescription() {
        return getDetailedDescription();
    }

    /**
     * Detailed description of the event.
     * Used in logs and other contexts where a detailed description is needed.
     *
     * @return Event description
     */
    public abstract String getDetailedDescription();
}
