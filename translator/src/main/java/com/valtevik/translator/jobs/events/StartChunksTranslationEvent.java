/*
 * Signals the start of chunk translation, carrying the folder of source chunks, the folder for
 * translated chunks, the total unit count and the chunk count.
 */
package com.valtevik.translator.jobs.events;

import java.nio.file.Path;

public class StartChunksTranslationEvent extends TranslationEvent {
	private static final long serialVersionUID = 1L;
	
	private Path chunkFolder;
	
	private Path translatedChunkFolder;
	
	private int totalTranslationUnits;
	
	private int totalChunks;
	
	public StartChunksTranslationEvent(Path chunkFolder, Path translatedChunkFolder, int totalTranslationUnits, int totalChunks) {
		super(StartChunksTranslationEvent.class, TranslationEventType.START_CHUNKS_TRANSLATION);		
		this.chunkFolder = chunkFolder; 
		this.translatedChunkFolder = translatedChunkFolder;
		this.totalTranslationUnits = totalTranslationUnits; 
		this.totalChunks = totalChunks;
	}
	
	/**
	 * The description is fixed text and includes none of the carried folders or counts, so
	 * listeners that need them must read them through the getters.
	 */
	@Override
	public String getDetailedDescription() {
		return "Splitting source file ...";
	}
	
	public Path getChunkFolder() {
		return chunkFolder;
	}
	
	public int getTotalTranslationUnits() {
		return totalTranslationUnits;
	}
	
	public int getTotalChunks() {
		return totalChunks;
	}
	public Path getTranslatedChunkFolder() {
		return translatedChunkFolder;
	}
	
}
