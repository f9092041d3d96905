package com.valtevik.translator.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.translator.StandInExecutor;
import com.valtevik.translator.aitranslator.AIConnectorWithCache;
import com.valtevik.translator.aitranslator.CompletionResponseRecord;
import com.valtevik.translator.api.aiconnector.Message;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.jobs.events.TranslationRequestType;
import com.valtevik.translator.jobs.execution.TranslationSession;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AI reply cache as the engine joins it: every AI call goes through AIConnectorWithCache.
 */
class AICacheManagerTest {

  @TempDir
  Path dir;

  private final AICacheManager cache = new AICacheManager();
  private final StandInExecutor ai = new StandInExecutor();

  @AfterEach
  void shutdown() {
    cache.shutdown();
  }

  @Test
  void servesRepeatedRequestsFromTheDiskCacheUntilTurnedOffOrCleared() throws Exception {
    // the smallest size and time to live the preferences offer
    AICacheConfiguration smallest = configuration(true);
    cache.initializeCache(dir.toFile(), smallest);
    assertFalse(ask("gpt-4.1-mini"));
    assertTrue(ask("gpt-4.1-mini"));
    assertFalse(ask("gpt-4.1"));
    assertEquals(2, ai.calls.size());

    // kept on disk across a restart
    cache.shutdown();
    cache.initializeCache(dir.toFile(), smallest);
    assertTrue(ask("gpt-4.1-mini"));

    // turned off in the preferences every request goes to the AI; turned on again, the entry is back
    cache.updateCacheConfiguration(configuration(false));
    assertFalse(ask("gpt-4.1-mini"));
    cache.updateCacheConfiguration(smallest);
    assertTrue(ask("gpt-4.1-mini"));
    assertEquals(3, ai.calls.size());

    // cleared from the toolbar: asked again, then cached again
    cache.clearAndReinitialize();
    assertFalse(ask("gpt-4.1-mini"));
    assertTrue(ask("gpt-4.1-mini"));
    assertEquals(4, ai.calls.size());
  }

  private static AICacheConfiguration configuration(boolean enabled) {
    return AICacheConfiguration.builder().enableCaching(enabled).cacheFileSizeMB(10).timeToLiveDays(3).build();
  }

  /** @return whether the reply came from the cache. */
  private boolean ask(String model) throws Exception {
    TranslationSession session = TranslationSession.builder().cacheManager(cache).build();
    CompletionResponseRecord reply = new AIConnectorWithCache(session, ai).chatCompletion(
        List.of(new Message("system", "Translate."), new Message("user", "<to-translate>Open</to-translate>")),
        model, TranslationRequestType.TRANSLATE);
    assertEquals("<to-translate>OPEN</to-translate>", reply.completionResponse().getMessage().getContent());
    return reply.cachedTranslation();
  }
}
