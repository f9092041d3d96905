package com.valtevik.translator.util;

/**
 * XLIFF trans-unit evaluator.
 */
public interface XliffTransUnitEvaluator {

  /**
   * Whether a trans-unit has a source element.
   * 
   * @return {@code true} if it has a source element, or {@code false} otherwise.
   */
  boolean hasSource();

  /**
   * Whether a trans-unit has a target element.
   * 
   * @return {@code true} if it has a target element, or {@code false} otherwise.
   */
  boolean hasTarget();

  /**
   * Whether a trans-unit has a needs-translation attribute.
   * 
   * @return {@code true} if it has a needs-translation attribute, or {@code false} otherwise.
   */
  boolean hasNeedsTranslationAtt();

  /**
   * Whether the value of the translate attribute is true. Codes for the default value 'yes' for
   * 'translate' attribute has being given if there's not a 'translate' attribute set on the current
   * level or any ascendant level group.
   * 
   * @return {@code true} if the value of the translate attribute is 'true', or {@code false}
   *         otherwise.
   */
  boolean getTranslateAttValue();
}
