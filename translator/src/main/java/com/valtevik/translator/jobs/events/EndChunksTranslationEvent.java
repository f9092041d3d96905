/*
 * Signals that translation of all chunks has finished; it carries no data and always describes
 * itself with one fixed message.
 */
package com.valtevik.translator.jobs.events;

public class EndChunksTranslationEvent extends TranslationEvent {
	private static final long serialVersionUID = 1L;
	
	
	public EndChunksTranslationEvent() {
		super(EndChunksTranslationEvent.class, TranslationEventType.END_CHUNKS_TRANSLATION);		
	}
	
	@Override
	public String getDetailedDescription() {
		return "Translating chunks done";
	}

}
