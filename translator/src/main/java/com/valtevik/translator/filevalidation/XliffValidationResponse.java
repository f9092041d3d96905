package com.valtevik.translator.filevalidation;

import java.util.Optional;

/**
 * Response object for XLIFF validation operations.
 * Contains validation results including whether the file is valid and error details if invalid.
 */
public final class XliffValidationResponse {

    /**
     * The factories keep valid true exactly when errorCode is null.
     */
    private final boolean valid;
    private final XliffValidationErrorCodes errorCode;
    private final String xliffVersion;

    /**
     * Private constructor for creating validation response objects.
     *
     * @param valid      Whether the XLIFF file is valid
     * @param errorCode  The specific error code if validation failed, null if valid
     * @param xliffVersion The detected XLIFF version, null if not detected
     */
    private XliffValidationResponse(boolean valid, XliffValidationErrorCodes errorCode, String xliffVersion) {
        this.valid = valid;
        this.errorCode = errorCode;
        this.xliffVersion = xliffVersion;
    }

    /**
     * Creates a successful validation response.
     *
     * @param xliffVersion The detected XLIFF version
     * @return XliffValidationResponse indicating successful validation
     */
    public static XliffValidationResponse success(String xliffVersion) {
        // A blank version is rejected. The stored value is trimmed, so " 1.2 " becomes "1.2".
        if (xliffVersion == null || xliffVersion.trim().isEmpty()) {
            throw new IllegalArgumentException("XLIFF version cannot be null or empty for successful validation");
        }
        return new XliffValidationResponse(true, null, xliffVersion.trim());
    }

    /**
     * Creates a failed validation response with the specified error code.
     *
     * @param errorCode The specific error code indicating why validation failed
     * @return XliffValidationResponse indicating failed validation
     */
    public static XliffValidationResponse failure(XliffValidationErrorCodes errorCode) {
        if (errorCode == null) {
            throw new IllegalArgumentException("Error code cannot be null for failed validation");
        }
        // No version is carried, so getXliffVersion returns empty.
        return new XliffValidationResponse(false, errorCode, null);
    }

    /**
     * Creates a failed validation response with the specified error code and detected version.
     * This is useful when the version was detected but validation failed for other reasons.
     *
     * @param errorCode    The specific error code indicating why validation failed
     * @param detectedVersion The detected XLIFF version (may be present even if invalid)
     * @return XliffValidationResponse indicating failed validation
     */
    public static XliffValidationResponse failureWithDetectedVersion(XliffValidationErrorCodes errorCode, String detectedVersion) {
        if (errorCode == null) {
            throw new IllegalArgumentException("Error code cannot be null for failed validation");
        }
        // detectedVersion may be null and is stored untrimmed, unlike in success.
        return new XliffValidationResponse(false, errorCode, detectedVersion);
    }

    /**
     * Returns whether the XLIFF file is valid according to XLIFF 1.2 requirements.
     *
     * @return true if the file is valid, false otherwise
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Returns the specific error code if validation failed.
     *
     * @return Optional containing the error code if validation failed, empty if valid
     */
    public Optional<XliffValidationErrorCodes> getErrorCode() {
        // Empty exactly for a successful response.
        return Optional.ofNullable(errorCode);
    }

    /**
     * Returns the XLIFF version found in the root xliff element.
     * This is set for both successful and failed validations when the version was detected.
     *
     * @return Optional containing the XLIFF version if detected, empty if not found
     */
    public Optional<String> getXliffVersion() {
        // Always present for a successful response. A failure has it only when it was built with a
        // detected version.
        return Optional.ofNullable(xliffVersion);
    }
}
