/*
 * Sends one synchronous chat completion request per call. It reads the API key, resolves the model
 * code, builds a plain or reasoning-effort request body from the generic CompletionRequest, and
 * converts a successful reply back into a CompletionResponse. The HTTP client and the Retrofit
 * service are built once in the constructor and reused for every call. I/O failures become
 * AIConnectorException, HTTP errors become whatever TranslationUtil.processHttpException builds,
 * and interrupted I/O passes through unchanged.
 */
package com.valtevik.translator.openaiconnector;

import com.valtevik.translator.api.aiconnector.AIConnectorException;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.CompletionRequest;
import com.valtevik.translator.api.aiconnector.CompletionResponse;
import com.valtevik.translator.openaiconnector.dto.OpenAIChatCompletionReasoningRequest;
import com.valtevik.translator.openaiconnector.dto.OpenAIChatCompletionRequest;
import com.valtevik.translator.openaiconnector.dto.OpenAIChatCompletionResponse;
import com.valtevik.translator.openaiconnector.dto.OpenAIMessage;
import com.valtevik.translator.openaiconnector.dto.OpenAIResponseFormat;
import com.valtevik.translator.util.TranslationUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

@Slf4j
public class OpenAIExecutor implements AIExecutor {

	public static final String OPENAI_CONNECTOR_NAME = "OpenAI";
	
	private OpenAIInterface openAIInterface;

	public OpenAIExecutor() {
		openAIInterface = OpenAIExecutor.createOpenAIService();

	}

	@Override
	public CompletionResponse chatCompletion(String model, CompletionRequest request)
			throws AIConnectorException, InterruptedIOException {
		CompletionResponse response = null;

		try {
			String openaiApiKey = TranslationUtil.detectOpenAIKey();

      // The key is trimmed and prefixed to form the full Authorization header value that the
      // interface sends.
      openaiApiKey = "Bearer " + openaiApiKey.trim();
			AIModel aiModel = AIModel.getModelByCode(model);
			
			if (aiModel == null) {
				throw new AIConnectorException("Model " + model + " not found");
			}

			log.debug("model code: " + model);
			log.debug("model name: " + aiModel.getModelName());

			OpenAIChatCompletionRequest openAIRequest = null;
			
			// Models with an effort get the reasoning request type. Inside this branch
			// isReasoningModel() is true, so temperature is 1.0; in the other branch it is 0.0.
			if(aiModel.getReasoningEffort() != null) {
			  openAIRequest = OpenAIChatCompletionReasoningRequest.builder()
			      .model(aiModel.getModelName())
			      .reasoningEffort(aiModel.getReasoningEffort())
			      .temperature(aiModel.isReasoningModel() ? 1.0 : 0.0)
					.messages(OpenAIMessage.fromMessage(request.getMessages()))
					.responseFormat(OpenAIResponseFormat.fromResponseFormat(request.getResponseFormat()))
					.build();
			} else {
			  openAIRequest =
	          OpenAIChatCompletionRequest.builder()
	            .model(aiModel.getModelName())
	            .temperature(aiModel.isReasoningModel() ? 1.0 : 0.0)
	            .messages(OpenAIMessage.fromMessage(request.getMessages()))
	            .responseFormat(OpenAIResponseFormat.fromResponseFormat(request.getResponseFormat()))
	            .build();
			}
			
			// execute() blocks until the reply arrives or one of the client timeouts set in
			// createOpenAIService fires.
			Response<OpenAIChatCompletionResponse> openAIResponse = openAIInterface.chatCompletion(openaiApiKey, openAIRequest).execute();

			
			// A 2xx reply with an empty body is treated like an HTTP error. The one-shot error
			// body is read once here and handed to both the log and the exception builder.
			if (!openAIResponse.isSuccessful() || openAIResponse.body() == null) {
				String errorBodyStr = openAIResponse.errorBody() != null ? openAIResponse.errorBody().string(): null;
				log.warn("Error when calling OpenAI API: {} " , errorBodyStr);
				throw TranslationUtil.processHttpException(new HttpException(openAIResponse), errorBodyStr);
			}
			response = OpenAIChatCompletionResponse.fromOpenAIResponse(openAIResponse.body());

		} catch(InterruptedIOException e) {
			// InterruptedIOException extends IOException, so this clause must come first or the
			// next one would wrap it, and the interrupted type would not reach the caller.
			throw e;
		} catch (IOException e) {
			log.error("Error calling OpenAI API", e);
			throw new AIConnectorException("Error calling OpenAI API", e);
		}

		return response;
	}

	/**
	 * Every request goes through the HTTP proxy of the openai.proxy.host and openai.proxy.port system
	 * properties (none when the host is empty), with 30 s to connect and 120 s for reads and writes.
	 */
	public static OpenAIInterface createOpenAIService() {
		String proxyHost = System.getProperty("openai.proxy.host", "proxy.example");
		Proxy proxy =
				proxyHost.isEmpty() ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.getInteger("openai.proxy.port", 3128)));

		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
		loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
		OkHttpClient client =
				new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS) 
				.readTimeout(120, TimeUnit.SECONDS)
				.writeTimeout(120, TimeUnit.SECONDS)
				.proxy(proxy)
				.build();

		// The endpoint path is relative, so it resolves against this base. An override with a path
		// must end in a slash, or Retrofit rejects it.
		Retrofit retrofit =
				new Retrofit.Builder()
				.baseUrl(System.getProperty("openai.base.url", "https://api.openai.com"))
				.client(client)
				.addConverterFactory(JacksonConverterFactory.create())
				.build();

		return retrofit.create(OpenAIInterface.class);
	}
}
