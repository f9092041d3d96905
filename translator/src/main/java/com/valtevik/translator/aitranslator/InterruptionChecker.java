package com.valtevik.translator.aitranslator;

/** Interface of an object able to check if the translation process should stop execution until some event happens */
@FunctionalInterface
public interface InterruptionChecker {
  /** @return <code>true</code> if the translation process can continue execution now */
  public boolean shouldContinue();
  
  /**
   * Always returns true, for callers that never need to pause.
   */
  public static InterruptionChecker noInterruption() {
	  return () -> true;
  }
}
