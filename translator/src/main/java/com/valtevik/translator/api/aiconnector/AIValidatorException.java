package com.valtevik.translator.api.aiconnector;

/**
 * Checked exception separate from AIConnectorException, so validation failures are caught on their
 * own.
 */
public class AIValidatorException extends Exception{

	public AIValidatorException(String message) {
		super(message);
	}
	
  /**
   * Constructor for the exception.
   * 
   * @param message The detail message.
   * @param cause   The cause.
   */
  public AIValidatorException(String message, Throwable cause) {
    super(message, cause);
  }
}
