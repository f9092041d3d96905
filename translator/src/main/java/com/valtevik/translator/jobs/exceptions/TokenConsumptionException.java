/*
 * Carries a message together with the current token consumption and the maximum token limit, both
 * stored as final longs set once by the constructor.
 */
package com.valtevik.translator.jobs.exceptions;

public class TokenConsumptionException  extends JobException {

    private final long currentTokensConsumption;
    private final long maxTokensLimit;

    public TokenConsumptionException(final String message, final long currentTokensConsumption, final long maxTokensLimit) {
        super(message);
        this.currentTokensConsumption = currentTokensConsumption;
        this.maxTokensLimit = maxTokensLimit;
    }

}
