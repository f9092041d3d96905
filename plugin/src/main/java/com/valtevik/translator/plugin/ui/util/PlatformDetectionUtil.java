package com.valtevik.translator.plugin.ui.util;

import java.util.Locale;

/**
 * Utility class for detecting the underlying operating system (OS) platform.
 * <p>
 * This class provides a simplified way of determining supported platforms:
 * <ul>
 *     <li>Windows</li>
 *     <li>macOS</li>
 * </ul>
 * It is a final utility class with static methods only.
 * </p>
 */
public final class PlatformDetectionUtil {

    // The system property key used to get the OS name.
    private static final String OS_NAME = "os.name";

    //  Private constructor to prevent instantiation of this utility class.
    private PlatformDetectionUtil() {
    }

    /**
     * Checks if the current operating system is Windows.
     * <p>
     * This check is case-insensitive and verifies if the "os.name" system property
     * begins with "WIN".
     * </p>
     *
     * @return true if the current operating system is a Windows platform,
     * false otherwise.
     */
    public static boolean isWin() {
        String osName = System.getProperty(OS_NAME);
        // Upper-casing makes the prefix test case-insensitive, e.g. "Windows 11" becomes "WINDOWS
        // 11". The root locale keeps the "i" a plain "I" whatever the default locale.
        osName = osName.toUpperCase(Locale.ROOT);
        return osName.startsWith("WIN");
    }

    /**
     * Checks if the current operating system is macOS.
     * <p>
     * This check is case-insensitive and verifies if the "os.name" system property
     * begins with "MAC OS" or is exactly "MAC".
     * </p>
     *
     * @return true if the current operating system is a macOS platform,
     * false otherwise.
     */
    public static boolean isMacOS() {
        String osName = System.getProperty(OS_NAME);
        osName = osName.toUpperCase();
        // The prefix test covers names such as "Mac OS X". The exact "MAC" check covers a bare
        // value.
        return osName.startsWith("MAC OS") || osName.equals("MAC");
    }

}
