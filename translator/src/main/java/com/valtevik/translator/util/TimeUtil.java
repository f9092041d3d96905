package com.valtevik.translator.util;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Formats instants and durations for the log, the report and the task cards.
 */
public final class TimeUtil {

  private static final DateTimeFormatter INSTANT_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

  private TimeUtil() {
    // utility class
  }

  /**
   * Local date and time, for example "2025-01-31 14:05:09". A null instant, as a restarted job has
   * before its next update, gives an empty string.
   */
  public static String formatInstant(Instant instant) {
    return instant == null ? "" : INSTANT_FORMATTER.format(instant);
  }

  /**
   * For example "1h 2m 3s", "2m 5s" or "3s"; hours are not folded into days.
   */
  public static String formatDurationVerbose(Duration duration) {
    long hours = duration.toHours();
    int minutes = duration.toMinutesPart();
    int seconds = duration.toSecondsPart();
    if (hours > 0) {
      return hours + "h " + minutes + "m " + seconds + "s";
    }
    return minutes > 0 ? minutes + "m " + seconds + "s" : seconds + "s";
  }

  /**
   * Hours, minutes and seconds, for example "01:02:03".
   */
  public static String formatDurationShort(Duration duration) {
    return String.format("%02d:%02d:%02d", duration.toHours(), duration.toMinutesPart(), duration.toSecondsPart());
  }

  /**
   * Only the largest non-zero unit, with the unit name given, for example "2 Minutes" for 2 min 5 s.
   * A duration under one second gives "0" and the seconds name.
   */
  public static String formatDurationPrimaryLocalized(Duration duration, String days, String hours,
      String minutes, String seconds) {
    if (duration.toDays() > 0) {
      return duration.toDays() + " " + days;
    }
    if (duration.toHours() > 0) {
      return duration.toHours() + " " + hours;
    }
    if (duration.toMinutes() > 0) {
      return duration.toMinutes() + " " + minutes;
    }
    return duration.getSeconds() + " " + seconds;
  }
}
