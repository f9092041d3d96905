/*
 * Hands one fixed settings object to callers, whatever configuration id they ask for.
 */
package com.valtevik.translator.openaiconnector;

import com.valtevik.translator.api.aiconnector.ITranslationJobSettings;
import com.valtevik.translator.api.aiconnector.TranslationJobSettingsProvider;

public class OpenAITranslationJobSettingsProvider implements TranslationJobSettingsProvider{

  private ITranslationJobSettings settings;

  public OpenAITranslationJobSettingsProvider(ITranslationJobSettings settings) {
    this.settings = settings;
  }

  /**
   * The id is not checked, so even an unknown id returns these settings.
   */
  @Override
  public ITranslationJobSettings getTranslationConfiguration(String configurationID) {
    return settings;
  }
}
