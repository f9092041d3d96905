package com.valtevik.translator.jobs.events;

import java.nio.file.Path;

/**
 * Announces one chunk of a split file. originalFileName names the unsplit file and is not shown in
 * the description.
 */
public class StartFileChunkTranslationEvent extends TranslationEvent {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  private Path chunkFile;

  private int currentChunkIndex;

  private int allChunksCount;

  private String originalFileName;

  /**
   * Create a Start-File-Chunk-Translation-Event.
   * 
   * @param chunkFile        The file that is translated.
   * @param currentChunkIndex Index of the current chunk.
   * @param allChunksCount   Total number of chunks.
   */
  public StartFileChunkTranslationEvent(Path chunkFile, String originalFileName, int currentChunkIndex,
      int allChunksCount) {
    super(StartFileChunkTranslationEvent.class, TranslationEventType.START_FILE_CHUNK_TRANSLATION);

    this.chunkFile = chunkFile;
    this.originalFileName = originalFileName;
    this.currentChunkIndex = currentChunkIndex;
    this.allChunksCount = allChunksCount;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDetailedDescription() {
    // The chunk file must be non-null. The index is zero-based and is shown one-based, so index 0
    // of 5 prints "chunk [1/5]".
    return String.format("chunk [%d/%d] START file '%s'...", 
        currentChunkIndex + 1, allChunksCount, chunkFile.getFileName());
  }

  /**
   * @return The file chunk that is translated.
   */
  public Path getChunkFile() {
    return chunkFile;
  }

  /**
   * @return the originalFileName
   */
  public String getOriginalFileName() {
    return originalFileName;
  }

  /**
   * @return Index of the current chunk.
   */
  public int getCurrentChunkIndex() {
    return currentChunkIndex;
  }

  /**
   * @return Total number of chunks.
   */
  public int getAllChunksCount() {
    return allChunksCount;
  }
}
