package com.valtevik.translator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.api.aiconnector.AIConnectorException;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.CompletionRequest;
import com.valtevik.translator.api.aiconnector.CompletionResponse;
import com.valtevik.translator.api.aiconnector.Message;
import com.valtevik.translator.api.aiconnector.Usage;

import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import standin.ai.StandInAI;

/**
 * The AI as a library caller hands it to the engine: the request's messages go out as JSON
 * {"role","content"} and the stand-in AI's answer comes back as the assistant message. Tests pass
 * an {@link Answer} to fail, slow down or change replies; every call is recorded.
 */
public class StandInExecutor implements AIExecutor {

  /** Computes the reply from the model, the messages as JSON, and whether JSON was requested. */
  public interface Answer {
    String answer(String model, String messagesJson, boolean jsonRequested) throws InterruptedIOException;
  }

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** One entry per call: the model, a space, the messages as JSON. */
  public final List<String> calls = new CopyOnWriteArrayList<>();

  private final Answer answer;

  public StandInExecutor() {
    this((model, json, jsonRequested) -> StandInAI.reply(json, jsonRequested));
  }

  public StandInExecutor(Answer answer) {
    this.answer = answer;
  }

  @Override
  public CompletionResponse chatCompletion(String model, CompletionRequest request)
      throws AIConnectorException, InterruptedIOException {
    String json;
    try {
      json = MAPPER.writeValueAsString(request.getMessages());
    } catch (JsonProcessingException e) {
      throw new AIConnectorException(e.getMessage(), e);
    }
    calls.add(model + " " + json);
    String reply = answer.answer(model, json, request.getResponseFormat() != null);
    CompletionResponse response = new CompletionResponse();
    response.setMessage(new Message("assistant", reply));
    response.setUsage(new Usage(json.length() / 4, reply.length() / 4, (json.length() + reply.length()) / 4));
    return response;
  }

  /** @return whether a call named this model or held this text. */
  public boolean called(String text) {
    return calls.stream().anyMatch(call -> call.contains(text));
  }

  /** Blocks as a slow AI call: until released, or until the job is stopped. */
  public static void waitFor(CountDownLatch release) throws InterruptedIOException {
    try {
      release.await();
    } catch (InterruptedException e) {
      throw new InterruptedIOException("interrupted");
    }
  }
}
