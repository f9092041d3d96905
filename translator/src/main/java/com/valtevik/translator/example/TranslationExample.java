package com.valtevik.translator.example;

import com.valtevik.translator.api.AITranslationJob;
import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.api.LoggingAITranslatorErrorHandler;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.api.config.AITranslatorConfiguration;
import com.valtevik.translator.jobs.execution.TranslationProgressState;
import com.valtevik.translator.openaiconnector.AITranslatorPropConfiguration;
import com.valtevik.translator.openaiconnector.OpenAIExecutor;
import com.valtevik.translator.openaiconnector.OpenAITranslationJobSettingsProvider;

import java.io.File;
import java.nio.file.Path;

/**
 * Translates one XLIFF file with the engine and the OpenAI connector, from the command line:
 * {@code TranslationExample xliff [properties file] [tmx]}. The key is read from the OPENAI_API_KEY
 * environment variable, the server from the openai.base.url and openai.proxy.host system
 * properties. Jobs, cache and the translated file are kept under "translation-data" in the working
 * directory.
 */
public class TranslationExample {

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("Usage: TranslationExample xliff [properties file (translator.properties)] [tmx]");
      System.exit(2);
    }
    // The models of the job come from the properties file (see AIModel for the codes).
    AITranslatorPropConfiguration settings =
        new AITranslatorPropConfiguration(new File(args.length > 1 ? args[1] : "translator.properties"));

    AITranslatorAccess translatorAccess = AITranslatorAccess.getInstance();
    translatorAccess.initialize(
        AITranslatorConfiguration.builder()
            .translationDirectory(Path.of("translation-data").toAbsolutePath().toString())
            .cacheConfiguration(AICacheConfiguration.DEFAULT_CACHE_CONFIGURATION)
            .build(),
        new OpenAIExecutor(),
        new OpenAITranslationJobSettingsProvider(settings),
        new LoggingAITranslatorErrorHandler());

    AITranslationJob job;
    try {
      String jobId = translatorAccess.registerJob(new File(args[0]).getName(), args[0],
          args.length > 2 ? args[2] : null, null, settings);
      translatorAccess.startJob(jobId);
      // A started job is QUEUED, then RUNNING, and ends COMPLETED, FAILED or STOPPED.
      do {
        Thread.sleep(500);
        job = translatorAccess.getJobDetails(jobId);
      } while (job.getState() == TranslationProgressState.QUEUED || job.getState() == TranslationProgressState.RUNNING);

      if (job.isCompleted()) {
        System.out.println("Translated file: " + translatorAccess.getTranslatedXliff(jobId).toAbsolutePath());
      } else {
        System.out.println("Translation " + job.getState() + ": " + job.getLastExceptionMessage());
      }
    } finally {
      translatorAccess.shutdown();
    }
    System.exit(job.isCompleted() ? 0 : 1);
  }
}
