package util;

/**
 * The type a preference is read back as by AppUtils.getPreference.
 */
public enum PreferenceType {
    BOOLEAN,
    INT,
    LONG,
    FLOAT,
    STRING
}
