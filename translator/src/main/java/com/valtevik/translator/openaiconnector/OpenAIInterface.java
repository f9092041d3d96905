/*
 * Declares the single chat completions POST that Retrofit implements at runtime, taking the
 * complete Authorization header value and the request object as the JSON body.
 */
package com.valtevik.translator.openaiconnector;

import com.valtevik.translator.openaiconnector.dto.OpenAIChatCompletionRequest;
import com.valtevik.translator.openaiconnector.dto.OpenAIChatCompletionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * OpenAI Interface
 */
public interface OpenAIInterface {
  
  @POST("v1/chat/completions")
  Call<OpenAIChatCompletionResponse> chatCompletion(
      @Header("Authorization") String authorization,
      @Body OpenAIChatCompletionRequest request);
}
