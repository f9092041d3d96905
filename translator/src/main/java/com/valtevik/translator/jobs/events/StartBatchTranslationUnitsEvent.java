/*
 * Signals that a batch of translation units is about to be translated and carries the batch size.
 * Both descriptions return the same text, for example "Starting batch translation with batch size:
 * 20".
 */
package com.valtevik.translator.jobs.events;

public class StartBatchTranslationUnitsEvent extends TranslationEvent {
	
	private int batchSize;

	/**
	 * Constructor.
	 * 
	 * @param batchSize The batch size
	 */
	public StartBatchTranslationUnitsEvent(int batchSize) {
		super(StartBatchTranslationUnitsEvent.class, TranslationEventType.START_BATCH_TRANSLATION_UNITS);
		this.batchSize = batchSize;
	}

	@Override
	public String getDetailedDescription() {
		return getDefaultDescription();
	}

	@Override
	public String getDefaultDescription() {
		return String.format("Starting batch translation with batch size: %d", batchSize);
	}

	/**
	 * @return The batch size.
	 */
	public int getBatchSize() {
		return batchSize;
	}
}
