package standin.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.ai.StandInAI;

/**
 * Stand-in for the OpenAI chat-completion API ({@code POST /v1/chat/completions}), served on a
 * loopback port. The replies come from {@link StandInAI}; the usage is counted from the texts
 * (four characters a token). A request without a bearer key gets 401 with an OpenAI-style error.
 */
public class StandInOpenAIServer implements AutoCloseable {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final HttpServer server;

  private final ExecutorService executor = Executors.newCachedThreadPool();

  private volatile String lastRequestBody;

  /**
   * Starts the server on 127.0.0.1.
   *
   * @param port the port, 0 for any free port.
   * @throws IOException when the port cannot be bound.
   */
  public StandInOpenAIServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/v1/chat/completions", this::handle);
    server.setExecutor(executor);
    server.start();
  }

  public static StandInOpenAIServer start(int port) throws IOException {
    return new StandInOpenAIServer(port);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /**
   * @return the base URL, for example {@code http://127.0.0.1:8089}.
   */
  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  /**
   * @return the body of the last request received, or null.
   */
  public String getLastRequestBody() {
    return lastRequestBody;
  }

  @Override
  public void close() {
    server.stop(0);
    executor.shutdownNow();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      lastRequestBody = body;
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
        send(exchange, 401, error("You didn't provide an API key.", "invalid_request_error", "invalid_api_key"));
        return;
      }
      ObjectNode response;
      int status = 200;
      try {
        JsonNode request = MAPPER.readTree(body);
        String content = StandInAI.reply(MAPPER.writeValueAsString(request.path("messages")),
            request.hasNonNull("response_format"));
        int promptTokens = 0;
        for (JsonNode message : request.path("messages")) {
          promptTokens += tokens(message.path("content").asText(""));
        }
        response = MAPPER.createObjectNode()
            .put("id", "chatcmpl-" + UUID.randomUUID())
            .put("object", "chat.completion")
            .put("model", request.path("model").asText());
        ObjectNode choice = response.putArray("choices").addObject().put("index", 0);
        choice.putObject("message").put("role", "assistant").put("content", content);
        choice.put("finish_reason", "stop");
        response.putObject("usage").put("prompt_tokens", promptTokens).put("completion_tokens", tokens(content))
            .put("total_tokens", promptTokens + tokens(content));
      } catch (Exception e) {
        status = 400;
        response = error(e.getMessage(), "invalid_request_error", null);
      }
      send(exchange, status, response);
    }
  }

  private static int tokens(String text) {
    return (text.length() + 3) / 4;
  }

  private static ObjectNode error(String message, String type, String code) {
    ObjectNode error = MAPPER.createObjectNode();
    error.putObject("error").put("message", message).put("type", type).putNull("param").put("code", code);
    return error;
  }

  private static void send(HttpExchange exchange, int status, JsonNode json) throws IOException {
    byte[] bytes = MAPPER.writeValueAsBytes(json);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * Serves until the process is killed.
   *
   * @param args the port (default 8089).
   * @throws IOException when the port cannot be bound.
   */
  public static void main(String[] args) throws IOException {
    StandInOpenAIServer server = new StandInOpenAIServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    System.out.println("Stand-in OpenAI server at " + server.getBaseUrl());
  }
}
