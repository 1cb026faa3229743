/*
 * Replaces a trailing -prueba with " [TEST]", so 1.2-prueba becomes 1.2 [TEST]; null returns an
 * empty string.
 */
package com.elteren.zebrarelay;

final class VersionLabel {
    static String format(String version) {
        if (version == null) return "";
        String suffix = "-prueba";
        return version.endsWith(suffix)
                ? version.substring(0,
                version.length() - suffix.length()) + " [TEST]"
                : version;
    }
}
