package com.valtevik.translator.plugin.ai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.translator.plugin.TempPreferences;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How stored model ids ("configuration::model", or a bare model id from older options) are split,
 * built and matched against the models the AI service lists.
 */
class ModelIdentifierUtilTest extends TempPreferences {

  @Test
  void splitsAndBuildsNamespacedIds() {
    assertArrayEquals(new String[] {"cfg", "a::b"}, ModelIdentifierUtil.splitModelIdentifier("cfg::a::b"));
    assertArrayEquals(new String[] {null, "gpt-4.1"}, ModelIdentifierUtil.splitModelIdentifier("gpt-4.1"));
    assertEquals("a::b", ModelIdentifierUtil.extractModelId("cfg::a::b"));
    assertEquals("gpt-4.1", ModelIdentifierUtil.extractModelId("gpt-4.1"));
    assertEquals("cfg::", ModelIdentifierUtil.buildModelIdentifier("cfg", null));
    assertEquals("aips::gpt-4.1-2025-04-14", ModelIdentifierUtil.buildPositronServiceDefaultModelIdentifier());
    assertEquals("aips", PositronModelsProvider.extractProviderKeyFromModelId("aips::gpt-4.1"));
    assertEquals("", PositronModelsProvider.extractProviderKeyFromModelId("::gpt-4.1"));
  }

  @Test
  void findsTheExactModelElseOneWithTheRequestedModelPart() {
    Map<String, List<ModelDescriptor>> models = new LinkedHashMap<>();
    models.put("Cloud", List.of(new ModelDescriptor("cloud::gpt-4.1", "GPT", "")));
    models.put("Local", List.of(new ModelDescriptor("gpt-4.1", "GPT", ""), new ModelDescriptor("local::llama", "L", "")));
    // an exact id in a later group wins over an earlier namespaced one
    assertEquals("gpt-4.1", ModelIdentifierUtil.findSimilarModel("gpt-4.1", models));
    // a bare id from older options finds its namespaced model
    assertEquals("local::llama", ModelIdentifierUtil.findSimilarModel("llama", models));
    assertNull(ModelIdentifierUtil.findSimilarModel("mistral", models));
    assertNull(ModelIdentifierUtil.findSimilarModel(null, models));
  }

  @Test
  void looksUpModelsOfTheAIService() {
    // the stand-in AI service lists "openai::gpt-5.1" (reasoning) and "aips::gpt-4.1-2025-04-14"
    ModelDescriptor exact = PositronModelsProvider.getModelById(ModelIdentifierUtil.buildPositronServiceDefaultModelIdentifier());
    assertEquals("aips::gpt-4.1-2025-04-14", exact.getId());
    // a configuration's namespace in front of the service's id
    assertEquals("openai::gpt-5.1", PositronModelsProvider.getModelById("my-config::openai::gpt-5.1").getId());
    // not "openai::gpt-4.1", listed first, whose id only begins the requested model part
    assertEquals("openai::gpt-4.1-mini", PositronModelsProvider.getModelById("my-config::openai::gpt-4.1-mini").getId());
    assertNull(PositronModelsProvider.getModelById("gpt-5.1"));
    assertEquals("OpenAI", PositronModelsProvider.getProviderForModel("openai::gpt-5.1"));
    assertNull(PositronModelsProvider.getProviderForModel("my-config::openai::gpt-5.1"));

    TranslationConfiguration settings = TranslationConfiguration.builder().translationModel("openai::gpt-5.1").build();
    assertTrue(settings.isReasoningModel("openai::gpt-5.1"));
    assertEquals(400_000, settings.getContextWindowForModel("openai::gpt-5.1"));
    assertEquals(128_000, settings.getMaxOutputTokensForModel("openai::gpt-5.1"));
    assertFalse(settings.isReasoningModel("unknown"));
    assertNull(settings.getContextWindowForModel("unknown"));
  }

  @Test
  void tellsWhichModelsAnswerWithAJsonSchema() {
    for (String id : new String[] {"openai::gpt-4.1-mini", "o3", "openai::o1-mini", "google::gemini-2.5-pro", "", null}) {
      assertTrue(ModelIdentifierUtil.supportsStructuredOutput(id), id);
    }
    for (String id : new String[] {"anthropic::claude-sonnet-4-5", "pro3", "llama-3"}) {
      assertFalse(ModelIdentifierUtil.supportsStructuredOutput(id), id);
    }
  }
}
