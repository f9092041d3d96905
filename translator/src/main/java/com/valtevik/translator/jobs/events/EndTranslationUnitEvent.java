/*
 * Signals that one translation unit is finished, carrying its ID, the time taken and whether the
 * translation came from a cache. Only the unit ID appears in the description; the timing and the
 * cache flag are read through the getters.
 */
package com.valtevik.translator.jobs.events;

public class EndTranslationUnitEvent extends TranslationEvent {
	private static final long serialVersionUID = 1L;

	private final String unitId;
	private final long translationTime;
	private final boolean cachedTranslation;
	
	public EndTranslationUnitEvent(String unitId, long translationTime, boolean cachedTranslation) {
		super(EndTranslationUnitEvent.class, TranslationEventType.TRANSLATION_UNIT_COMPLETED);
		this.unitId = unitId;
		this.translationTime = translationTime;
		this.cachedTranslation = cachedTranslation;
	}

	public String getUnitId() {
		return unitId;
	}
	
	@Override
	public String getDetailedDescription() {
		return String.format("Completed translation of unit: '%s'", unitId);
	}

	public long getTranslationTime() {
	  return translationTime;
  }
	
	public boolean isCachedTranslation() {
    return cachedTranslation;
  }
}
