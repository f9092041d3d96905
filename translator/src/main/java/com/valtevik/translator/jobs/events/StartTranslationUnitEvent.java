/*
 * Signals that translation of one unit is starting, carrying the unit's ID, its index inside the
 * file and the total number of units.
 */
package com.valtevik.translator.jobs.events;

public class StartTranslationUnitEvent extends TranslationEvent {

  private static final long serialVersionUID = 1L;

  private final String unitId;
  private final int unitIndex;
  private final int totalUnits;

  public StartTranslationUnitEvent(String unitId, int unitIndex, int totalUnits) {
    super(StartTranslationUnitEvent.class, TranslationEventType.TRANSLATION_UNIT_STARTED);
    this.unitId = unitId;
    this.unitIndex = unitIndex;
    this.totalUnits = totalUnits;
  }

  public String getUnitId() {
    return unitId;
  }
  
  /**
   * @return The index of the translation unit inside the file. 
   */
  public int getUnitIndex() {
    return unitIndex;
  }

  /**
   * @return The total number of units.
   */
  public int getTotalUnits() {
    return totalUnits;
  }

  /**
   * Both descriptions print the index plus one. For example, unit "u7" at index 6 of 10 gives
   * "Starting translation of unit: 'u7' [7/10]" here and "[7/10] Translating unit with ID 'u7'
   * ..." from the default description.
   */
  @Override
  public String getDetailedDescription() {
    return String.format("Starting translation of unit: '%s' [%d/%d]", unitId, unitIndex + 1, totalUnits);
  }
  
  @Override
  public String getDefaultDescription() {
    return String.format("[%d/%d] Translating unit with ID '%s' ...", unitIndex + 1, totalUnits, unitId);
  }
}
