/*
 * Answers the AI service calls from fixed tables: four providers, each model id prefixed by its
 * provider, and replies computed locally by StandInAI, which ignores the context id and all
 * parameters except whether response_format_json_schema is present.
 */
package standin.workspace;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ro.sync.exml.workspace.api.ai.AIAccess;
import standin.ai.StandInAI;

/**
 * Stand-in for the host editor's AI service: a few providers and models, with the replies computed
 * by {@link StandInAI}.
 */
public class StandInAIAccess implements AIAccess {

  /**
   * Provider name to models; the ids are namespaced as "provider::model".
   */
  @Override
  public Map<String, List<ModelDescriptor>> getSupportedModels() {
    Map<String, List<ModelDescriptor>> models = new LinkedHashMap<>();
    models.put("OpenAI", List.of(
        model("openai::gpt-4.1", "GPT 4.1", 1_047_576, 32_768, false),
        model("openai::gpt-4.1-mini", "GPT 4.1-mini", 1_047_576, 32_768, false),
        model("openai::gpt-5.1", "GPT 5.1", 400_000, 128_000, true)));
    models.put("Anthropic", List.of(
        model("anthropic::claude-sonnet-4-5", "Claude 4.5 Sonnet", 200_000, 64_000, false)));
    models.put("Google", List.of(
        model("google::gemini-2.5-flash", "Gemini 2.5 Flash", 1_048_576, 65_536, true),
        model("google::gemini-2.5-pro", "Gemini 2.5 Pro", 1_048_576, 65_536, true)));
    models.put("AI Positron Service / OpenAI", List.of(
        model("aips::gpt-4.1-2025-04-14", "GPT 4.1", 1_047_576, 32_768, false)));
    return models;
  }

  @Override
  public String invokeAI(String contextId, String messagesJson, Map<String, Object> params) {
    return StandInAI.reply(messagesJson, params.containsKey("response_format_json_schema"));
  }

  private static ModelDescriptor model(String id, String label, int contextWindow, int maxOutputTokens,
      boolean reasoning) {
    ModelDescriptor descriptor = new ModelDescriptor(id, label, label + " (stand-in)");
    descriptor.setContextWindow(contextWindow);
    descriptor.setMaxOutputTokens(maxOutputTokens);
    descriptor.setReasoningModel(reasoning);
    return descriptor;
  }
}
