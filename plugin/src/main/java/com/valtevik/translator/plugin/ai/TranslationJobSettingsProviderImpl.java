/*
 * Looks up one translation job's settings by ID. It reads a single JSON array of configurations
 * from the options storage under a fixed key and deserializes it with the shared ObjectMapper into
 * TranslationConfiguration objects, using their Jackson builder. It then returns the first entry
 * whose configurationName equals the ID. A blank ID, an empty option, an empty list, no match or a
 * JsonProcessingException is logged and yields null rather than an exception.
 */
package com.valtevik.translator.plugin.ai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;
import com.valtevik.translator.api.aiconnector.TranslationJobSettingsProvider;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Implementation of TranslationJobSettingsProvider that loads translation configurations
 * from Oxygen's options storage.
 */
@Slf4j
public class TranslationJobSettingsProviderImpl implements TranslationJobSettingsProvider {

  /**
   * Built once in the constructor and reused for every lookup, so modules registered there apply
   * to all parsing.
   */
  private final ObjectMapper objectMapper;

  public TranslationJobSettingsProviderImpl() {
    this.objectMapper = new ObjectMapper();
    this.objectMapper.registerModule(new JavaTimeModule());
  }

  @Override
  public ITranslationJobSettings getTranslationConfiguration(String configurationID) {
    ITranslationJobSettings result = null;
    
    if (configurationID == null || configurationID.isEmpty()) {
      log.debug("Configuration ID is null or empty");
    } else {
      try {
        // The empty-string default makes a missing option look like blank JSON, which the next
        // check treats as having no configurations.
        String configurationsJson = PluginWorkspaceProvider.getPluginWorkspace()
            .getOptionsStorage()
            .getOption("oxygen.ai.translator.ai.configurations", "");
        
        if (configurationsJson == null || configurationsJson.trim().isEmpty()) {
          log.debug("No configurations found in preferences");
        } else {
          log.debug("Loading configurations from preferences, JSON length: {}", configurationsJson.length());
          
          // Parse as list of TranslationConfiguration (which implements ITranslationJobSettings)
          List<TranslationConfiguration> configurations = objectMapper.readValue(
              configurationsJson,
              new TypeReference<List<TranslationConfiguration>>() {}
          );
          
          if (configurations == null || configurations.isEmpty()) {
            log.debug("Parsed configurations list is empty");
          } else {
            log.debug("Successfully parsed {} configurations", configurations.size());
            
            // Find the configuration by ID
            for (TranslationConfiguration config : configurations) {
              // Matching is exact and case-sensitive; if names are duplicated, the break makes the
              // earliest entry in the array win.
              if (configurationID.equals(config.getConfigurationName())) {
                result = config;
                break;
              }
            }
            
            if (result == null) {
              log.debug("Configuration '{}' not found in {} available configurations", 
                       configurationID, configurations.size());
            }
          }
        }
        
      } catch (JsonProcessingException e) {
        // A malformed stored option ends here and the method returns null; unknown JSON properties
        // don't reach this path because the builder ignores them.
        log.error("Failed to load configuration '{}': {}", configurationID, e.getMessage(), e);
      }
    }
    
    return result;
  }
}
