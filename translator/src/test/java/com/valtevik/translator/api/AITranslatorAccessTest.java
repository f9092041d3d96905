/*
 * Exercises AITranslatorAccess through its public calls, with StandInExecutor instances answering
 * the AI calls. Each test initializes the engine on a temporary translation directory with one
 * parallel slot, registers and starts jobs, and polls their details until a state is reached. It
 * then reads the translated XLIFF's targets by unit id. Shutting down and initializing again on
 * the same directory checks what is reloaded from disk, and copying folders mid-run reproduces a
 * crash. Any error reported through the engine's callback fails the test after its shutdown.
 */
package com.valtevik.translator.api;

import static com.valtevik.translator.jobs.execution.TranslationProgressState.COMPLETED;
import static com.valtevik.translator.jobs.execution.TranslationProgressState.QUEUED;
import static com.valtevik.translator.jobs.execution.TranslationProgressState.RUNNING;
import static com.valtevik.translator.jobs.execution.TranslationProgressState.STOPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.valtevik.translator.StandInExecutor;
import com.valtevik.translator.aitranslator.TranslationJobReport;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.api.config.AITranslatorConfiguration;
import com.valtevik.translator.jobs.events.TranslationEvent;
import com.valtevik.translator.jobs.execution.TranslationJobPhase;
import com.valtevik.translator.jobs.execution.TranslationProgressState;
import com.valtevik.translator.jobs.monitor.TranslationMonitor;
import com.valtevik.translator.openaiconnector.AITranslatorPropConfiguration;
import com.valtevik.translator.openaiconnector.OpenAITranslationJobSettingsProvider;
import com.valtevik.translator.util.XMLUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.ai.StandInAI;

/**
 * The engine as a library: initialize, jobs run to the end, saved and reloaded, retried, queued.
 */
class AITranslatorAccessTest {

  private static final Path SAMPLE = Path.of("example/sample.xlf");
  private static final Path MEMORY = Path.of("example/memory.tmx");
  /**
   * Expected target text per unit id, compared after getTextContent flattens inline elements.
   * Comparing whole maps also checks that no other unit gets a target.
   */
  private static final Map<String, String> SAMPLE_TARGETS = Map.of(
      "1", "OPEN THE FILE MENU.",
      "2", "CHOOSE SAVE AS TO KEEP A COPY.",
      "3", "THE DOCUMENT IS SAVED IN THE PROJECT FOLDER.");

  @TempDir
  Path dir;

  /**
   * getInstance returns a shared engine, so each test initializes it and the method below shuts it
   * down.
   */
  private final AITranslatorAccess access = AITranslatorAccess.getInstance();
  /**
   * Filled through the error callback passed in initialize; that callback can run on job threads,
   * hence a thread-safe list.
   */
  private final List<Exception> errors = new CopyOnWriteArrayList<>();

  @AfterEach
  void shutdown() {
    // Shutting down before the check means errors reported during shutdown are checked too.
    access.shutdown();
    assertEquals(List.of(), errors);
  }

  @Test
  void translatesAJobWithMemoryAndReloadsItAfterARestart() throws Exception {
    StandInExecutor ai = new StandInExecutor();
    initialize(dir, ai);
    assertTrue(access.validateXliffFile(SAMPLE).isValid());
    // Registered with the TMX memory; a job stays STOPPED until startJob is called.
    String jobId = access.registerJob("sample", SAMPLE.toString(), MEMORY.toString(), null, settings());
    assertEquals(STOPPED, access.getJobDetails(jobId).getState());

    access.startJob(jobId);
    AITranslationJob job = await(jobId, COMPLETED);
    assertEquals(3, job.getTranslatedUnits());
    assertEquals(0, access.getUntranslatedUnitsCount(jobId));
    Path translated = access.getTranslatedXliff(jobId);
    assertEquals(SAMPLE_TARGETS, targetTexts(translated));
    // Unit 1 keeps one b element in its target, which the flattened text comparison above cannot
    // show.
    assertEquals(1, targets(translated).get("1").getElementsByTagNameNS("*", "b").getLength());
    // the TMX entry was indexed and sent with the unit it matches
    assertTrue(ai.called("Öffnen Sie das Menü Datei."));
    assertTrue(Files.readString(access.getLogFile(jobId)).contains("guide.xml"));
    // The report lies in a reports folder beside the translated file's folder; JavaTimeModule lets
    // Jackson read its java.time fields.
    TranslationJobReport report = new ObjectMapper().registerModule(new JavaTimeModule())
        .readValue(translated.resolveSibling("../reports/job_report.json").toFile(), TranslationJobReport.class);
    assertEquals(3, report.getTuStats().getTotalTus());
    assertTrue(report.getModelStats().containsKey("gpt-4.1-mini"));

    // A restart on the same directory must reload the job as it was: its state, its count and the
    // very same translated file path.
    access.shutdown();
    initialize(dir, ai);
    job = access.getJobDetails(jobId);
    assertEquals(COMPLETED, job.getState());
    assertEquals(3, job.getTranslatedUnits());
    assertEquals(translated, access.getTranslatedXliff(jobId));
    assertEquals(SAMPLE_TARGETS, targetTexts(translated));
  }

