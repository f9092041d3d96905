package com.valtevik.translator.plugin.ui.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Helper class for file operations.
 * Provides common file utilities used across the plugin.
 */
@Slf4j
public final class FilesHelper {

    /**
     * Prefix for translated XLIFF files.
     */
    public static final String TRANSLATED_PREFIX = "translated_";

    /**
     * Prefix for intermediate translated XLIFF files.
     */
    public static final String INTERMEDIATE_TRANSLATED_PREFIX = "intermediate_" + TRANSLATED_PREFIX;

    /**
     * XLIFF file extension.
     */
    public static final String XLIFF_EXTENSION = ".xlf";

    /**
     * XLIFF file extension filter string (without dot).
     */
    public static final String XLIFF_EXTENSION_FILTER = "xlf";

    /**
     * Alternative XLIFF file extension filter string.
     */
    public static final String XLIFF_EXTENSION_FILTER_ALTERNATIVE = "xliff";

    /**
     * Array of all accepted XLIFF file extension filters.
     */
    public static final String[] XLIFF_EXTENSION_FILTERS = {XLIFF_EXTENSION_FILTER, XLIFF_EXTENSION_FILTER_ALTERNATIVE};

    /**
     * Separator pattern for DITA map files that needs to be replaced in file names.
     */
    private static final String DITAMAP_SEPARATOR = ".ditamap";

    /**
     * Replacement string for DITA map separator in file names.
     */
    private static final String DITAMAP_REPLACEMENT = "_ditamap";

    /**
     * Throwing here also blocks instances created through reflection, not only direct calls.
     */
    private FilesHelper() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Checks if a file has been modified by comparing its content with a source file.
     * <p>
     * This method calculates MD5 checksums of both files and compares them to determine
     * if the content has changed, regardless of file timestamps.
     * </p>
     *
     * @param originalFilePath the path to the original source file (e.g., source XLIFF file)
     * @param currentFilePath  the path to the file to check for modifications (e.g., target XLIFF file)
     * @return {@code true} if the files have different content or if no original path is given while a
     * current path is; {@code false} otherwise, including when either file doesn't exist or can't be read
     */
    public static boolean hasFileBeenModified(String originalFilePath, String currentFilePath) {
        // Starts false, so a missing file, an unreadable file or two empty paths all report "not
        // modified".
        boolean isModified = false;

        // Without an original file path there is nothing to compare against, consider as modified
        if ((originalFilePath == null || originalFilePath.isEmpty())
                && currentFilePath != null && !currentFilePath.isEmpty()) {
            // Only an empty original with a non-empty current path counts as modified; when both
            // are empty the result stays false.
            isModified = true;
        } else if (originalFilePath != null && !originalFilePath.isEmpty()
                && currentFilePath != null && !currentFilePath.isEmpty()) {
            try {
                Path originalPath = Paths.get(originalFilePath);
                Path currentPath = Paths.get(currentFilePath);

                // If both files exist, compare their checksums
                if (Files.exists(originalPath) && Files.exists(currentPath)) {
                    // Both files are read fully into memory before hashing.
                    byte[] originalBytes = Files.readAllBytes(originalPath);
                    byte[] currentBytes = Files.readAllBytes(currentPath);

                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte[] originalHash = md.digest(originalBytes);

                    md = MessageDigest.getInstance("MD5");
                    byte[] currentHash = md.digest(currentBytes);

                    // The digests are compared as hex strings, and equal MD5 values are taken as
                    // equal content.
                    String originalHashStr = DatatypeConverter.printHexBinary(originalHash);
                    String currentHashStr = DatatypeConverter.printHexBinary(currentHash);

                    isModified = !originalHashStr.equals(currentHashStr);
                }
            } catch (IOException | NoSuchAlgorithmException e) {
                // Failures are logged and swallowed, so callers get false rather than an
                // exception.
                log.warn("Error checking file modification: {}", e.getMessage(), e);
            }
        }

        return isModified;
    }

    /**
     * Builds an XLIFF file name with the specified prefix (translated_ or intermediate_translated_).
     * <p>
     * The method removes the ".xlf" extension if present, replaces a trailing ".ditamap" with "_ditamap",
     * and constructs a new name in the format: {@code prefix + cleanedBaseName + ".xlf"}
     * </p>
     *
     * @param originalFileName the original file name (can be null or empty; may include extension)
     * @param prefix           the prefix to use (e.g., "translated_" or "intermediate_translated_")
     * @return the constructed XLIFF file name, or the prefix + "file.xlf" if no original file name is given
     */
    public static String buildXliffFileName(String originalFileName, String prefix) {
        // Fallback when no name is given, e.g. prefix "translated_" gives "translated_file.xlf".
        String xliffFileName = prefix + "file" + XLIFF_EXTENSION;
        if (originalFileName != null && !originalFileName.isEmpty()) {
            // ".xlf" is stripped first so a trailing ".ditamap" can then match, e.g.
            // "guide.ditamap.xlf" with "translated_" becomes "translated_guide_ditamap.xlf".
            String cleanedOriginalFileName = extractBaseFileName(originalFileName);
            cleanedOriginalFileName = replaceDitamapSeparator(cleanedOriginalFileName);
            xliffFileName = prefix + cleanedOriginalFileName + XLIFF_EXTENSION;
        }
        return xliffFileName;
    }

    /**
     * Opens a file in the Oxygen workspace.
     * <p>
     * If the file is {@code null} or does not exist, the request is ignored.
     * If the URL cannot be derived from the file, an error message is shown to the user.
     * </p>
     *
     * @param file the file to open
     */
    public static void openFileInOxygen(File file) {
        // A null or missing file is ignored with no message to the user.
        if (file != null && file.exists()) {
            try {
                PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
                // The workspace opens files by URL, so the file is converted through its URI.
                pluginWS.open(file.toURI().toURL());
            } catch (MalformedURLException e1) {
                PluginWorkspaceProvider.getPluginWorkspace()
                        .showErrorMessage("Failed to open XLIFF file: " + e1.getMessage(), e1);
            }
        }
    }

    /**
     * Replaces the DITA map separator (.ditamap) with "_ditamap" in the file name.
     * <p>
     * This method only replaces the separator if the file name ends with ".ditamap".
     * </p>
     *
     * @param fileName the file name to process
     * @return the file name with ".ditamap" replaced by "_ditamap" if applicable, otherwise the original name
     */
    private static String replaceDitamapSeparator(String fileName) {
        if (fileName.endsWith(DITAMAP_SEPARATOR)) {
            fileName = fileName.replace(DITAMAP_SEPARATOR, DITAMAP_REPLACEMENT);
        }
        return fileName;
    }

    /**
     * Extracts the base file name from an original file name by removing the XLIFF extension if present.
     * <p>
     * This method only removes the extension if the file name ends with ".xlf".
     * </p>
     *
     * @param fileName the file name to process
     * @return the file name without the XLIFF extension if applicable, otherwise the original name
     */
    private static String extractBaseFileName(String fileName) {
        // The match is case-sensitive, so "a.XLF" keeps its extension.
        if (fileName.endsWith(XLIFF_EXTENSION)) {
            fileName = fileName.substring(0, fileName.length() - XLIFF_EXTENSION.length());
        }
        return fileName;
    }

}
