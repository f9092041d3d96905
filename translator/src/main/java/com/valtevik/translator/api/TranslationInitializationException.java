package com.valtevik.translator.api;

/**
 * Exception thrown when the AI translation system initialization fails.
 */
public class TranslationInitializationException extends Exception {
	
	/**
	 * Constructs a new TranslationInitializationException with the specified detail message.
	 * 
	 * @param message the detail message.
	 */
	public TranslationInitializationException(String message) {
		super(message);
	}
	
	/**
	 * Constructs a new TranslationInitializationException with the specified detail message and cause.
	 * 
	 * @param message the detail message.
	 * @param cause the cause of this exception.
	 */
	public TranslationInitializationException(String message, Throwable cause) {
		// initialize() uses this form, keeping the original failure as the cause so its stack
		// trace survives the wrapping.
		super(message, cause);
	}
}
