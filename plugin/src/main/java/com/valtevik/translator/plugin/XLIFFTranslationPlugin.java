package com.valtevik.translator.plugin;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.plugin.Plugin;
import ro.sync.exml.plugin.PluginDescriptor;

/**
 * Main plugin class for the XLIFF Translation tool.
 * This plugin provides AI-powered translation capabilities for XLIFF files.
 */
@Slf4j
public class XLIFFTranslationPlugin extends Plugin {

	private static XLIFFTranslationPlugin instance;

	/**
	 * Constructor for the XLIFF Translation plugin.
	 * Called by Oxygen XML Editor during plugin initialization.
	 * 
	 * @param descriptor Plugin descriptor.
	 *                  The descriptor contains version, vendor information and other metadata.
	 */
	public XLIFFTranslationPlugin(PluginDescriptor descriptor) {
		super(descriptor);
		// A second construction throws instead of replacing the instance, so getInstance keeps
		// returning the first plugin object created.
		if (instance != null) {
			throw new IllegalStateException("XLIFF Translation Plugin already instantiated!");
		}
		instance = this;

		// Log plugin initialization
		log.debug("XLIFF Translation Plugin initialized - Version: {}, Vendor: {}",
				descriptor.getVersion(), descriptor.getVendor());
	}

	/**
	 * Returns the singleton instance of the plugin.
	 * 
	 * @return The plugin instance.
	 */
	public static XLIFFTranslationPlugin getInstance() {
		// Null until the constructor has run.
		return instance;
	}
}
