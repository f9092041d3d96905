package com.valtevik.translator.plugin;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the tests whose stand-in workspace keeps its options in a temporary preferences folder,
 * chosen before anything touches the workspace.
 */
public abstract class TempPreferences {
  /** The stand-in workspace's preferences folder. */
  @TempDir
  protected static Path preferences;

  @BeforeAll
  protected static void choosePreferences() {
    System.setProperty("standin.preferences.dir", preferences.toString());
  }
}
