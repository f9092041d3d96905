/*
 * Checks how AI configurations map to and from the JSON array kept in the options, and that the
 * default list is written on first start. The first test round-trips a configuration through one
 * shared ObjectMapper, then reads a shorter, older entry. The second stores the defaults through
 * the workspace options, checks that each named model resolves against the service's model list,
 * and then makes sure an emptied list is not filled again.
 */
package com.valtevik.translator.plugin.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.plugin.TempPreferences;
import com.valtevik.translator.plugin.preferences.OptionsTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * The AI configurations as stored in the options (a JSON array), and the defaults written on the
 * first start.
 */
class TranslationConfigurationTest extends TempPreferences {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * An anonymous subclass keeps the generic element type, so readValue returns
   * TranslationConfiguration objects rather than maps.
   */
  private static final TypeReference<List<TranslationConfiguration>> LIST = new TypeReference<>() { };

  @Test
  void writesOnlyTheStoredFieldsAndReadsOlderOrLargerJson() throws Exception {
    TranslationConfiguration config = TranslationConfiguration.builder().configurationName("Docs")
        .translationModel("openai::gpt-4.1-mini").checkQualityModel("openai::gpt-4.1")
        .retryModels(List.of("openai::gpt-4.1", "google::gemini-2.5-pro")).build();
    // The list is written to a string and read back as a tree so that the actual JSON keys can be
    // listed.
    JsonNode json = MAPPER.readTree(MAPPER.writeValueAsString(List.of(config))).get(0);
    List<String> fields = new ArrayList<>();
    json.fieldNames().forEachRemaining(fields::add);
    // The JSON keys differ from the getters: configurationName feeds getConfigurationID,
    // translationModel feeds getTranslationEngine, qualityChecksEnabled feeds
    // isIntrospectionEnabled, and retryModels feeds getRetryTranslationEngines.
    assertEquals(Set.of("configurationName", "translationModel", "qualityChecksEnabled", "checkQualityModel", "retryModels"),
        Set.copyOf(fields));
    // The round trip must give an equal list, so equals has to cover every stored field.
    assertEquals(List.of(config), MAPPER.readValue(MAPPER.writeValueAsString(List.of(config)), LIST));

    // without the check flag and the retry models, and with a field this version does not know
    TranslationConfiguration read = MAPPER.readValue(
        "[{\"configurationName\":\"Old\",\"translationModel\":\"gpt-4.1\",\"futureField\":1}]", LIST).get(0);
    // A missing qualityChecksEnabled reads as true and missing retryModels as an empty list. The
    // unknown futureField does not make the read fail.
    assertTrue(read.isIntrospectionEnabled());
    assertEquals(List.of(), read.getRetryTranslationEngines());
    assertEquals("Old", read.getConfigurationID());
    assertEquals("gpt-4.1", read.getTranslationEngine());
    // An explicit false is kept, so the true above comes from the default and not from a fixed
    // value.
    assertFalse(MAPPER.readValue("[{\"qualityChecksEnabled\":false}]", LIST).get(0).isIntrospectionEnabled());
  }

  @Test
  void savesTheDefaultsOnceAndKeepsAListTheUserEmptied() throws Exception {
    WSOptionsStorage options = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    // Runs against this class's own temporary preferences, so nothing is stored yet and the
    // defaults are written.
    DefaultAITranslationConfigurationProvider.initializeDefaultConfigurationsIfNeeded();

    List<TranslationConfiguration> stored = MAPPER.readValue(options.getOption(OptionsTags.CONFIGURATIONS_KEY, null), LIST);
    assertEquals(DefaultAITranslationConfigurationProvider.getDefaultConfigurations(), stored);
    assertEquals(5, stored.size());
    assertEquals("Translate with GPT 4.1-mini", stored.get(0).getConfigurationName());
    assertEquals("true", options.getOption(OptionsTags.CONFIGURATIONS_INITIALIZED_FLAG, null));
    // the defaults name bare model ids; each must reach a model of the AI service
    for (TranslationConfiguration config : stored) {
      for (String model : config.getRetryTranslationEngines()) {
        // Bare model ids in the defaults must still match a service model, either exactly or by
        // the model part after "::".
        assertNotNull(ModelIdentifierUtil.findSimilarModel(model, PositronModelsProvider.getAllModels()), model);
      }
      assertNotNull(ModelIdentifierUtil.findSimilarModel(config.getTranslationModel(), PositronModelsProvider.getAllModels()));
    }

    options.setOption(OptionsTags.CONFIGURATIONS_KEY, "[]");
    // The flag from the first call is still "true", and the user's empty list stays as it is
    // instead of being replaced by the defaults.
    DefaultAITranslationConfigurationProvider.initializeDefaultConfigurationsIfNeeded();
    assertEquals("[]", options.getOption(OptionsTags.CONFIGURATIONS_KEY, null));
  }
}
