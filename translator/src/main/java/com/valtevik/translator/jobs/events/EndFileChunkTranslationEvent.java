/*
 * Reports the end of translating one chunk of a file, carrying the chunk's position, running unit
 * totals and the chunk's TranslationResult. The detailed description renders these values as a
 * one-line progress report, and the getters expose the counts to listeners. The event source is
 * the class object itself, not an emitting instance.
 */
package com.valtevik.translator.jobs.events;

import com.valtevik.translator.aitranslator.TranslationResult;

public class EndFileChunkTranslationEvent extends TranslationEvent {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  private int translatedUnits;

  private int currentChunkIndex;

  private int allChunksCount;

  private int allUnitsCount;

  private TranslationResult translationStatusResult;

  private int chunkTranslatedCount;

  /**
   * Constructor.
   */
  public EndFileChunkTranslationEvent(int currentChunkIndex, int allChunksCount,
      int translatedUnits, int allUnitsCount, int chunkTranslatedCount,
      TranslationResult translationStatusResult) {
    super(EndFileChunkTranslationEvent.class, TranslationEventType.END_FILE_CHUNK_TRANSLATION);

    this.currentChunkIndex = currentChunkIndex;
    this.allChunksCount = allChunksCount;
    this.translatedUnits = translatedUnits;
    this.allUnitsCount = allUnitsCount;
    this.translationStatusResult = translationStatusResult;
    this.chunkTranslatedCount = chunkTranslatedCount;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDetailedDescription() {
    // The chunk index is printed plus one, and progress uses integer division, which truncates.
    // For example, index 2 of 5 chunks with 45 of 200 units gives "chunk [3/5] END 45/200 units |
    // progress [22%]". The need-translation figure comes from failedTranslationCount of the
    // result.
    return String.format("chunk [%d/%d] END %d/%d units | progress [%d%%] | need-review=%d | need-translation=%d",
        currentChunkIndex + 1, allChunksCount, translatedUnits, allUnitsCount,
        translatedUnits * 100 / allUnitsCount,
        translationStatusResult.needsReviewTranslationCount(), 
        translationStatusResult.failedTranslationCount());
  }

  /**
   * @return the translatedUnits
   */
  public int getTranslatedUnits() {
    return translatedUnits;
  }

  /**
   * @return the allUnitsCount
   */
  public int getTotalUnits() {
    return allUnitsCount;
  }

  /**
   * @return the translationStatusResult
   */
  public TranslationResult getTranslationStatusResult() {
    return translationStatusResult;
  }

  /**
   * @return the chunkTranslatedCount
   */
  public int getChunkTranslatedCount() {
    return chunkTranslatedCount;
  }
}
