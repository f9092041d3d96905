/*
 * Starts one StandInOpenAIServer for the class and points the connector at it through system
 * properties, both in this JVM and in each child JVM. Two tests run TranslationExample as a child
 * process and check the translated file or the failure line it prints. One test sends a request
 * directly and inspects the body the server received. The last checks that the properties loader
 * refuses an unknown model code.
 */
package com.valtevik.translator.openaiconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.api.aiconnector.CompletionRequest;
import com.valtevik.translator.api.aiconnector.Message;
import com.valtevik.translator.example.TranslationExample;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.openai.StandInOpenAIServer;

/**
 * The OpenAI connector against the stand-in OpenAI server. The example runs in its own JVM, in a
 * fresh working directory (so with an empty reply cache), with the key in its environment or
 * without it; the surefire configuration gives this JVM the key.
 */
class OpenAIConnectorTest {

  /**
   * Absolute, because the child process runs with a temporary working directory.
   */
  private static final Path EXAMPLE = Path.of("example").toAbsolutePath();

  private static StandInOpenAIServer server;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 lets the system pick a free port; getBaseUrl returns the resulting address.
    server = StandInOpenAIServer.start(0);
    System.setProperty("openai.base.url", server.getBaseUrl());
    System.setProperty("openai.proxy.host", "");
  }

  @AfterAll
  static void stopServer() {
    server.close();
  }

  @Test
  void exampleTranslatesTheSampleToCompletion(@TempDir Path dir) throws Exception {
    String out = runExample(dir, "test-key", 0);

    // The path follows the 17-character label "Translated file: " in the printed output.
    String translated = Files.readString(Path.of(out.substring(out.indexOf("Translated file: ") + 17).trim()));
    // Read as raw text, the targets carry no namespace declaration.
    assertTrue(translated.contains("<target state=\"translated\">OPEN THE <b>FILE</b> MENU.</target>"), translated);
    assertTrue(translated.contains("<target state=\"translated\">CHOOSE <g id=\"g1\">SAVE AS</g> TO KEEP A COPY.</target>"), translated);
    assertTrue(translated.contains("<target state=\"translated\">THE DOCUMENT IS SAVED IN THE PROJECT FOLDER.</target>"), translated);
    // The unit marked translate="no" gets none.
    assertEquals(3, translated.split("<target").length - 1, translated);
  }

  @Test
  void httpErrorFailsTheJobWithTheServerMessage(@TempDir Path dir) throws Exception {
    // Without a key the server answers 401; the message comes from its error body.
    String out = runExample(dir, null, 1);

    // The process exits with 1, and its whole output is that single line.
    assertEquals("Translation FAILED: You didn't provide an API key.", out.trim());
  }

  @Test
  void reasoningModelSendsReasoningEffort() throws Exception {
    CompletionRequest request = new CompletionRequest();
    request.setMessages(List.of(new Message("user", "Hello")));

    // The single model code is sent to the server as a model name plus a reasoning effort, with
    // temperature 1.0.
    String reply = new OpenAIExecutor().chatCompletion("gpt-5-mini-low-reasoning", request).getMessage().getContent();

    assertEquals("HELLO", reply);
    JsonNode sent = new ObjectMapper().readTree(server.getLastRequestBody());
    assertEquals("gpt-5-mini", sent.path("model").asText());
    assertEquals("low", sent.path("reasoning_effort").asText());
    assertEquals(1.0, sent.path("temperature").asDouble());
  }

  @Test
  void unknownModelCodeIsRefused(@TempDir Path dir) throws Exception {
    // A properties file with only a retry list naming one unknown code; the constructor throws
    // while reading it.
    File properties = Files.writeString(dir.resolve("translator.properties"),
        "retry-translation-engines=gpt-4.1,gpt-0-unknown\n").toFile();

    assertThrows(IllegalArgumentException.class, () -> new AITranslatorPropConfiguration(properties));
  }

  /**
   * Runs the example on the sample files in the given working directory and returns what it
   * printed.
   */
  private static String runExample(Path dir, String key, int expectedExitCode) throws Exception {
    // Same Java runtime and class path as this JVM. Output goes to files, so the child never
    // blocks on a full pipe and the text is kept for the failure message.
    ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dopenai.base.url=" + server.getBaseUrl(), "-Dopenai.proxy.host=",
        "-cp", System.getProperty("java.class.path"), TranslationExample.class.getName(),
        EXAMPLE.resolve("sample.xlf").toString(), EXAMPLE.resolve("translator.properties").toString(),
        EXAMPLE.resolve("memory.tmx").toString())
        .directory(dir.toFile())
        .redirectOutput(dir.resolve("out.txt").toFile())
        .redirectError(dir.resolve("err.txt").toFile());
    // A null key removes the one this JVM's environment passes down, which the server answers with
    // 401.
    if (key == null) {
      builder.environment().remove("OPENAI_API_KEY");
    } else {
      builder.environment().put("OPENAI_API_KEY", key);
    }
    Process process = builder.start();
    // The child is killed after 60 seconds, so a hung run cannot stall the build.
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      fail("the example did not end");
    }
    String out = Files.readString(dir.resolve("out.txt"));
    assertEquals(expectedExitCode, process.exitValue(), out + Files.readString(dir.resolve("err.txt")));
    return out;
  }
}
