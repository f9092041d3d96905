/*
 * Signals that merging of translated chunks is starting; it carries no data and describes itself
 * with one fixed message.
 */
package com.valtevik.translator.jobs.events;

public class StartMergeChunksTranslationEvent extends TranslationEvent {
	private static final long serialVersionUID = 1L;
	
	
	public StartMergeChunksTranslationEvent() {
		super(StartMergeChunksTranslationEvent.class, TranslationEventType.START_MERGE_CHUNKS);		
	}
	
	@Override
	public String getDetailedDescription() {
		return "Merging chunks ...";
	}

}
