package com.valtevik.translator.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.translator.api.AITranslatorAccess;
import com.valtevik.translator.api.AITranslatorErrorHandler;
import com.valtevik.translator.api.TranslationInitializationException;
import com.valtevik.translator.api.aiconnector.AIExecutor;
import com.valtevik.translator.api.aiconnector.TranslationJobSettingsProvider;
import com.valtevik.translator.api.config.AICacheConfiguration;
import com.valtevik.translator.api.config.AITranslatorConfiguration;
import com.valtevik.translator.cache.CacheException;
import com.valtevik.translator.plugin.ai.AIPositronHelper;
import com.valtevik.translator.plugin.ai.DefaultAITranslationConfigurationProvider;
import com.valtevik.translator.plugin.ai.OxygenAIExecutor;
import com.valtevik.translator.plugin.ai.TranslationJobSettingsProviderImpl;
import com.valtevik.translator.plugin.internationalization.Translator;
import com.valtevik.translator.plugin.preferences.TranslationPreferencesPage;
import com.valtevik.translator.plugin.ui.panels.MainTranslationPanel;
import com.valtevik.translator.plugin.ui.util.IconsLoader;
import com.valtevik.translator.plugin.util.MenuUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import ro.sync.basic.util.NumberParserUtil;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.ai.AIAccess;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ViewInfo;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Workspace extension for the XLIFF Translation plugin.
 * Handles the plugin's presence in the workspace and lifecycle management.
 */
@Slf4j
public class XLIFFTranslationWorkspaceExtension implements WorkspaceAccessPluginExtension {

	/**
	 * The id of the view where we display the XLIFF translation UI.
	 */
	public static final String XLIFF_TRANSLATION_VIEW_ID = "XLIFFTranslationViewID";


	/**
	 * Access to translator system
	 */
	private AITranslatorAccess translatorAccess;

	/**
	 * Main UI panel
	 */
	private MainTranslationPanel translationPanel;

	/**
	 * Plugin workspace
	 */
	private StandalonePluginWorkspace pluginWorkspace;

	/**
	 * Install new addons action.
	 */
	private static Action installAddonsAction;

	/**
	 * Store AI Positron's action.
	 */
	private static Action positronInstallAction;

	/**
	 * The menu bar that the menu items were last added to.
	 */
	private static JMenuBar menuItemsAddedTo;

	/**
	 * Action ID for the Install New Add-ons menu item.
	 */
	private static final String INSTALL_NEW_ADDONS_ACTION_ID = "Help/Install_new_addons";

	/**
	 * Action ID for the AI Positron menu item.
	 */
	private static final String POSITRON_AI_ASSISTANT_ACTION_ID = "Tools/AI Positron";

	/**
	 * Action ID for the AI Translator plugin menu item.
	 */
	private static final String AI_TRANSLATOR_ACTION_ID = "Tools/AI_Translator";