  @Test
  void aJobRunningWhenTheEngineDiesComesBackStoppedAndResumes() throws Exception {
    // The executor signals its first call and then waits on a latch nothing counts down, holding
    // the job in RUNNING.
    CountDownLatch called = new CountDownLatch(1);
    initialize(dir.resolve("live"), new StandInExecutor((model, json, jsonRequested) -> {
      called.countDown();
      StandInExecutor.waitFor(new CountDownLatch(1));
      return null;
    }));
    String jobId = access.registerJob("sample", SAMPLE.toString(), null, null, settings());
    access.startJob(jobId);
    assertTrue(called.await(30, TimeUnit.SECONDS));
    assertEquals(RUNNING, access.getJobDetails(jobId).getState());
    // what a crash leaves on disk: the job data as saved while the job runs
    for (String folder : List.of("jobs-data", "jobs-persistence")) {
      // Only these two folders are copied; the crashed engine starts from them in a fresh
      // directory.
      copyFolder(dir.resolve("live").resolve(folder), dir.resolve("crashed").resolve(folder));
    }
    access.shutdown();

    initialize(dir.resolve("crashed"), new StandInExecutor());
    // On load, a job saved as RUNNING comes back STOPPED and can be started again.
    assertEquals(STOPPED, access.getJobDetails(jobId).getState());
    access.startJob(jobId);
    await(jobId, COMPLETED);
    assertEquals(SAMPLE_TARGETS, targetTexts(access.getTranslatedXliff(jobId)));
  }

