/*
 * Signals that the source file has been split into chunks, carrying the folder that holds them and
 * the total number of translation units. Only the unit total appears in the description, for
 * example "Splitting source file done (120 translation units total)".
 */
package com.valtevik.translator.jobs.events;

import java.nio.file.Path;

public class EndSplitXliffFileTranslationEvent extends TranslationEvent {
	private static final long serialVersionUID = 1L;
	
	private final Path chunkFolder;
	
	private final int totalTranslationUnits;
	
	public EndSplitXliffFileTranslationEvent(Path chunkFolder, int totalTranslationUnits) {
		super(EndSplitXliffFileTranslationEvent.class, TranslationEventType.SPLITTING_XLIFF_COMPLETED);
		
		this.chunkFolder = chunkFolder; 
		this.totalTranslationUnits = totalTranslationUnits;
	}
	
	public Path getChunkFolder() {
		return chunkFolder;
	}
	
	public int getTotalTranslationUnits() {
		return totalTranslationUnits;
	}
	
	@Override
	public String getDetailedDescription() {
		return String.format("Splitting source file done (%d translation units total)", totalTranslationUnits); 
	}

}
