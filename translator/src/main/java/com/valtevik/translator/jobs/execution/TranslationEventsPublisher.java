/*
 * Fans translation events, progress updates, exceptions and job state changes out to registered
 * TranslationMonitor listeners. The listener list is copy-on-write, so monitors can be added or
 * removed while a broadcast runs, and each loop sees the list as it was when iteration began.
 * Event and exception broadcasts catch and log a listener's failure and continue with the next
 * listener. Progress and state broadcasts let an exception stop the loop and reach the caller.
 */
package com.valtevik.translator.jobs.execution;

import com.valtevik.translator.jobs.events.BeginTranslationEvent;
import com.valtevik.translator.jobs.events.TranslationCompletedEvent;
import com.valtevik.translator.jobs.events.TranslationEvent;
import com.valtevik.translator.jobs.monitor.TranslationMonitor;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TranslationEventsPublisher {
  private final List<TranslationMonitor> listeners = new CopyOnWriteArrayList<>();

  public void addTranslationListener(TranslationMonitor listener) {
    // Null listeners are ignored, so broadcasts never meet a null entry.
    if (listener != null) {
      listeners.add(listener);
    }
  }

  public void removeTranslationListener(TranslationMonitor listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  public void removeAllListeners() {
    listeners.clear();
  }

  public List<TranslationMonitor> getTranslationListeners() {
    // Returns a copy, so changes to it do not alter registration.
    return new ArrayList<>(listeners);
  }

  public void fireTranslationEvent(TranslationEvent event) {
    for (TranslationMonitor listener : listeners) {
      try {
        listener.handleTranslationEvent(event);
      } catch (Exception e) {
        log.error("Error notifying listener: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Always false, so TranslationJobContext.shouldContinue depends only on its own stop flag.
   */
  public boolean isCanceled() {
    return false;
  }

  public void updateProgress(int currentProgress, TranslationJobPhase operation) {
    List<TranslationMonitor> listenerSnapshot = new ArrayList<>(listeners);
    for (TranslationMonitor listener : listenerSnapshot) {
      listener.updateProgress(currentProgress, operation);
    }
  }


  /**
   * Builds the event and routes it through fireTranslationEvent, so listener failures are logged
   * rather than thrown.
   */
  public void fireBeginTranslationEvent(Path translatedFile) {
    BeginTranslationEvent event = new BeginTranslationEvent(translatedFile);
    fireTranslationEvent(event);
  }

  public void fireTranslationCompletedEvent(Instant endTime, String report, long translationDuration) {
    TranslationCompletedEvent event = new TranslationCompletedEvent(endTime, report, translationDuration);
    fireTranslationEvent(event);
  }

  public void fireExceptionEvent(Throwable exception) {
    List<TranslationMonitor> listenerSnapshot = new ArrayList<>(listeners);
    for (TranslationMonitor listener : listenerSnapshot) {
      try {
        listener.handleException(exception);
      } catch (Exception e) {
        log.error("Error notifying listener about exception: " + e.getMessage(), e);
      }
    }
  }

  public void fireJobStateChanged(TranslationProgressState state, Instant lastUpdateTime, Instant endTime) {
    List<TranslationMonitor> listenerSnapshot = new ArrayList<>(listeners);
    for (TranslationMonitor listener : listenerSnapshot) {
      listener.onJobStateChanged(state, lastUpdateTime, endTime);
    }
  }
}
