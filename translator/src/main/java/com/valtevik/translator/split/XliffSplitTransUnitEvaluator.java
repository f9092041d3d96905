package com.valtevik.translator.split;

import com.valtevik.translator.util.XliffTransUnitEvaluator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Tracks state of the current trans-unit being processed when splitting.
 * 
 * This evaluator maintains the state needed to determine if a trans-unit should be translated:
 * <ul>
 * <li>Whether the trans-unit has a source element</li>
 * <li>Whether the trans-unit has a target element</li>
 * <li>Whether the target has state="needs-translation"</li>
 * <li>The translate attribute inheritance stack</li>
 * </ul>
 * 
 * The logic for determining if a trans-unit should be translated is in TranslationUtil.shouldTranslateUnit().
 */
public class XliffSplitTransUnitEvaluator implements XliffTransUnitEvaluator {

  /**
   * These flags describe only the current trans-unit; XliffSplitHandler resets them at each
   * trans-unit start.
   */
  private boolean currentTUHasSource;
  private boolean currentTUHasTarget;
  private boolean currentTargetNeedsTranslation;
  /**
   * One entry per open group or trans-unit, innermost last, with "default" where no translate
   * attribute was given.
   */
  private final Deque<String> currentTUTranslateAttributes = new ArrayDeque<>();

  public void setCurrentTUHasSource(boolean hasSource) {
    this.currentTUHasSource = hasSource;
  }

  public void setCurrentTUHasTarget(boolean hasTarget) {
    this.currentTUHasTarget = hasTarget;
  }

  public void setCurrentTargetNeedsTranslation(boolean needsTranslation) {
    this.currentTargetNeedsTranslation = needsTranslation;
  }

  /**
   * Returns the live deque; XliffSplitHandler pushes and pops on it directly.
   */
  public Deque<String> getCurrentTUTranslateAttributes() {
    return currentTUTranslateAttributes;
  }

  @Override
  public boolean hasSource() {
    return currentTUHasSource;
  }

  @Override
  public boolean hasTarget() {
    return currentTUHasTarget;
  }

  @Override
  public boolean hasNeedsTranslationAtt() {
    return currentTargetNeedsTranslation;
  }

  /**
   * The innermost explicit value wins, and only "yes" gives true. Example: [group "no", trans-unit
   * "default"] gives false; an empty stack gives true.
   */
  @Override
  public boolean getTranslateAttValue() {
    // Default to "yes" if no translate attribute found
    boolean translate = true;

    // Go through the inheritance stack and find the first non-default value
    Iterator<String> it = currentTUTranslateAttributes.descendingIterator();
    while (it.hasNext()) {
      String value = it.next();
      if (!"default".equals(value)) {
        // Found a non-default value, use it
        translate = "yes".equals(value);
        break;
      }
      // If we find "default", keep looking up the stack
    }

    return translate;
  }
}