	/**
	 * Invoked at application startup to allow the plugin to initialize itself.
	 * The Oxygen APIs are ready to be used.
	 * 
	 * @param pluginWorkspaceAccess Access to plugin workspace functionality
	 */
	public void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess) {
		// Must be set first, because initialization and the option listeners below read
		// pluginWorkspace.
		this.pluginWorkspace = pluginWorkspaceAccess;
		
		log.debug("Starting XLIFF Translation Plugin workspace integration");

		// Initialize the translator system
		initializeTranslatorSystem();

		// Customize the translation view
		pluginWorkspaceAccess.addViewComponentCustomizer(viewInfo -> {
			if (XLIFF_TRANSLATION_VIEW_ID.equals(viewInfo.getViewID())) {
				customizeXLIFFTranslationView(viewInfo);
			}
		});

		addMenuItems();
		captureInstallAddonsAction();

		setupCacheConfigurationListener();
		setupMaxParallelJobsListener();

		DefaultAITranslationConfigurationProvider.initializeDefaultConfigurationsIfNeeded();
		
		// Add listener to show the translation view on first installation after a delay
		setupViewShowOnFirstInstall(pluginWorkspaceAccess);

		log.debug("XLIFF Translation Plugin workspace integration completed successfully");
	}

	/**
	 * Sets up a listener to show the translation view only after the user opens the first file.
	 * 
	 * @param pluginWorkspaceAccess The plugin workspace
	 */
	private void setupViewShowOnFirstInstall(StandalonePluginWorkspace pluginWorkspaceAccess) {
		pluginWorkspaceAccess.addEditorChangeListener(
			new WSEditorChangeListener() {
				// Static, so it is shared by every instance of this listener. compareAndSet lets
				// only the first editorOpened call of the session check the stored flag, even if
				// calls overlap. Later opens never check again, even if the view was not shown.
				private static final AtomicBoolean viewShownOnce = new AtomicBoolean(false);
				
				@Override
				public void editorOpened(URL editorLocation) {
					if (viewShownOnce.compareAndSet(false, true)) {
						// This is the first time a file is opened since the plugin started
						// Check if this is the first installation (view not shown yet)
						WSOptionsStorage optionsStorage = pluginWorkspaceAccess.getOptionsStorage();
						// A missing option reads as "false", which means the view has not been
						// shown yet.
						String viewShownFlag = optionsStorage.getOption("oxygen.ai.translator.view.shown.on.first.install", 
								java.lang.Boolean.FALSE.toString());
						boolean viewAlreadyShown = Boolean.parseBoolean(viewShownFlag);
						
						if (!viewAlreadyShown) {
							// Show view 5 seconds after first file opens
							showTranslationViewDelayed(pluginWorkspaceAccess, optionsStorage);
						}
					}
				}
			}, 0);
	}
	
	/**
	 * Shows the translation view after a delay of 5 seconds.
	 * 
	 * @param pluginWorkspaceAccess The plugin workspace
	 * @param optionsStorage The options storage to save the shown flag
	 */
	private void showTranslationViewDelayed(StandalonePluginWorkspace pluginWorkspaceAccess, 
			WSOptionsStorage optionsStorage) {
		// Schedule to show the view after 5 seconds
		ScheduledExecutorService scheduler = 
			Executors.newScheduledThreadPool(1);
		
		// Calling shutdown right after schedule still lets this delayed task run, because
		// ScheduledThreadPoolExecutor runs already-scheduled delayed tasks after shutdown by
		// default. Its single thread then ends, so no pool is left behind.
		scheduler.schedule(() -> {
			// Run on EDT thread
			SwingUtilities.invokeLater(() -> {
				// showView and the options write run on the Swing event thread. The flag is saved
				// only after the view is shown. If the application exits within the 5 seconds, the
				// flag stays false and the view is shown in a later session.
				pluginWorkspaceAccess.showView(XLIFF_TRANSLATION_VIEW_ID, true);
				// Save the flag so we don't show it again
				optionsStorage.setOption("oxygen.ai.translator.view.shown.on.first.install", java.lang.Boolean.TRUE.toString());
				log.debug("Translation view shown on first installation");
			});
		}, 5, TimeUnit.SECONDS);
		
		// Shutdown the scheduler after execution
		scheduler.shutdown();
	}

	/**
	 * Captures the install new addons action and the AI Positron action from the menu bar by scanning menu items.
	 */
	private static void captureInstallAddonsAction() {
		StandalonePluginWorkspace workspace = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
		
		// This customizer can run more than once. Each run overwrites the static fields with the
		// actions it finds, and a field keeps its old value when nothing matches. Only items
		// directly inside top-level menus are scanned. Actions in submenus are never found.
		workspace.addMenuBarCustomizer((JMenuBar menuBar) -> {
			if (menuBar == null) {
				return;
			}

			for (int i = 0; i < menuBar.getMenuCount(); i++) {
				JMenu menu = menuBar.getMenu(i);
				if (menu == null) {
					continue;
				}

				for (int j = 0; j < menu.getItemCount(); j++) {
					JMenuItem item = menu.getItem(j);
					// getItem returns null for entries that are not menu items, such as
					// separators.
					if (item == null) {
						continue;
					}

					Action action = item.getAction();
					if (action != null) {
						String actionID = workspace.getOxygenActionID(action);

						if (INSTALL_NEW_ADDONS_ACTION_ID.equals(actionID)) {
							installAddonsAction = action;
						} else if (POSITRON_AI_ASSISTANT_ACTION_ID.equals(actionID)) {
							positronInstallAction = action;
						}

						// This return leaves the whole customizer, not just the inner loop, once
						// both actions are known.
						if (installAddonsAction != null && positronInstallAction != null) {
							// Found both actions, we can return
							return;
						}
					}
				}
			}
		});
	}

	/**
	 * Returns the Install New Add-ons action for use by other components.
	 * 
	 * @return The install add-ons action, or null if not yet captured
	 */
	public static Action getInstallAddonsAction() {
		return installAddonsAction;
	}

	/**
	 * Returns the AI Positron action for use by other components.
	 * 
	 * @return The AI Positron action, or null if not yet captured
	 */
	public static Action getPositronInstallAction() {
		return positronInstallAction;
	}

	/**
	 * Sets up a listener to automatically apply cache configuration changes.
	 */
	private void setupCacheConfigurationListener() {
		pluginWorkspace.getOptionsStorage().addOptionListener(
				new WSOptionListener("oxygen.ai.translator.cache.configuration") {
					@Override
					public void optionValueChanged(WSOptionChangedEvent event) {
						applyCacheConfigurationFromOptions();
					}
				});
	}

	/**
	 * Loads cache configuration from Oxygen options.
	 *
	 * @return Cache configuration from options, or default if not found
	 */
	private AICacheConfiguration loadCacheConfiguration() {
		// Falls back to the default when the option is empty or the JSON cannot be parsed or
		// mapped onto AICacheConfiguration.
		AICacheConfiguration toRet = AICacheConfiguration.DEFAULT_CACHE_CONFIGURATION;

		try {
			final WSOptionsStorage storage = pluginWorkspace.getOptionsStorage();
			final String cacheConfigJson = storage.getOption("oxygen.ai.translator.cache.configuration", "");

			if (!cacheConfigJson.isEmpty()) {
				final ObjectMapper objectMapper = new ObjectMapper();
				toRet = objectMapper.readValue(cacheConfigJson, AICacheConfiguration.class);
			}
		} catch (JsonProcessingException e) {
			log.error("Failed to load cache configuration from options, using defaults", e);
		}

		return toRet;
	}

	/**
	 * Applies cache configuration changes from Oxygen options.
	 */
	private void applyCacheConfigurationFromOptions() {
		try {
			AICacheConfiguration cacheConfig = loadCacheConfiguration();

			// Changes made before initialization are ignored here. initializeTranslatorSystem
			// reads the same options itself, so startup values still apply.
			if (translatorAccess != null && translatorAccess.isInitialized()) {
				translatorAccess.updateCacheConfiguration(cacheConfig);
				log.debug("Cache configuration updated from options: {}", cacheConfig);
			}
		} catch (CacheException e) {
			log.error("Failed to apply cache configuration from options", e);
		}
	}

	/**
	 * Sets up a listener to automatically apply max parallel jobs changes.
	 */
	private void setupMaxParallelJobsListener() {
		pluginWorkspace.getOptionsStorage().addOptionListener(
				new WSOptionListener("oxygen.ai.translator.parallel.jobs") {
					@Override
					public void optionValueChanged(WSOptionChangedEvent event) {
						applyMaxParallelJobsFromOptions();
					}
				});
	}

	/**
	 * Applies max parallel jobs changes from Oxygen options.
	 */
	private void applyMaxParallelJobsFromOptions() {
		WSOptionsStorage storage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
		String maxJobsStr = storage.getOption("oxygen.ai.translator.parallel.jobs",
				String.valueOf(TranslationPreferencesPage.DEFAULT_PARALLEL_JOBS));

		// 3 is used both when the option is absent and when its text does not parse. A parsed
		// value is passed on without a range check, so 0 or a negative number reaches
		// setMaxParallelJobs.
		int maxParallelJobs = TranslationPreferencesPage.DEFAULT_PARALLEL_JOBS;
		try {
			maxParallelJobs = NumberParserUtil.parseInt(maxJobsStr);
		} catch (ro.sync.basic.util.NumberFormatException e) {
			log.warn("Invalid max parallel jobs value '{}', using default: {}",
					maxJobsStr, TranslationPreferencesPage.DEFAULT_PARALLEL_JOBS);
		}

		if (translatorAccess != null && translatorAccess.isInitialized()) {
			translatorAccess.setMaxParallelJobs(maxParallelJobs);
			log.debug("Max parallel jobs updated from options: {}", maxParallelJobs);
		}
	}

	/**
	 * Called when the application is closing to allow the plugin to perform cleanup.
	 * 
	 * @return <code>true</code> if the application can close now, <code>false</code> otherwise
	 */
	public boolean applicationClosing() {
		log.debug("XLIFF Translation Plugin shutting down");

		// Shutdown is skipped when the system never initialized. The method always returns true
		// and never blocks closing.
		if (translatorAccess != null && translatorAccess.isInitialized()) {
			translatorAccess.shutdown();
		}

		return true; // Allow application to close
	}

	/**
	 * Gets the plugin-specific translation directory inside the preferences directory.
	 * This directory is dedicated to XLIFF Translation Plugin files only.
	 *
	 * @return Path to the plugin translation directory
	 */
	private Path getPluginTranslationDirectory() {
		// Plugin data lives in its own folder under the editor's preferences directory.
		return new File(pluginWorkspace.getPreferencesDirectory(), "oxygen-xliff-translator-data").toPath();
	}

	/**
	 * Initializes the AI translator system.
	 */
	private void initializeTranslatorSystem() {
		try {
			// translatorAccess is assigned before initialize. If initialize throws, the field is
			// set but isInitialized guards elsewhere skip updates.
			translatorAccess = AITranslatorAccess.getInstance();
			Path translationDirectory = getPluginTranslationDirectory();
			log.debug("Translation directory: {}", translationDirectory.toAbsolutePath());

			int parallelJobs = getMaxParallelAllowed();

			AICacheConfiguration cacheConfig = loadCacheConfiguration();

			AITranslatorConfiguration config = AITranslatorConfiguration.builder()
					.maxParallelJobs(parallelJobs)
					.translationDirectory(translationDirectory.toAbsolutePath().toString())
					.cacheConfiguration(cacheConfig)
					.build();

			AIAccess aiAccess = AIPositronHelper.getAIAccessSupport();

			// Translation errors are only logged. Nothing is shown to the user.
			AITranslatorErrorHandler errorHandler = error -> {
				log.error("Translation error: {}", error.getMessage(), error);
			};

			AIExecutor aiExecutor = new OxygenAIExecutor(aiAccess);
			TranslationJobSettingsProvider settingsProvider = new TranslationJobSettingsProviderImpl();

			translatorAccess.initialize(config, aiExecutor, settingsProvider, errorHandler);

			log.debug("AI Translator system initialized for plugin");

		} catch (TranslationInitializationException e) {
			log.error("Failed to initialize AI translator system", e);
			// The user is told the system failed to start, but startup continues, so the view and
			// menu are still installed.
			pluginWorkspace.showErrorMessage("Failed to initialize XLIFF Translation system: " + e.getMessage());
		}
	}

	/**
	 * Reads the maximum number of parallel jobs from the options, falling back to 3.
	 *
	 * @return The maximum number of parallel jobs
	 */
	private int getMaxParallelAllowed() {
		// Same option and fallback of 3 as applyMaxParallelJobsFromOptions, but a parse failure
		// here is not logged.
		int parallelJobs = TranslationPreferencesPage.DEFAULT_PARALLEL_JOBS;
		try {
			parallelJobs = NumberParserUtil.parseInt(pluginWorkspace.getOptionsStorage()
					.getOption("oxygen.ai.translator.parallel.jobs",
							String.valueOf(TranslationPreferencesPage.DEFAULT_PARALLEL_JOBS)));
		} catch (ro.sync.basic.util.NumberFormatException e) {
			// Use default
		}
		return parallelJobs;
	}

	/**
	 * Customizes the XLIFF translation view component.
	 * 
	 * @param viewInfo View information for customization
	 */
	private void customizeXLIFFTranslationView(ViewInfo viewInfo) {
		// Create the translation panel if not already created
		// The panel is created once and reused whenever the view is rebuilt, so its state
		// survives. It always uses the translatorAccess set during startup.
		if (translationPanel == null) {
			translationPanel = new MainTranslationPanel(translatorAccess);
			log.debug("Created XLIFF translation panel");
		}

		// Set the panel as the view component
		viewInfo.setComponent(translationPanel.getScrollableComponent());

		// Configure view properties
		viewInfo.setTitle(Translator.getInstance().getTranslation("Oxygen_AI_Translator_Title"));
		viewInfo.setIcon(IconsLoader.loadIcon("/static/DockableFrameAITranslator16.png"));

		log.debug("Customized XLIFF translation view");
	}

	/**
	 * Add the menu items needed by the plugin.
	 */
	private void addMenuItems() {
		pluginWorkspace.addMenuBarCustomizer((JMenuBar menuBar) -> {
			// Avoid adding the menu item twice to the same menu bar
			if (menuBar == null || menuBar == menuItemsAddedTo) {
				return;
			}

			// Check if the AI Translator action is already present
			if (MenuUtil.isActionPresent(pluginWorkspace, menuBar, AI_TRANSLATOR_ACTION_ID)) {
				menuItemsAddedTo = menuBar;
				return;
			}

			// Create action for showing the translation view
			javax.swing.Action showTranslationAction = new AbstractAction(
					Translator.getInstance().getTranslation("Oxygen_AI_Translator_Title")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					pluginWorkspace.showView(XLIFF_TRANSLATION_VIEW_ID, true);
				}
			};
			showTranslationAction.putValue(javax.swing.Action.SMALL_ICON,
					IconsLoader.loadIcon("/static/DockableFrameAITranslator16.png"));

			// Insert the menu item after AI Positron action if it exists
			boolean insertedAfterPositron = MenuUtil.insertMenuItemAfterActionInMenuBar(
					pluginWorkspace,
					menuBar,
					OxygenUIComponentsFactory.createMenuItem(showTranslationAction),
					POSITRON_AI_ASSISTANT_ACTION_ID);

			if (insertedAfterPositron) {
				menuItemsAddedTo = menuBar;
				log.debug("Added XLIFF Translation menu item after AI Positron action");
			} else {
				log.debug("Could not find AI Positron action, menu item not added");
			}
		});
	}
}
