package com.valtevik.positron.api.connector.dto;

/**
 * Stand-in for the AI service's description of a model: its id, label, description and limits.
 */
public class ModelDescriptor {
  private final String id;
  private final String uiLabel;
  private final String description;
  private Integer contextWindow;
  private Integer maxOutputTokens;
  private boolean reasoningModel;

  /**
   * @param id          The model id.
   * @param uiLabel     The name shown to the user.
   * @param description The description shown to the user.
   */
  public ModelDescriptor(String id, String uiLabel, String description) {
    this.id = id;
    this.uiLabel = uiLabel;
    this.description = description;
  }

  public String getId() {
    return id;
  }

  public String getUiLabel() {
    return uiLabel;
  }

  public String getDescription() {
    return description;
  }

  /**
   * @return The context window in tokens, or null when unknown.
   */
  public Integer getContextWindow() {
    return contextWindow;
  }

  public void setContextWindow(Integer contextWindow) {
    this.contextWindow = contextWindow;
  }

  /**
   * @return The maximum number of output tokens, or null when unknown.
   */
  public Integer getMaxOutputTokens() {
    return maxOutputTokens;
  }

  public void setMaxOutputTokens(Integer maxOutputTokens) {
    this.maxOutputTokens = maxOutputTokens;
  }

  public boolean isReasoningModel() {
    return reasoningModel;
  }

  public void setReasoningModel(boolean reasoningModel) {
    this.reasoningModel = reasoningModel;
  }
}
