package com.valtevik.translator.plugin.ui.components;

import java.time.Duration;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Tracking the duration of translation units
 * in order to get better time estimation.
 *
 */
public class TUTimeAverage {
  
  /**
   * Queue size to hold the times.
   */
  private int QUEUE_SIZE = 50;
  
  /**
   * Minimum queue size for average calculation.
   */
  private int MIN_QUEUE_SIZE = 1;
  
  /**
   * The Time window, that holds the samples (aka job duration data).
   * The server/model can be changed at any moment so there is a
   * better approach then calculating average based on all data the server
   * has provided so far.
   * Therefore the window is used which is only filled with the latest samples.
   * 
   */
  private Queue<Long> window;
  
  /**
   * The sum of the data stored in the window.
   */
  private double sum ;

  /**
   * Starts empty, so getAverage returns -1 until the first sample.
   */
  public TUTimeAverage() {
    window  = new LinkedList<>();
    sum = 0;
  }
  
  /**
   * Add new unit of data.
   * @param duration The duration of a translation unit.
   * @return The updated average.
   */
  public long addData(long duration) {
    // When the window holds 50 samples, the oldest is removed from the sum before the new one is
    // added. This keeps the sum equal to the window total.
    if (window.size() == QUEUE_SIZE) {
      sum -= window.poll();
    }
    window.offer(duration);
    sum += duration;
    
    return getAverage();
  }

  /**
   * Returns the average of all data stored in the window.
   * @return Return the average.
   */
  public long getAverage() {
    long avg = -1;
    
    // Fewer than 1 sample gives -1.
    if (window.size() < MIN_QUEUE_SIZE) {
      avg = -1;
    } else {
      // Example: samples 100, 200 and 300 give 200.
      avg = (long) (sum / window.size());
    }
    
    // This is to make sure that a value not greater than say a day is shown during transition.
    if (window.size() <= 3) {
      avg = Math.min(avg, Duration.ofDays(1).toMillis());
    }
    
    return  avg;
  }
  
  /**
   * Cleanup stored data.
   */
  public void clear() {
    window.clear();
    sum = 0;
  }

}
