/*
 * Renders a plain-text summary of a translation job, taking the job name from the job and the
 * timings, TU counts and per-model character volumes from the report, then filling the template
 * through StringSubstitutor. Missing timestamps print as "n/a", missing TU stats count as zero,
 * and an absent or empty model map renders as a single "- n/a" line. Character counts use US digit
 * grouping, with a compact form appended for values above 1000.
 */
package com.valtevik.translator.aitranslator;

import com.valtevik.translator.jobs.execution.TranslationJob;
import com.valtevik.translator.util.TimeUtil;

import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class TranslationReportBuilder {

  /**
   * Each ${name} placeholder must match a key put into the substitution map in buildReport,
   * because StringSubstitutor leaves unknown variables as literal text.
   */
  private static final String TRANSLATION_REPORT_TEMPLATE = """
      TRANSLATION REPORT
      Task Name    : ${taskName}
      Created      : ${created}
      Ended        : ${ended}
      Duration     : ${duration}
      
      VOLUME & COVERAGE
      - Total TUs           : ${totalTus}
      - Untranslated TUs    : ${untranslatedTus}  (state="needs-translation")
      - Needs Review TUs    : ${needsReviewTus}  (state="needs-review-l10n")
      - Coverage            : ${coverage}
      
      I/O VOLUME (BY MODEL)
      ${ioVolumeByModel}""";

  public static String buildReport(TranslationJob job, TranslationJobReport report) {
    // ----- Derive fields -----
    String taskName = job.getJobName();
    Instant createdAt = report.getCreatedAt();
    Instant endedAt = report.getEndedAt();
    long durationMs = report.getDurationMs();
    String created = createdAt != null ? TimeUtil.formatInstant(createdAt) : "n/a";
    String ended = endedAt != null ? TimeUtil.formatInstant(endedAt) : "n/a";
    String durationStr = TimeUtil.formatDurationVerbose(Duration.ofMillis(durationMs));

    // TU metrics (nullable)
    int totalTus = 0;
    int untranslatedTus = 0;
    int needsReviewTus = 0;
    if (report.getTuStats() != null) {
      totalTus = report.getTuStats().getTotalTus();
      untranslatedTus = report.getTuStats().getUntranslatedTus();
      needsReviewTus = report.getTuStats().getNeedsReviewTus();
    }

    // Coverage counts the TUs that are neither untranslated nor awaiting review, so 200 total with
    // 30 untranslated and 20 needing review gives 150 / 200 * 100 = 75.00%. A zero total yields
    // 0.0 instead of dividing by zero.
    double coverage =
        totalTus > 0 ?
            ((double) (totalTus - untranslatedTus - needsReviewTus) / totalTus) * 100.0 : 0.0;
    // Locale.US keeps the decimal point fixed whatever the default locale is.
    String coverageStr = String.format(Locale.US, "%.2f%%", coverage);

    // I/O volume by model (nullable)
    String ioVolumeByModelStr = "- n/a";
    if (report.getModelStats() != null && !report.getModelStats().isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, ModelStats> e : report.getModelStats().entrySet()) {
        String model = e.getKey();
        ModelStats stats = e.getValue();
        // A null stats entry still gets a line, with both counts shown as zero.
        long in = stats != null ? stats.getInputChars() : 0L;
        long out = stats != null ? stats.getOutputChars() : 0L;
        // The separator goes before every entry after the first, so the block has no trailing
        // newline.
        if (!sb.isEmpty()) {
          sb.append("\n");
        }
        // Long-form counts, with the compact form appended only for values above 1000
        sb.append("- ").append(model).append(" : input chars= ")
            .append(formatCharsNumbersLong(in));
        // For example, 1500 renders as "1,500 (1.5K)", while exactly 1000 renders as "1,000"
        // alone.
        if (in > 1000L) {
          sb.append(" (").append(formatCharsNumbersShort(in)).append(")");
        }
        sb.append(" | output chars= ").append(formatCharsNumbersLong(out));
        if (out > 1000L) {
          sb.append(" (").append(formatCharsNumbersShort(out)).append(")");
        }
      }
      ioVolumeByModelStr = sb.toString();
    }

    // ----- Build substitutions map -----
    Map<String, String> values = new HashMap<>();
    values.put("taskName", taskName);
    values.put("created", created);
    values.put("ended", ended);
    values.put("duration", durationStr);
    values.put("totalTus", Integer.toString(totalTus));
    values.put("untranslatedTus", Integer.toString(untranslatedTus));
    values.put("needsReviewTus", Integer.toString(needsReviewTus));
    values.put("coverage", coverageStr);
    values.put("ioVolumeByModel", ioVolumeByModelStr);

    // Substitute with Apache Commons Text
    StringSubstitutor sub = new StringSubstitutor(values);
    return sub.replace(TRANSLATION_REPORT_TEMPLATE);
  }

  private static String formatCharsNumbersLong(long chars) {
    return NumberFormat.getNumberInstance(Locale.US).format(chars);
  }

  /**
   * Uses the US short compact style with at most two fraction digits, so 1234567 becomes "1.23M".
   */
  public static String formatCharsNumbersShort(long chars) {
    NumberFormat shortFmt =
        NumberFormat.getCompactNumberInstance(Locale.US, NumberFormat.Style.SHORT);
    shortFmt.setMaximumFractionDigits(2);
    return shortFmt.format(chars);
  }
}
