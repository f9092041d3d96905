package com.valtevik.translator.jobs.events;

/**
 * Reports the end of one batch request. A null failure message means no failure text was given.
 */
public class EndTranslationUnitsEvent extends TranslationEvent {
	
	private String model;
	private int batchSize;
	private String failedTranslationMessage;
	private long durationMillis;
	private int unitsReceived;

	/**
	 * Constructor.
	 * 
	 * @param model				The model for translation
	 * @param batchSize			The batch size
	 * @param unitsReceived		The number of received units from translation
	 * @param failedTranslationMessage The failed message, if any
	 * @param durationMillis	The duration in milliseconds of the batch translation
	 */
	public EndTranslationUnitsEvent(String model, int batchSize, int unitsReceived, String failedTranslationMessage, long durationMillis) {
		super(EndTranslationUnitsEvent.class, TranslationEventType.END_TRANSLATION_UNITS);
		this.model = model;
		this.batchSize = batchSize;

		this.failedTranslationMessage = failedTranslationMessage;
		this.durationMillis = durationMillis;
		this.unitsReceived = unitsReceived;
	}

	@Override
	public String getDetailedDescription() {
		return getDefaultDescription();
	}

	@Override
	public String getDefaultDescription() {
		// A null model or failure message prints as "null". Duration and received count are not
		// shown.
		return String.format("Ending batch translation with model: %s and batch size: %d. Failed translation message: %s", model, batchSize, failedTranslationMessage);
	}

	/**
	 * @return The model of the translation.
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @return The batch size.
	 */
	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * @return	The failed message for translation
	 */
	public String getFailedTranslationMessage() {
		return failedTranslationMessage;
	}

	/**
	 * @return The duration in milliseconds of the batch translation.
	 */
	public long getDuration() {
		// Returns milliseconds, as passed to the constructor.
		return durationMillis;
	}

	/**
	 * @return The number of received units from translation.
	 */
	public int getUnitsReceived() {
		return unitsReceived;
	}
}
