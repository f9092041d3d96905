package com.valtevik.translator.jobs.events;

/**
 * Reports the outcome of one batch. Duration and per-status counts are kept only for getters and
 * do not appear in the description.
 */
public class EndBatchTranslationUnitsEvent extends TranslationEvent {
	
	private int batchSize;
    private long durationMillis;
    private int needsTranslationCount;
    private int needsReviewCount;
    private int translatedCount;

	/**
	 * Constructor.
	 * 
	 * @param batchSize 			The batch size
	 * @param durationMillis		The duration in milliseconds of the batch translation
	 * @param needsTranslationCount	The number of units that need translation.
	 * @param needsReviewCount		The number of units that need review.
	 * @param translatedCount		The number of units that have been fully translated.
	 */
	public EndBatchTranslationUnitsEvent(int batchSize, long durationMillis, int needsTranslationCount, int needsReviewCount, int translatedCount) {
		super(EndBatchTranslationUnitsEvent.class, TranslationEventType.END_BATCH_TRANSLATION_UNITS);
		this.batchSize = batchSize;
		this.durationMillis = durationMillis;
		this.needsTranslationCount = needsTranslationCount;
		this.needsReviewCount = needsReviewCount;
		this.translatedCount = translatedCount;
	}

	@Override
	public String getDetailedDescription() {
		// Delegates so that both descriptions show the same text.
		return getDefaultDescription();
	}

	@Override
	public String getDefaultDescription() {
		// Only the batch size is shown. For example, a batch of 20 gives "Ending batch translation
		// with batch size: 20".
		return String.format("Ending batch translation with batch size: %d", batchSize);
	}

	/**
	 * @return The batch size.
	 */
	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * @return The duration in milliseconds of the batch translation.
	 */
	public long getDurationMillis() {
		return durationMillis;
	}
	
	/**
	 * @return Returns the need translation count.
	 */
	public int getNeedsTranslationCount() {
		return needsTranslationCount;
	}
	
	/**
	 * @return Returns the need review count.
	 */
	public int getNeedsReviewCount() {
		return needsReviewCount;
	}
	
	/**
	 * @return Returns the translated count.
	 */
	public int getTranslatedCount() {
		return translatedCount;
	}
}
