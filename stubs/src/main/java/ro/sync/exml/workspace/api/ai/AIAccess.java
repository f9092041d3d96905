package ro.sync.exml.workspace.api.ai;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host editor's AI service API.
 */
public interface AIAccess {

  /**
   * @return The models the service offers, by provider name.
   * @throws IOException When the models cannot be listed.
   */
  Map<String, List<ModelDescriptor>> getSupportedModels() throws IOException;

  /**
   * Sends messages to a model.
   *
   * @param contextId    The conversation context, may be null.
   * @param messagesJson The messages as a JSON array of {"role", "content"} objects.
   * @param params       The parameters, e.g. "model" and "response_format_json_schema".
   * @return The text of the reply.
   * @throws IOException When the call fails.
   */
  String invokeAI(String contextId, String messagesJson, Map<String, Object> params) throws IOException;
}
