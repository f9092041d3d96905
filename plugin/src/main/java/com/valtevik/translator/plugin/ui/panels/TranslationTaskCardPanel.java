package com.valtevik.translator.plugin.ui.panels;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.jobs.exceptions.JobNotFoundException;
import com.valtevik.translator.jobs.execution.TranslationJobPhase;
import com.valtevik.translator.jobs.execution.TranslationProgressState;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.ui.components.AppLabel;
import com.valtevik.translator.plugin.ui.components.CenteredProgressBarUI;
import com.valtevik.translator.plugin.ui.components.UITranslationJobProgressState;
import com.valtevik.translator.plugin.ui.util.IconsLoader;
import com.valtevik.translator.plugin.ui.util.PlatformDetectionUtil;
import com.valtevik.translator.plugin.ui.util.TextUtil;
import com.valtevik.translator.plugin.ui.util.ThemeColorProvider;
import com.valtevik.translator.plugin.ui.util.UIComponentsUtil;
import com.valtevik.translator.util.TimeUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.time.Duration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Individual card for a translation task
 */
@Slf4j
class TranslationTaskCardPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  private static final Translator TRANSLATOR = Translator.getInstance();

  private static final int PROGRESS_BAR_PADDING = 1; // Padding inside progress bar for all platforms
  private static final int ACTION_BUTTONS_GAP = 2; // Gap between action buttons
  private static final int CARD_MIN_WIDTH = 250;
  private static final int CARD_MIN_HEIGHT = 80;
  private static final Color UNITS_LABEL_COLOR = Color.DARK_GRAY;

  protected final JLabel nameLabel;
  private final JLabel statusLabel;
  protected final JLabel progressLabel;
  protected final JProgressBar progressBar;
  private final JLabel unitsLabel;
  protected final JButton resumeButton;
  protected final JButton stopButton;
  protected final JButton deleteButton;
  protected final JButton saveXliffButton;
  private final JPanel actionsPanel;
  private final JLabel rightStatusLabel; // label in the third row, on the right

  private String buttonHoverState;
  protected final JLabel warningIcon;
  
  private static final int CARD_BORDER_THICKNESS = 2; 

  // Current job data
  private UITranslationJobProgressState currentJob;
  
  private final AITranslatorAccess translatorAccess;

  public TranslationTaskCardPanel(AITranslatorAccess translatorAccess) {
    this.translatorAccess = translatorAccess;

    // Nested grid layout; content is packed to the top
    setLayout(new GridBagLayout());
    setOpaque(true);
    setMinimumSize(new Dimension(CARD_MIN_WIDTH, CARD_MIN_HEIGHT));
    updateCardBorder(ThemeColorProvider.getInstance().getTaskCardBorderColor());
    // An empty, non-null tooltip text registers the card with the Swing tooltip manager, which
    // then calls getToolTipText(MouseEvent). The text shown always comes from that override, never
    // from this value.
    setToolTipText("");

    // Create components
    nameLabel = new AppLabel(true);
    // deriveFont(int, float) keeps the current size and only adds bold.
    nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, nameLabel.getFont().getSize()));
    // A zero minimum size lets the grid layout shrink the name below its text width on a narrow
    // card, instead of pushing the warning icon and status out of view.
    nameLabel.setMinimumSize(new Dimension(0, 0));
    statusLabel = new AppLabel();
    progressLabel = new AppLabel(true);
    // A zero minimum size lets the grid layout shrink the progress text below its width, so the
    // right status label stays visible.
    progressLabel.setMinimumSize(new Dimension(0, 0));
    rightStatusLabel = new AppLabel();

    // The 0..100 range is only a start; updateTask replaces the maximum with the unit count.
    progressBar = new JProgressBar(0, 100);
    progressBar.setStringPainted(true);
    progressBar.setBorder(BorderFactory.createEmptyBorder(PROGRESS_BAR_PADDING, PROGRESS_BAR_PADDING, PROGRESS_BAR_PADDING, PROGRESS_BAR_PADDING));
    if (PlatformDetectionUtil.isWin()) {
      // Only Windows installs the custom UI; other platforms keep the look-and-feel default.
      progressBar.setUI(new CenteredProgressBarUI());
    }
    unitsLabel = new AppLabel();
    unitsLabel.setForeground(UNITS_LABEL_COLOR);

    
    // Create warning icon
    warningIcon = new JLabel();
    warningIcon.setVisible(false); // Hidden by default
    
    // Use toolbar buttons
    AbstractAction resumeAction = createEmptyAction();
    resumeAction.putValue(Action.SMALL_ICON, IconsLoader.loadIcon("/static/ApplyStyleSheet16.png"));
    resumeAction.putValue(Action.SHORT_DESCRIPTION, TRANSLATOR.getTranslation("Resume_Task"));
    resumeButton = OxygenUIComponentsFactory.createToolbarButton(resumeAction, false);
    resumeButton.setFocusPainted(false);
    // The rollover flag is also driven by hand through setButtonHoverState, which clears all four
    // buttons and sets only the hovered one.
    resumeButton.setRolloverEnabled(true);

    AbstractAction stopAction = createEmptyAction();
    stopAction.putValue(Action.SMALL_ICON, IconsLoader.loadIcon("/static/XLIFFStop16.png"));
    stopAction.putValue(Action.SHORT_DESCRIPTION, TRANSLATOR.getTranslation("Stop_Task"));
    stopButton = OxygenUIComponentsFactory.createToolbarButton(stopAction, false);
    stopButton.setFocusPainted(false);
    stopButton.setRolloverEnabled(true);

    AbstractAction deleteAction = createEmptyAction();
    deleteAction.putValue(Action.SMALL_ICON, IconsLoader.loadIcon("/static/XLIFFTrashIconStatusBar16.png"));
    deleteAction.putValue(Action.SHORT_DESCRIPTION, TRANSLATOR.getTranslation("Delete_Task"));
    deleteButton = OxygenUIComponentsFactory.createToolbarButton(deleteAction, false);
    deleteButton.setFocusPainted(false);
    deleteButton.setRolloverEnabled(true);

    AbstractAction saveXliffAction = createEmptyAction();
    saveXliffAction.putValue(Action.SMALL_ICON, IconsLoader.loadIcon("/static/StageSelected16.png"));
    saveXliffAction.putValue(Action.SHORT_DESCRIPTION, TRANSLATOR.getTranslation("Save_XLIFF"));
    saveXliffButton = OxygenUIComponentsFactory.createToolbarButton(saveXliffAction, false);
    saveXliffButton.setFocusPainted(false);
    saveXliffButton.setRolloverEnabled(true);

    // Layout
    actionsPanel = new JPanel(new GridBagLayout());
    actionsPanel.setOpaque(false);

    // Build layout with panels
    JPanel topPanel = createTopPanel();
    JPanel middlePanel = createMiddlePanel();
    JPanel bottomPanel = createBottomPanel();

    // Add panels to the main layout with GridBagConstraints
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    add(topPanel, gbc);
    gbc.gridy = 1;
    add(middlePanel, gbc);
    gbc.gridy = 2;
    add(bottomPanel, gbc);
  }
  
  /**
   * Creates the top panel containing the task name on the left and warning icon + status on the right.
   * @return the configured top panel
   */
  private JPanel createTopPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);
    GridBagConstraints gbc = new GridBagConstraints();
    // Task name (left side)
    gbc.gridx = 0;
    gbc.gridy = 0;
    // The name takes all spare width, which pins the icon and status to the right edge.
    gbc.weightx = 1.0; // Allow task name to take remaining space
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 3, 0); 
    panel.add(nameLabel, gbc);
    
    // Warning icon (right side, before status)
    gbc.gridx = 1;
    gbc.weightx = 0.0;
    gbc.anchor = GridBagConstraints.EAST;
    // The 6 px left inset separates the icon from the name; the 3 px bottom inset matches the row
    // spacing used in the middle row.
    gbc.insets = new Insets(0, 6, 3, 0); 
    panel.add(warningIcon, gbc);
    
    // Status (right side, after warning icon)
    gbc.gridx = 2;
    gbc.insets = new Insets(0, 6, 3, 0); 
    panel.add(statusLabel, gbc);
    
    return panel;
  }
  
  private JPanel createMiddlePanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);
    GridBagConstraints gbc = new GridBagConstraints();
    // Progress bar (left)
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 3, 0); // Add 3px bottom margin to match spacing between rows
    panel.add(progressBar, gbc);

    // Actions: to the right of the progress bar
    gbc.gridx = 1;
    gbc.weightx = 0.0;
    // NONE keeps the buttons at their preferred size instead of stretching them.
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 5, 3, 0); 
    panel.add(actionsPanel, gbc);
    
    return panel;
  }
  
  /**
   * Creates the bottom panel containing the progress label (left) and right status label (right side).
   * @return the configured bottom panel
   */
  private JPanel createBottomPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);
    GridBagConstraints gbc = new GridBagConstraints();
    // Progress label (left)
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    // The right inset of 6 px separates the progress text from the right status label.
    gbc.insets = new Insets(0, 0, 0, 6);
    panel.add(progressLabel, gbc);
    
    // Right status label (right side)
    gbc.gridx = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 0, 0, 0);
    panel.add(rightStatusLabel, gbc);
    
    return panel;
  }

  /**
   * The action only carries an icon and a short description; clicking the button runs nothing in
   * this class.
   */
  private AbstractAction createEmptyAction() {
    return new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // No-op
      }
    };
  }

  private void updateCardBorder(Color borderColor) {
    // A null color falls back to the theme border, so setCardSelected(true, null) looks
    // unselected.
    Color effectiveColor = borderColor != null ? borderColor : ThemeColorProvider.getInstance().getTaskCardBorderColor();
    // The line thickness is the same whether the card is selected or not, so the content does not
    // shift when selection changes. The 2 px line plus 6 px padding insets the content by 8 px on
    // each side.
    setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(effectiveColor, CARD_BORDER_THICKNESS),
        BorderFactory.createEmptyBorder(UIComponentsUtil.CARD_BORDER_PADDING, UIComponentsUtil.CARD_BORDER_PADDING,
            UIComponentsUtil.CARD_BORDER_PADDING, UIComponentsUtil.CARD_BORDER_PADDING)
    ));
  }

  public void setCardSelected(boolean isSelected, Color selectionColor) {
    if (isSelected) {
      updateCardBorder(selectionColor);
    } else {
      updateCardBorder(ThemeColorProvider.getInstance().getTaskCardBorderColor());
    }
  }

  @Override
  public JToolTip createToolTip() {
    return OxygenUIComponentsFactory.installMultilineTooltip(this);
  }

  /**
   * Override getToolTipText to provide dynamic text based on current job state and hovered component.
   *
   * @param event The MouseEvent that triggered this tooltip request
   * @return the tooltip text for the hovered component
   */
  @Override
  public String getToolTipText(MouseEvent event) {
    // If no job is set up yet, return null (no tooltip)
    if (currentJob == null) {
      return null;
    }

    // Check if mouse is over a button
    if (buttonHoverState != null) {
      // Button hover is checked before the mouse position, so a hovered button's text wins over
      // the progress label and the card summary. The hover key comes from the parent through
      // setButtonHoverState, not from this event.
      return getButtonTooltipText(buttonHoverState);
    }

    // Check if mouse is over the progress text
    if (event != null && event.getPoint() != null) {
      Point point = event.getPoint();

      // Check if point is over progress label
      if (progressLabel.isVisible() && progressLabel.getText() != null && !progressLabel.getText().isEmpty()) {
        Point pointInLabel = SwingUtilities.convertPoint(this, point, progressLabel);
        if (progressLabel.contains(pointInLabel)) {
          return progressLabel.getText();
        }
      }
    }

    // Default: return comprehensive task information for the card
    return buildTooltipText(currentJob);
  }

  /**
   * Returns tooltip text for a specific button based on its state.
   *
   * @param buttonType The type of button being hovered ("resume", "stop", "delete", "saveXliff", "warningIcon")
   * @return The tooltip text to display
   */
  private String getButtonTooltipText(String buttonType) {
    // Keys must match those passed to setButtonHoverState; any other key gives no tooltip.
    switch (buttonType) {
      case "resume":
        return TRANSLATOR.getTranslation("Resume_Task");
      case "stop":
        return TRANSLATOR.getTranslation("Stop_Task");
      case "delete":
        return TRANSLATOR.getTranslation("Delete_Task");
      case "saveXliff":
        return TRANSLATOR.getTranslation("Save_XLIFF");
      case "warningIcon":
        // Provide specific warning information based on untranslated and needs review counts
        if (currentJob != null) {
          int untranslatedCount = getUntranslatedUnitsCount(currentJob);
          int needsReviewCount = getNeedsReviewUnitsCount(currentJob);
          if (untranslatedCount > 0 && needsReviewCount > 0) {
            return TextUtil.formatText("Untranslated_And_Review_Units_Message", String.valueOf(untranslatedCount),
                String.valueOf(needsReviewCount), TRANSLATOR.getTranslation("Retry_Failed_Translations"));
          } else if (untranslatedCount > 0) {
            return TextUtil.formatText("Untranslated_Units_Message", String.valueOf(untranslatedCount),
                TRANSLATOR.getTranslation("Retry_Failed_Translations"));
          } else if (needsReviewCount > 0) {
            return TextUtil.formatText("Needs_Review_Units_Message", String.valueOf(needsReviewCount));
          }
        }
        // Null means Swing shows no tooltip; this happens when both counts are 0 or no job is set.
        return null;
      default:
        return null;
    }
  }

  /**
   * Builds comprehensive tooltip text for the task card.
   * Shows detailed information when user hovers over the card body/name.
   *
   * @param job The current job state
   * @return Formatted tooltip text in HTML format
   */
  private String buildTooltipText(UITranslationJobProgressState job) {
    StringBuilder tooltip = new StringBuilder("<html>");

    // Task name
    tooltip.append("<b>").append(TRANSLATOR.getTranslation("Task_Name_Label")).append("</b> ")
        .append(StringEscapeUtils.escapeHtml4(job.getJobName())).append("<br>");

    // Status
    tooltip.append("<b>").append(TRANSLATOR.getTranslation("Status_Label")).append("</b> ")
        .append(getStatusText(job.getState())).append("<br>");

    // Configuration name, if present
    if (job.getConfigurationName() != null && !job.getConfigurationName().isEmpty()) {
      tooltip.append("<b>").append(TRANSLATOR.getTranslation("Configuration_Label")).append("</b> ")
          .append(StringEscapeUtils.escapeHtml4(job.getConfigurationName())).append("<br>");
    }

    // XLIFF file name, if present
    if (job.getOrigXliffFileName() != null && !job.getOrigXliffFileName().isEmpty()) {
      tooltip.append("<b>").append(TRANSLATOR.getTranslation("XLIFF_File_Label")).append("</b> ")
          .append(StringEscapeUtils.escapeHtml4(job.getOrigXliffFileName())).append("<br>");
    }

    // Creation time for QUEUED and RUNNING states
    if (job.getState() == TranslationProgressState.QUEUED) {
      if (job.getCreatedTime() != null) {
        tooltip.append(TextUtil.formatText("Created_At", TimeUtil.formatInstant(job.getCreatedTime()))).append("<br>");
      }
    }

    if (job.getState() == TranslationProgressState.RUNNING) {
      if (job.getCreatedTime() != null) {
        tooltip.append(TextUtil.formatText("Created_At", TimeUtil.formatInstant(job.getCreatedTime()))).append("<br>");
      }
      // Estimated time if available
      long estimatedTime = job.getEstimatedTranslationTime();
      if (estimatedTime > 0) {
        tooltip.append("<b>").append(TRANSLATOR.getTranslation("Estimated")).append(":</b> ")
            .append(TimeUtil.formatDurationShort(Duration.ofSeconds(estimatedTime))).append("<br>");
      }
    }

    if (job.getState() == TranslationProgressState.COMPLETED) {
      if (job.getEndTime() != null) {
        tooltip.append(TextUtil.formatText("Completed_At", TimeUtil.formatInstant(job.getEndTime()))).append("<br>");
      }
    }

    // Last update time if stopped
    if (job.getState() == TranslationProgressState.STOPPED) {
      if (job.getLastUpdateTime() != null) {
        tooltip.append(TextUtil.formatText("Last_Updated_At", TimeUtil.formatInstant(job.getLastUpdateTime())))
            .append("<br>");
      }
    }

    // Error information for FAILED state
    if (job.getState() == TranslationProgressState.FAILED) {
      // A failed job always gets a line here: the failure time when an end time exists, otherwise
      // a generic failed text.
      if (job.getEndTime() != null) {
        tooltip.append(TextUtil.formatText("Failed_At", TimeUtil.formatInstant(job.getEndTime()))).append("<br>");
      } else {
        tooltip.append(TRANSLATOR.getTranslation("Failed")).append("<br>");
      }
      
      if (job.getLastExceptionMessage() != null && !job.getLastExceptionMessage().isEmpty()) {
        tooltip.append("<b>").append(TextUtil.formatText("Error_Message_Label")).append("</b> ")
            .append(StringEscapeUtils.escapeHtml4(job.getLastExceptionMessage())).append("<br>");
      }
    }

    tooltip.append("</html>");
    return tooltip.toString();
  }

  /**
   * Sets the hover state for a specific button.
   * This should be called by the parent panel when mouse events occur over the task card.
   *
   * @param hoverState The button being hovered ("resume", "stop", "delete", "saveXliff", "warningIcon", or null for none)
   */
  public void setButtonHoverState(String hoverState) {
    this.buttonHoverState = hoverState;
    // Rollover is recomputed at once. The "warningIcon" key, null or any unknown key leaves every
    // button without rollover.
    updateButtonAppearance();
  }

  /**
   * Updates the visual appearance of buttons based on hover state.
   */
  private void updateButtonAppearance() {
    // Reset all buttons to normal state
    resetButtonRollover(resumeButton);
    resetButtonRollover(stopButton);
    resetButtonRollover(deleteButton);
    resetButtonRollover(saveXliffButton);

    // Set rollover for the hovered button only
    if ("resume".equals(buttonHoverState)) {
      applyButtonRollover(resumeButton);
    } else if ("stop".equals(buttonHoverState)) {
      applyButtonRollover(stopButton);
    } else if ("delete".equals(buttonHoverState)) {
      applyButtonRollover(deleteButton);
    } else if ("saveXliff".equals(buttonHoverState)) {
      applyButtonRollover(saveXliffButton);
    }
  }

  /**
   * Resets a button's rollover state to normal.
   */
  private void resetButtonRollover(JButton button) {
    if (button != null && button.getModel() != null) {
      button.getModel().setRollover(false);
    }
  }

  /**
   * Applies rollover appearance to a button.
   */
  private void applyButtonRollover(JButton button) {
    if (button != null && button.getModel() != null) {
      button.getModel().setRollover(true);
    }
  }
  
  /**
   * Builds the text content for the right status label in the third row.
   *
   * @param job the job progress state containing all necessary information
   * @return the formatted text for the right status label
   */
  private String buildRightStatusText(UITranslationJobProgressState job) {
    TranslationProgressState state = job.getState();
    TranslationJobPhase currentPhase = job.getCurrentPhase();
    // The result is never null. It stays empty except for a RUNNING job with a known phase
    // (estimate or unknown-estimate text) and a COMPLETED job (total duration).
    String rightStatusLabelText = "";
    
    // Show estimated completion time for running jobs
    if (currentPhase != null && state == TranslationProgressState.RUNNING) {
      long estimatedTime = job.getEstimatedTranslationTime();
      // Zero or less shows the unknown-estimate text rather than a zero duration.
      if (estimatedTime > 0) {
        rightStatusLabelText = TRANSLATOR.getTranslation("Estimated") + ": " + TimeUtil.formatDurationShort(Duration.ofSeconds(estimatedTime));
      } else {
        rightStatusLabelText = TRANSLATOR.getTranslation("Estimated_Unknown");
      }
    }
    else if (state == TranslationProgressState.COMPLETED) {
      // Show total duration for completed jobs
      String formattedDuration = TimeUtil.formatDurationPrimaryLocalized(
          Duration.ofMillis(job.getTranslationDuration()),
          TRANSLATOR.getTranslation("Days_Unit"),
          TRANSLATOR.getTranslation("Hours_Unit"),
          TRANSLATOR.getTranslation("Minutes_Unit"),
          TRANSLATOR.getTranslation("Seconds_Unit")
      );
      // The duration above is read as milliseconds, unlike the estimate, which is in seconds. For
      // example, 125000 ms is a Duration of 2 min 5 s, formatted with localized unit names.
      rightStatusLabelText = TextUtil.formatText("Duration_Label", formattedDuration);
    }
    return rightStatusLabelText;
  }
  
  /**
   * Builds the text content for the progress label.
   *
   * @param job the job progress state containing all necessary information
   * @return the formatted text for the progress label
   */
  private String buildProgressText(UITranslationJobProgressState job) {
    TranslationProgressState state = job.getState();
    TranslationJobPhase currentPhase = job.getCurrentPhase();
    // A RUNNING job with a null phase, or with a phase not listed below, leaves this null, and it
    // becomes "" on return.
    String progressLabelText = null;
    
    // Show phase-specific information for running jobs
    if (currentPhase != null && state == TranslationProgressState.RUNNING) {
      switch (currentPhase) {
        case STARTING:
          progressLabelText = TRANSLATOR.getTranslation("Progress_Starting");
          break;
        case SPLITTING:
          progressLabelText = TRANSLATOR.getTranslation("Progress_Splitting");
          break;
        case TRANSLATING_CHUNK:
          // Use the specific translation action if available
          if (job.getCurrentTranslationAction() != null) {
            progressLabelText = job.getCurrentTranslationAction();
          } else {
            progressLabelText = TRANSLATOR.getTranslation("Progress_Translating_Chunk");
          }
          break;
        case MERGING:
          progressLabelText = TRANSLATOR.getTranslation("Progress_Merging");
          break;
        default:
          break;
      }
    }else if (state == TranslationProgressState.STOPPED) {
      // Show when the job was last updated
      progressLabelText = TextUtil.formatText("Last_Updated_At", TimeUtil.formatInstant(job.getLastUpdateTime()));
    }
    else if (state == TranslationProgressState.COMPLETED) {
      // Show completion date
      if (job.getEndTime() != null) {
        progressLabelText = TextUtil.formatText("Completed_At", TimeUtil.formatInstant(job.getEndTime()));
      } else {
        // The label stays empty in this case; the problem is only logged.
        log.error("Completed job without end time: {}", job.getJobId());
      }
    }
    else if (state == TranslationProgressState.FAILED) {
      // Show failure information - prioritize exception message over time information
      if (job.getLastExceptionMessage() != null && !job.getLastExceptionMessage().isEmpty()) {
        // The order is exception message, then end time, then last update time, then a generic
        // failed text, so a failed job never gets an empty label.
        progressLabelText = job.getLastExceptionMessage();
      } else if (job.getEndTime() != null) {
        progressLabelText = TextUtil.formatText("Failed_At", TimeUtil.formatInstant(job.getEndTime()));
      } else if (job.getLastUpdateTime() != null) {
        progressLabelText = TextUtil.formatText("Failed_At", TimeUtil.formatInstant(job.getLastUpdateTime()));
      } else {
        progressLabelText = TRANSLATOR.getTranslation("Failed");
      }
    }
    else if (state == TranslationProgressState.QUEUED) {
      // Show creation time for queued jobs
      if (job.getCreatedTime() != null) {
        progressLabelText = TextUtil.formatText("Created_At", TimeUtil.formatInstant(job.getCreatedTime()));
      } else {
        progressLabelText = TRANSLATOR.getTranslation("Created");
      }
    }
    // Callers always get a non-null string.
    return progressLabelText != null ? progressLabelText : "";
  }

  /**
   * Updates the card with current task information.
   *
   * @param job Current job progress state
   */
  public void updateTask(UITranslationJobProgressState job) {
    // The job is stored first because tooltips and hover lookups read currentJob later. Both job
    // and its state must be non-null: the state is switched on in getStatusText, and a switch on
    // null throws NullPointerException.
    this.currentJob = job;
    TranslationProgressState state = job.getState();

    nameLabel.setText(job.getJobName());
    statusLabel.setText(getStatusText(state));
    rightStatusLabel.setText( buildRightStatusText(job));
    progressLabel.setText(buildProgressText(job));

    // Update warning icon
    updateWarningIcon(job);

    // Set progress bar properties
    progressBar.setMaximum(job.getTotalUnits());
    // The maximum is set before the value because the bar's model clamps the value into [0,
    // maximum]. For example, with an old maximum of 100, setting 150 first would clamp it to 100,
    // and the later setMaximum(200) would leave the bar at 100 of 200.
    progressBar.setValue(job.getTranslatedUnits());
    // For example, 12 of 40 units gives "12/40 " followed by the translated units word.
    progressBar.setString(job.getTranslatedUnits() + "/" + job.getTotalUnits() + " " + TRANSLATOR.getTranslation("Translation_Units"));


    // Clear and rebuild actions section
    actionsPanel.removeAll();

    // The actions panel was emptied just above and is refilled here, so only the two buttons for
    // the current state are present. Buttons that are not added keep whatever enabled state they
    // had before.
    GridBagConstraints actionGbc = new GridBagConstraints();
    actionGbc.gridy = 0;
    // The first button has no inset; the second gets a left gap of ACTION_BUTTONS_GAP pixels.
    actionGbc.insets = new Insets(0, 0, 0, 0);

    // Show appropriate actions based on state
    if (state == TranslationProgressState.RUNNING || state == TranslationProgressState.QUEUED) {
      // Running/Queued: Resume (disabled) -> Stop
      resumeButton.setEnabled(false);
      // Resume stays visible but disabled while the job runs or waits, so the row always holds two
      // buttons.
      stopButton.setEnabled(true);
      actionGbc.gridx = 0;
      actionsPanel.add(resumeButton, actionGbc);
      actionGbc.gridx = 1;
      actionGbc.insets = new Insets(0, ACTION_BUTTONS_GAP, 0, 0);
      actionsPanel.add(stopButton, actionGbc);
    } else {
      if (state == TranslationProgressState.COMPLETED) {
        // Completed: Save XLIFF -> Delete
        saveXliffButton.setEnabled(true);
        deleteButton.setEnabled(true);
        actionGbc.gridx = 0;
        actionsPanel.add(saveXliffButton, actionGbc);
        actionGbc.gridx = 1;
        actionGbc.insets = new Insets(0, ACTION_BUTTONS_GAP, 0, 0);
        actionsPanel.add(deleteButton, actionGbc);
        // Set progress bar to completed state: value equals max and show 100%
        progressBar.setValue(progressBar.getMaximum());
        // Handle special case: 0/0 units - progress should be 100% with special status
        if (currentJob.getTotalUnits() == 0) {
          // Set proper maximum and value for 100% progress display
          progressBar.setMaximum(1);
          // A completed job always shows a full bar, even when fewer units were translated than
          // the total. With zero total units the maximum is also 0, so the range has zero width
          // and cannot show a fill. A value of 1 of 1 renders as 100%, and the string replaces the
          // "0/0" count.
          progressBar.setValue(1);
          progressBar.setString(TRANSLATOR.getTranslation("No_Translation_Units_Need_Translation"));
        }
      } else {
        // Other states (stopped, failed...): Resume -> Delete
        resumeButton.setEnabled(true);
        // Every state not handled above, including any added later to the enum, gets Resume and
        // Delete.
        deleteButton.setEnabled(true);
        actionGbc.gridx = 0;
        actionsPanel.add(resumeButton, actionGbc);
        actionGbc.gridx = 1;
        actionGbc.insets = new Insets(0, ACTION_BUTTONS_GAP, 0, 0);
        actionsPanel.add(deleteButton, actionGbc);
      }
    }

    // This is needed because children changed after the panel may already be displayed; without it
    // the old buttons stay laid out on screen. Hover rollover is reapplied afterwards, since the
    // set of buttons may have changed.
    actionsPanel.revalidate();
    actionsPanel.repaint();

    // Update button appearance based on current hover state
    updateButtonAppearance();
  }

  /**
   * Gets the count of untranslated units for a job.
   *
   * @param job Current job progress state
   * @return count of untranslated units
   */
  private int getUntranslatedUnitsCount(UITranslationJobProgressState job) {
    int untranslatedCount = 0;
    try {
      // A job that no longer exists counts as 0, so it shows no warning icon and no warning
      // tooltip. The miss is only logged at debug level.
      untranslatedCount = translatorAccess.getUntranslatedUnitsCount(job.getJobId());
    } catch (JobNotFoundException ex) {
      log.debug("Job not found: {}", job.getJobId());
    }
    return untranslatedCount;
  }

  /**
   * Gets the count of units that need review for a job.
   *
   * @param job Current job progress state
   * @return count of units that need review
   */
  private int getNeedsReviewUnitsCount(UITranslationJobProgressState job) {
    int needsReviewCount = 0;
    try {
      // A missing job counts as 0, as in getUntranslatedUnitsCount.
      needsReviewCount = translatorAccess.getNeedsReviewUnitsCount(job.getJobId());
    } catch (JobNotFoundException ex) {
      log.debug("Job not found: {}", job.getJobId());
    }
    return needsReviewCount;
  }

  /**
   * @return <code>true</code> if warning icon is visible.
   */
  @VisibleForTesting
  boolean isWarningIconVisible() {
    // The null check covers calls made before the field is assigned.
    return warningIcon != null && warningIcon.isVisible();
  }

  /**
   * Updates the warning icon visibility based on untranslated and needs review units.
   *
   * @param job Current job progress state
   */
  private void updateWarningIcon(UITranslationJobProgressState job) {
    // Two lookups through translatorAccess run on every updateTask call, whatever the state.
    int untranslatedCount = getUntranslatedUnitsCount(job);
    int needsReviewCount = getNeedsReviewUnitsCount(job);

    // Show warning icon if there are untranslated or needs review units and job is completed
    if ((untranslatedCount > 0 || needsReviewCount > 0) && job.getState() == TranslationProgressState.COMPLETED) {
      // Only COMPLETED jobs show the icon; other states hide it even when the counts are positive.
      warningIcon.setIcon(IconsLoader.loadIcon("/static/Warning10.png"));
      warningIcon.setVisible(true);
    } else {
      warningIcon.setVisible(false);
    }
  }

  /**
   * Gets the human-readable status text for a job state.
   *
   * @param jobState the job state
   * @return the status text
   */
  private String getStatusText(TranslationProgressState jobState) {
    final String translation;
    // Any state not listed maps to the unknown text; a null state throws NullPointerException
    // here.
    switch (jobState) {
      case RUNNING:
        translation = TRANSLATOR.getTranslation("Status_Running");
        break;
      case STOPPED:
        translation = TRANSLATOR.getTranslation("Status_Stopped");
        break;
      case COMPLETED:
        translation = TRANSLATOR.getTranslation("Status_Completed");
        break;
      case FAILED:
        translation = TRANSLATOR.getTranslation("Status_Failed");
        break;
      case QUEUED:
        translation = TRANSLATOR.getTranslation("Status_Queued");
        break;
      default:
        translation = TRANSLATOR.getTranslation("Status_Unknown");
        break;
    }
    return translation;
  }
}
