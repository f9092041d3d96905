/*
 * Signals that splitting of the source file into chunks is starting; it carries no data and has a
 * single fixed description.
 */
package com.valtevik.translator.jobs.events;

public class StartSplitXliffFileTranslationEvent extends TranslationEvent {
	private static final long serialVersionUID = 1L;
	
	public StartSplitXliffFileTranslationEvent() {
		super(StartSplitXliffFileTranslationEvent.class, TranslationEventType.SPLITTING_XLIFF_STARTED);		
	}
	
	@Override
	public String getDetailedDescription() {
		return "Splitting source file ...";
	}

}
