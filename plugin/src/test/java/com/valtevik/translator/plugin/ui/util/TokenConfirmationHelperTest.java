/*
 * Checks how TokenConfirmationHelper keeps accepted job ids as a comma-separated list in the
 * `CONFIRMED_JOBS` option. Marking adds an id once. A check matches whole ids only. Removing the
 * last id leaves the option as an empty string.
 */
package com.valtevik.translator.plugin.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.translator.plugin.TempPreferences;
import com.valtevik.translator.plugin.preferences.OptionsTags;

import java.util.Set;

import org.junit.jupiter.api.Test;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * The ids of the jobs whose token estimate the user accepted, kept in one option.
 */
class TokenConfirmationHelperTest extends TempPreferences {

  @Test
  void keepsTheConfirmedJobIdsInTheOptions() {
    WSOptionsStorage options = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    assertFalse(TokenConfirmationHelper.isJobConfirmed("job-1"));
    TokenConfirmationHelper.markJobAsConfirmed("job-1");
    TokenConfirmationHelper.markJobAsConfirmed("job-10");
    // Marking "job-1" again must not add a second entry.
    TokenConfirmationHelper.markJobAsConfirmed("job-1");
    // `Set.of` throws on duplicate elements, so a repeated id in the option also fails this line;
    // the set ignores order.
    assertEquals(Set.of("job-1", "job-10"), Set.of(options.getOption(OptionsTags.CONFIRMED_JOBS, "").split(",")));
    assertTrue(TokenConfirmationHelper.isJobConfirmed("job-10"));
    // "job" is a prefix of both stored ids but matches neither.
    assertFalse(TokenConfirmationHelper.isJobConfirmed("job"));

    TokenConfirmationHelper.removeConfirmedJob("job-1");
    assertFalse(TokenConfirmationHelper.isJobConfirmed("job-1"));
    assertTrue(TokenConfirmationHelper.isJobConfirmed("job-10"));
    TokenConfirmationHelper.removeConfirmedJob("job-10");
    // The option becomes an empty string, not absent; with a null default, an absent option would
    // give null.
    assertEquals("", options.getOption(OptionsTags.CONFIRMED_JOBS, null));
    assertFalse(TokenConfirmationHelper.isJobConfirmed("job-10"));
  }
}
