package org.dordanex.utils;

/**
 * Whether a feature must, may or must not be used.
 */
public enum FeatureMode {
    /** The feature is used, failing if it's not available. */
    REQUIRED,
    /** The feature is used if available. */
    ALLOWED,
    /** The feature is not used. */
    FORBIDDEN
}
