package com.valtevik.translator.jobs.events;

import com.valtevik.translator.aitranslator.batch.validator.AIBatchValidatorResult;

/**
 * Reports the end of one batch validation. wellformed covers the response, and the evaluation
 * covers format preservation.
 */
public class EndValidationUnitsEvent extends TranslationEvent {
	
	private String model;
	private boolean wellformed;
	private AIBatchValidatorResult translationEvaluation;
	private long durationMillis;

	/**
	 * Constructor.
	 * 
	 * @param model				The model for validation
	 * @param wellformed		True if validation response is wellformed
	 * @param translationEvaluation The evaluation of format preservation
	 * @param durationMillis	The duration in milliseconds of the batch validation
	 */
	public EndValidationUnitsEvent(String model, boolean wellformed, AIBatchValidatorResult translationEvaluation, long durationMillis) {
		super(EndValidationUnitsEvent.class, TranslationEventType.END_VALIDATION_UNITS);
		this.model = model;
		this.wellformed = wellformed;
		this.translationEvaluation = translationEvaluation;
		this.durationMillis = durationMillis;
	}

	@Override
	public String getDetailedDescription() {
		return getDefaultDescription();
	}

	@Override
	public String getDefaultDescription() {
		// The evaluation is rendered through its toString, and a null evaluation prints "null".
		// Duration is not shown.
		return String.format("Ending batch validation with model: %s and wellformed: %s and translationEvaluation: %s", model, wellformed, translationEvaluation);
	}

	/**
	 * @return true if the validation response is wellformed
	 */
	public boolean isWellFormed() {
		return wellformed;
	}

	/**
	 * @return the evaluation for format preservation.
	 */
	public AIBatchValidatorResult getTranslationEvaluation() {
		return translationEvaluation;
	}

	/**
	 * @return The duration in milliseconds of the batch validation.
	 */
	public long getDurationMillis() {
		return durationMillis;
	}
}
