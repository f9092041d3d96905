package com.valtevik.translator.jobs.events;

/**
 * Reports the end of a retranslation pass. The sent and received counts let listeners compare how
 * many units came back.
 */
public class EndRetranslationEvent extends TranslationEvent {
	
	private String model;
	private String notWellFormedMessage;
	private long durationMillis;
	private int unitsSent;
	private int unitsReceived;

	/**
	 * Constructor.
	 * 
	 * @param model				The model for retranslation
	 * @param unitsSent			The number of units sent to retranslate
	 * @param unitsReceived		The number of received units from retranslation
	 * @param notWellFormedMessage The failed message, if any
	 * @param durationMillis	The duration in milliseconds of the retranslation
	 */
	public EndRetranslationEvent(String model, int unitsSent, int unitsReceived, String notWellFormedMessage, long durationMillis) {
		super(EndRetranslationEvent.class, TranslationEventType.END_RETRANSLATION);
		this.model = model;
		this.notWellFormedMessage = notWellFormedMessage;
		this.durationMillis = durationMillis;
		this.unitsSent = unitsSent;
		this.unitsReceived = unitsReceived;
	}

	@Override
	public String getDetailedDescription() {
		return getDefaultDescription();
	}

	@Override
	public String getDefaultDescription() {
		// A null notWellFormedMessage is printed as "null", since format writes null arguments
		// that way. Duration and unit counts are not shown.
		return String.format("Ending retranslation with model: %s and not wellformed message: %s", model, notWellFormedMessage);
	}

	/**
	 * @return The model of the retranslation.
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @return	The failed message for not wellformed translation
	 */
	public String getNotWellFormedMessage() {
		return notWellFormedMessage;
	}

	/**
	 * @return The duration in milliseconds of the retranslation.
	 */
	public long getDurationMillis() {
		// Returns milliseconds, as passed to the constructor.
		return durationMillis;
	}

	/**
	 * @return The number of units sent to retranslate.
	 */
	public int getUnitsSent() {
		return unitsSent;
	}
	
	/**
	 * @return The number of received units from retranslation.
	 */
	public int getUnitsReceived() {
		return unitsReceived;
	}
}
