package com.valtevik.translator.plugin.ui;

import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.api.AITranslatorErrorHandler;
import com.valtevik.translator.api.TranslationInitializationException;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.TranslationJobSettingsProvider;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.api.config.AITranslatorConfiguration;
import com.valtevik.translator.plugin.ai.AIPositronHelper;
import com.valtevik.translator.plugin.ai.DefaultAITranslationConfigurationProvider;
import com.valtevik.translator.plugin.ai.OxygenAIExecutor;
import com.valtevik.translator.plugin.ai.TranslationJobSettingsProviderImpl;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.preferences.TranslationPreferencesPage;
import com.valtevik.translator.plugin.ui.panels.MainTranslationPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.Serial;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.ai.AIAccess;

/**
 * Main GUI Application for AI Translator Plugin
 * 
 * <p>
 * This is the entry point for the Swing-based GUI application.
 * </p>
 */
@Slf4j
public class TranslationToolApplication extends JFrame {

  @Serial
  private static final long serialVersionUID = 1L;

  private static final int DEFAULT_WIDTH = 1000;
  private static final int DEFAULT_HEIGHT = 700;

  /**
   * Shared instance obtained once. The main panel receives it, and the shutdown hook checks and
   * shuts down this same object.
   */
  private final AITranslatorAccess translatorAccess = AITranslatorAccess.getInstance();
  private MainTranslationPanel mainPanel;

  /**
   * Constructor for TranslationToolApplication
   */
  public TranslationToolApplication() {
    initializeApplication();
  }

  /**
   * Initialize the application components and UI
   */
  private void initializeApplication() {
    // The UI is built only after the translator system initialized without error. Any exception
    // from either step shows a modal dialog and then ends the process with exit code 1.
    try {
      // Initialize the AI Translator system
      initializeTranslatorSystem();

      // Save the default AI configurations on the first run, as the plugin does
      DefaultAITranslationConfigurationProvider.initializeDefaultConfigurationsIfNeeded();

      // Setup UI
      setupUI();

      log.debug("Translation Tool Application initialized successfully");

    } catch (Exception e) {
      log.error("Failed to initialize Translation Tool Application", e);
      showErrorDialog(Translator.getInstance().getTranslation("Initialization_Error"),
          Translator.getInstance().getTranslation("Initialization_Error_Message").replace("{0}", String.valueOf(e.getMessage())));
      System.exit(1);
    }
  }

  /**
   * Initialize the AI Translator system
   */
  private void initializeTranslatorSystem() throws TranslationInitializationException {
    // Setup configuration
    Path translationDirectory = Path.of("translation-data");

    log.debug("Translation directory: {}", translationDirectory.toAbsolutePath());

    // "translation-data" is relative, so it resolves against the working directory at start-up.
    // The configuration receives the absolute form. At most 3 jobs run in parallel.
    AITranslatorConfiguration config = AITranslatorConfiguration.builder()
        .maxParallelJobs(TranslationPreferencesPage.DEFAULT_PARALLEL_JOBS)
        .translationDirectory(translationDirectory.toAbsolutePath().toString())
        .cacheConfiguration(AICacheConfiguration.DEFAULT_CACHE_CONFIGURATION)
        .build();

    // Setup AI executor using Positron API
    AIAccess aiAccess = AIPositronHelper.getAIAccessSupport();
    AIExecutor aiExecutor = new OxygenAIExecutor(aiAccess);
    TranslationJobSettingsProvider settingsProvider = new TranslationJobSettingsProviderImpl();
    // Errors reported through this handler are only logged. Nothing is shown to the user.
    AITranslatorErrorHandler errorHandler = exception -> {
      log.error("Translation error", exception);
    };

    // Initialize the translator system
    translatorAccess.initialize(config, aiExecutor, settingsProvider, errorHandler);

    log.debug("AI Translator system initialized");
  }

  /**
   * Setup the main UI components
   */
  private void setupUI() {
    setTitle(Translator.getInstance().getTranslation("Oxygen_AI_Translator_Title"));
    // Closing the window ends the JVM, which runs the shutdown hook registered below.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // Create main panel
    mainPanel = new MainTranslationPanel(translatorAccess);

    // Setup layout
    setLayout(new BorderLayout());
    add(mainPanel.getScrollableComponent(), BorderLayout.CENTER);

    // Setup window properties
    setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    // Must follow setSize, because centering reads getWidth()/getHeight(). For example, on a
    // 1920x1080 screen the window goes to (460, 190).
    centerWindow();

    // Add shutdown hook
    addShutdownHook();
  }

  /**
   * Center the window on the screen
   */
  private void centerWindow() {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // If the screen is smaller than the window, x or y becomes negative and the window starts
    // off-screen.
    int x = (screenSize.width - getWidth()) / 2;
    int y = (screenSize.height - getHeight()) / 2;
    setLocation(x, y);
  }

  /**
   * Add shutdown hook for cleanup
   */
  private void addShutdownHook() {
    // Runs on any JVM exit, including System.exit and EXIT_ON_CLOSE. Shutdown is skipped when the
    // translator system never finished initializing.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      log.debug("Application shutting down...");
      if (translatorAccess.isInitialized()) {
        translatorAccess.shutdown();
      }
    }));
  }

  /**
   * Show error dialog
   */
  private void showErrorDialog(String title, String message) {
    JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Main entry point for the application
   */
  public static void main(String[] args) {
    // Start the application on the Event Dispatch Thread
    SwingUtilities.invokeLater(() -> {
      // initializeApplication handles its own exceptions by exiting, so this catch mostly covers
      // failures outside it, such as in setVisible.
      try {
        TranslationToolApplication app = new TranslationToolApplication();
        app.setVisible(true);
      } catch (Exception e) {
        log.error("Failed to start application", e);
        JOptionPane.showMessageDialog(null,
            "Failed to start the application: " + e.getMessage(),
            Translator.getInstance().getTranslation("Startup_Error"),
            JOptionPane.ERROR_MESSAGE);
        System.exit(1);
      }
    });
  }
}
