/*
 * Names each reason an XLIFF check fails: parsing, root, version, namespace, file, languages,
 * trans-unit placement or id, and extension.
 */
package com.valtevik.translator.filevalidation;

/**
 * Represents the possible XLIFF validation error codes.
 */
public enum XliffValidationErrorCodes {

    PARSING_ERROR,
    INVALID_ROOT_ELEMENT,
    INVALID_VERSION,
    MISSING_XLIFF_NAMESPACE,
    NO_FILE_ELEMENT,
    INVALID_FILE_LANGUAGES,
    TRANS_UNIT_OUTSIDE_FILE,
    MISSING_TRANS_UNIT_ID,
    DUPLICATE_TRANS_UNIT_ID,
    INVALID_XLIFF_EXTENSION
}
