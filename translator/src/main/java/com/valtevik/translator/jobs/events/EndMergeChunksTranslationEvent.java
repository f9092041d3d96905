/*
 * Signals that the translated chunks have been merged and carries the merged file path as a
 * string; the description is fixed text and does not include that path.
 */
package com.valtevik.translator.jobs.events;

public class EndMergeChunksTranslationEvent extends TranslationEvent {
	private static final long serialVersionUID = 1L;

	private String mergedFile;
	
	public EndMergeChunksTranslationEvent(String mergedFile) {
		super(EndMergeChunksTranslationEvent.class, TranslationEventType.END_MERGE_CHUNKS);		
		this.mergedFile = mergedFile;
	}
	
	@Override
	public String getDetailedDescription() {
		return "Merging chunks done";
	}
	
	
	public String getMergedFilePath() {
		return mergedFile;
	}

}