  /** A chunk is read in the charset of the file it was split from, which it keeps. */
  @Test
  void keepsTheEncodingOfAnIso88591File() throws Exception {
    initialize(dir, new StandInExecutor());
    Path xliff = dir.resolve("cafe.xlf");
    // The declaration is switched to ISO-8859-1 and the text gains é and è, which that charset
    // stores as single bytes, unlike UTF-8.
    Files.writeString(xliff, Files.readString(SAMPLE).replace("UTF-8", "ISO-8859-1")
        .replace("Open the", "Café crème: open the"), StandardCharsets.ISO_8859_1);
    String jobId = access.registerJob("cafe", xliff.toString(), null, null, settings());
    access.startJob(jobId);
    await(jobId, COMPLETED);

    Path translated = access.getTranslatedXliff(jobId);
    // Read back in ISO-8859-1: the declaration must still name that charset, and the accented
    // letters must survive the upper-casing.
    assertTrue(Files.readString(translated, StandardCharsets.ISO_8859_1)
        .startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
    assertEquals("CAFÉ CRÈME: OPEN THE FILE MENU.", targetTexts(translated).get("1"));
  }

  /**
   * The translation model answers with broken XML; the retry models answer properly, or not.
   */
  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void retriesUnitsTheTranslationModelFailsWithTheRetryModels(boolean retryModelsAnswer) throws Exception {
    StandInExecutor ai = new StandInExecutor((model, json, jsonRequested) -> {
      String reply = StandInAI.reply(json, jsonRequested);
      // Translation replies are XML and start with a less-than sign; other replies pass through
      // unchanged. The truncated chunk cannot be parsed.
      boolean translation = reply.startsWith("<");
      // With retryModelsAnswer set, only gpt-4.1-mini breaks, so gpt-4.1-2025-04-14 fixes every
      // unit and gpt-5-mini-low-reasoning stays unused. Without it, every model breaks and all
      // three units keep a needs-translation state.
      return translation && (model.equals("gpt-4.1-mini") || !retryModelsAnswer) ? "<chunk><trans-unit id=" : reply;
    });
    initialize(dir, ai);
    String jobId = access.registerJob("sample", SAMPLE.toString(), null, null, settings());
    access.startJob(jobId);
    await(jobId, COMPLETED);

    assertTrue(ai.called("gpt-4.1-2025-04-14"));
    Map<String, Element> targets = targets(access.getTranslatedXliff(jobId));
    if (retryModelsAnswer) {
      assertEquals(0, access.getUntranslatedUnitsCount(jobId));
      assertEquals(SAMPLE_TARGETS, targetTexts(access.getTranslatedXliff(jobId)));
      assertFalse(ai.called("gpt-5-mini-low-reasoning"));
    } else {
      assertEquals(3, access.getUntranslatedUnitsCount(jobId));
      assertTrue(ai.called("gpt-5-mini-low-reasoning"));
      for (String id : SAMPLE_TARGETS.keySet()) {
        assertEquals("needs-translation", targets.get(id).getAttribute("state"));
      }
    }
  }

  /**
   * The quality check fails, so it is off for the job; the first retry answers with broken XML.
   * The next retry is sent the parser error as its correction.
   */
  @Test
  void aBrokenRetryAfterTheQualityCheckFailedIsCorrectedWithTheParserError() throws Exception {
    StandInExecutor ai = new StandInExecutor((model, json, jsonRequested) -> {
      String reply = StandInAI.reply(json, jsonRequested);
      // Replies that are not XML, the quality check among them, become text the check cannot use,
      // which per the test's description turns the check off for the job.
      if (!reply.startsWith("<")) {
        return "no quality check";
      }
      // gpt-4.1-mini answers with an empty chunk, gpt-4.1-2025-04-14 with unparseable XML, and
      // gpt-5-mini-low-reasoning with the proper reply.
      return model.equals("gpt-4.1-mini") ? "<chunk/>" : model.equals("gpt-4.1-2025-04-14") ? "<chunk><trans-unit id=" : reply;
    });
    initialize(dir, ai);
    String jobId = access.registerJob("sample", SAMPLE.toString(), null, null, settings());
    access.startJob(jobId);
    await(jobId, COMPLETED);

    assertTrue(ai.called("gpt-5-mini-low-reasoning"));
    // No request sent a message whose content was null.
    assertFalse(ai.called("\"content\":null"));
    // The last call, to the final retry model, must carry the parser's message as its correction.
    assertTrue(ai.calls.get(ai.calls.size() - 1).contains("XML is not wellformed"));
    assertEquals(SAMPLE_TARGETS, targetTexts(access.getTranslatedXliff(jobId)));
  }

  /**
   * With one parallel slot, jobs stopped or deleted while they wait in the queue must
   * leave it, so they never run once the slot frees.
   */
  @Test
  void aStoppedOrDeletedQueuedJobLeavesTheQueue() throws Exception {
    // busy opens once the Alpha job is inside the AI call, and release lets that call return.
    // Until then the only slot is taken, so the next three jobs wait in the queue.
    CountDownLatch busy = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    StandInExecutor ai = new StandInExecutor((model, json, jsonRequested) -> {
      if (json.contains("Alpha")) {
        busy.countDown();
        StandInExecutor.waitFor(release);
      }
      return StandInAI.reply(json, jsonRequested);
    });
    initialize(dir.resolve("engine"), ai);
    String first = start("Alpha");
    assertTrue(busy.await(30, TimeUnit.SECONDS));
    String stopped = start("Bravo");
    String deleted = start("Charlie");
    String stoppedAndDeleted = start("Delta");
    List<String> states = new CopyOnWriteArrayList<>();
    for (String jobId : List.of(stopped, deleted, stoppedAndDeleted)) {
      assertEquals(QUEUED, access.getJobDetails(jobId).getState());
      // Monitors are registered before the stop and delete calls, so any state change that
      // follows, RUNNING in particular, is recorded.
      access.registerProgressMonitor(jobId, stateRecorder(jobId, states));
    }
    access.stopJob(stopped);
    access.deleteJob(deleted);
    access.stopJob(stoppedAndDeleted);
    access.deleteJob(stoppedAndDeleted);

    release.countDown();
    await(first, COMPLETED);
    // one slot: a job started now runs only after any job still left in the queue
    await(start("Echo"), COMPLETED);
    // No request text names a removed job, so none of them reached the AI.
    assertFalse(ai.called("Bravo") || ai.called("Charlie") || ai.called("Delta"));
    assertFalse(states.stream().anyMatch(state -> state.endsWith(RUNNING.name())), states::toString);
    // The stopped job stays listed and the deleted ones do not; both must hold again after a
    // restart.
    List<String> kept = List.of(first, stopped);
    assertJobs(kept, List.of(deleted, stoppedAndDeleted));

    access.shutdown();
    initialize(dir.resolve("engine"), new StandInExecutor());
    assertJobs(kept, List.of(deleted, stoppedAndDeleted));
    assertEquals(STOPPED, access.getJobDetails(stopped).getState());
  }

  /**
   * One parallel job slot, the default cache settings and the example properties as job settings;
   * errors go to the list checked after each test.
   */
  private void initialize(Path translationDirectory, AIExecutor executor) throws Exception {
    access.initialize(AITranslatorConfiguration.builder()
        .translationDirectory(translationDirectory.toString())
        .maxParallelJobs(1)
        .cacheConfiguration(AICacheConfiguration.DEFAULT_CACHE_CONFIGURATION)
        .build(), executor, new OpenAITranslationJobSettingsProvider(settings()), errors::add);
  }

  private static AITranslatorPropConfiguration settings() throws Exception {
    return new AITranslatorPropConfiguration(new File("example/translator.properties"));
  }

  /** Registers and starts a job on a one-unit XLIFF whose text is the given word. */
  private String start(String word) throws Exception {
    Path xliff = dir.resolve(word + ".xlf");
    // The (?s) flag lets the dot span lines, so the whole body is replaced. The word in the unit
    // text lets ai.called tell which job reached the AI.
    Files.writeString(xliff, Files.readString(SAMPLE).replaceAll("(?s)<body>.*</body>",
        "<body><trans-unit id=\"1\"><source>" + word + " text</source></trans-unit></body>"));
    String jobId = access.registerJob(word, xliff.toString(), null, null, settings());
    access.startJob(jobId);
    return jobId;
  }

  private AITranslationJob await(String jobId, TranslationProgressState state) throws Exception {
    // Polls every 20 ms for up to a minute and stops early on FAILED, so a failed job ends the
    // wait at once and its last exception message becomes the assertion message. Past the
    // deadline, the assertion fails with whatever state was reached.
    long end = System.currentTimeMillis() + 60_000;
    AITranslationJob job = access.getJobDetails(jobId);
    while (job.getState() != state && job.getState() != TranslationProgressState.FAILED
        && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      job = access.getJobDetails(jobId);
    }
    assertEquals(state, job.getState(), job.getLastExceptionMessage());
    return job;
  }

  private void assertJobs(List<String> present, List<String> absent) {
    List<String> ids = access.getAllJobs().stream().map(AITranslationJob::getJobId).collect(Collectors.toList());
    assertTrue(ids.containsAll(present), ids::toString);
    assertFalse(ids.stream().anyMatch(absent::contains), ids::toString);
  }

  private static TranslationMonitor stateRecorder(String jobId, List<String> states) {
    // Records each state change as the job id, a space and the state name, the form whose ending
    // the RUNNING check in the queue test matches. The other callbacks are ignored.
    return new TranslationMonitor() {
      @Override
      public void onJobStateChanged(TranslationProgressState state, Instant lastUpdateTime, Instant endTime) {
        states.add(jobId + " " + state);
      }

      @Override public void handleTranslationEvent(TranslationEvent event) { }
      @Override public void updateProgress(int value, TranslationJobPhase phase) { }
      @Override public void handleException(Throwable e) { }
    };
  }

  /** @return the target element of each trans-unit that has one, by unit id. */
  private static Map<String, Element> targets(Path xliff) throws Exception {
    Map<String, Element> targets = new HashMap<>();
    NodeList units = XMLUtil.parseDocument(Files.newInputStream(xliff)).getElementsByTagNameNS("*", "trans-unit");
    for (int i = 0; i < units.getLength(); i++) {
      Element unit = (Element) units.item(i);
      NodeList target = unit.getElementsByTagNameNS("*", "target");
      // Units without target are left out, and only the first target of a unit is kept.
      if (target.getLength() > 0) {
        targets.put(unit.getAttribute("id"), (Element) target.item(0));
      }
    }
    return targets;
  }

  private static Map<String, String> targetTexts(Path xliff) throws Exception {
    Map<String, String> texts = new HashMap<>();
    // getTextContent joins all text below the target, so inline markup drops out.
    targets(xliff).forEach((id, target) -> texts.put(id, target.getTextContent()));
    return texts;
  }

  private static void copyFolder(Path from, Path to) throws Exception {
    try (Stream<Path> paths = Files.walk(from)) {
      // Files.walk lists each folder before its contents, so folders exist before files are copied
      // into them; Files.copy fails if a file already exists at the copy path.
      for (Path path : (Iterable<Path>) paths::iterator) {
        Path copy = to.resolve(from.relativize(path).toString());
        if (Files.isDirectory(path)) {
          Files.createDirectories(copy);
        } else {
          Files.copy(path, copy);
        }
      }
    }
  }
}
