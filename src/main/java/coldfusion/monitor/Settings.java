/*
 * Static helpers that read a typed value from a loosely typed map; a missing key or a value of the
 * wrong form gives the caller's default instead of throwing.
 */
package coldfusion.monitor;

import java.util.Map;

/**
 * Typed reads from a settings map. Values may be stored as String, Number or Boolean;
 * a null map, a missing key or an unreadable value gives the default.
 */
public class Settings {

    public static String toStringValue(Map<?, ?> map, String key, String def) {
        Object value = map == null ? null : map.get(key);
        return value == null ? def : value.toString();
    }

    public static int toIntValue(Map<?, ?> map, String key, int def) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            // Any Number is narrowed with intValue, so 3.9 gives 3 and a Long beyond int range
            // wraps.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Spaces are trimmed first, so " 42 " gives 42, while "4.2" falls back to the
                // default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static boolean toBooleanValue(Map<?, ?> map, String key, boolean def) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Only true or false in any letter case count; "yes" or "1" give the default.
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true")) {
                return true;
            }
            if (s.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return def;
    }
}
