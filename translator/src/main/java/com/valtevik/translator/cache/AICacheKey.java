package com.valtevik.translator.cache;

import com.valtevik.translator.api.aiconnector.Message;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Key for OpenAI API response cache.
 * Contains all parameters that affect the API response.
 *
 * @param model The GPT model identifier
 * @param messages The conversation messages
 * @param responseFormat The response format type applied on response
 * @param jsonSchemaContent The JSON schema content (if responseFormat is JSON)
 *
 */
public class AICacheKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String model;

    private final String messagesString;

    /**
     * Used only by toString; it takes no part in equals or hashCode.
     */
    private final int messagesCount;

    private final String responseFormat;

    private final String jsonSchemaContent;

    /**
     * All inputs are final, so the hash computed once in the constructor always agrees with
     * equals.
     */
    private final int hashCode;

    public AICacheKey(String model, List<Message> messages, String responseFormat, String jsonSchemaContent) {
        this.model = model;
        this.responseFormat = responseFormat;
        this.jsonSchemaContent = jsonSchemaContent;

        // Treat a missing messages list as empty
        List<Message> msgs = Objects.requireNonNullElse(messages, Collections.emptyList());

        // A null list gives count 0 and an empty string, so it yields a key equal to one built
        // from an empty list.
        this.messagesCount = msgs.size();
        // Message lists compare by their toString output joined with newlines, so key equality
        // rests entirely on what Message.toString returns.
        this.messagesString = msgs.stream()
                .map(Message::toString)
                .collect(Collectors.joining("\n"));

        // Pre-compute hashCode for performance
        this.hashCode = Objects.hash(model, messagesString, responseFormat, jsonSchemaContent);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        AICacheKey that = (AICacheKey) obj;
        // Compare pre-computed strings for better performance
        return Objects.equals(model, that.model) &&
               Objects.equals(messagesString, that.messagesString) &&
               Objects.equals(responseFormat, that.responseFormat) &&
               Objects.equals(jsonSchemaContent, that.jsonSchemaContent);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        // The schema is cut to its first 50 characters and always gets a trailing ellipsis, even
        // when it is shorter.
        return String.format(Locale.ENGLISH, "AICacheKey{model='%s', messages=%d, format='%s', schema=%s}",
            model,
            messagesCount,
            responseFormat,
            jsonSchemaContent != null ? jsonSchemaContent.substring(0, Math.min(50, jsonSchemaContent.length())) + "..." : "null");
    }
}
