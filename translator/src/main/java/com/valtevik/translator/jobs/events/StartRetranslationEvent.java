package com.valtevik.translator.jobs.events;

/**
 * Announces a retranslation pass with the model and the number of units handed in.
 */
public class StartRetranslationEvent extends TranslationEvent {
	
	private String model;
	private int tuCount;

	/**
	 * Constructor.
	 * 
	 * @param model	The model for retranslation
	 * @param tuCount	The count of the translation units to retranslate
	 */
	public StartRetranslationEvent(String model, int tuCount) {
		super(StartRetranslationEvent.class, TranslationEventType.START_RETRANSLATION);
		this.model = model;
		this.tuCount = tuCount;
	}

	@Override
	public String getDetailedDescription() {
		return getDefaultDescription();
	}

	@Override
	public String getDefaultDescription() {
		// The label calls the count a before-filtering value, so it may exceed the units actually
		// sent.
		return String.format("Starting retranslation with model: %s and tuCountBeforeFiltering: %d", model, tuCount);
	}

	/**
	 * @return The count of the translation units to retranslate.
	 */
	public int getTuCount() {
		return tuCount;
	}

	/**
	 * @return The model of the retranslation.
	 */
	public String getModel() {
		return model;
	}
}
