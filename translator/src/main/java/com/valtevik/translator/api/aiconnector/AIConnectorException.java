package com.valtevik.translator.api.aiconnector;

/**
 * Acts as a general exception for any error happening when using AI Connector. 
 */
public class AIConnectorException extends Exception {
  
  /**
   * Value that can be passed to setCode() and later matched against getCode() to tell an invalid
   * API key apart from other errors.
   */
  public static final String OPENAI_INVALID_API_KEY_ERROR_CODE = "invalid_api_key";
  
  /**
   * The code.
   */
  private String code;
  
  /**
   * The name of the connector which threw the exception.
   */
  private String connectorName;

  /**
   * Constructor for the exception.
   * 
   * @param message The detail message.
   */
  public AIConnectorException(String message) {
    super(message);
  }
  
  /**
   * Constructor for the exception.
   * 
   * @param message The detail message.
   * @param cause The cause.
   */
  public AIConnectorException(String message, Throwable cause) {
    super(message, cause);
  }
  
  /**
   * Sets the code.
   * 
   * @param code The code.
   */
  public void setCode(String code) {
    this.code = code;
  }
  
  /**
   * Sets the name of the connector which threw the exception.
   * 
   * @param connectorName The name of the connector which threw the exception.
   */
  public void setConnectorName(String connectorName) {
    this.connectorName = connectorName;
  }

  /**
   * Returns the code (may be null).
   * 
   * @return The code (may be null).
   */
  public String getCode() {
    return code;
  }
  
  /**
   * Returns the name of the connector that threw the exception (may be null).
   * 
   * @return The name of the connector that threw the exception (may be null).
   */
  public String getConnectorName() {
    return connectorName;
  }
}
