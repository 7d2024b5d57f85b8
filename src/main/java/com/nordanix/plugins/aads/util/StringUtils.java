/*
 * Every parser runs through split, which cuts by regex, trims each part and drops blank ones; each
 * parser then builds its result from the parts left.
 */
package com.nordanix.plugins.aads.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses setting values. Separators are regular expressions; a null value parses as empty, and
 * blank entries are skipped.
 */
public class StringUtils {

    /**
     * "a;1|b;2" with "\\|" and ";" gives {a=1, b=2}.
     */
    public static Map<String, String> parseMap(String value, String entrySeparator, String keyValueSeparator) {
        Map<String, String> map = new HashMap<String, String>();
        for (String entry : split(value, entrySeparator)) {
            // Limit 2 keeps any later separators in the value: "a;1;2" gives key a and value
            // "1;2".
            String[] kv = entry.split(keyValueSeparator, 2);
            // Checks every entry; one without the key-value separator is reported together with
            // its text.
            Common.require(kv.length == 2, "No key and value in " + entry);
            // When a key repeats, the last entry wins.
            map.put(kv[0].trim(), kv[1].trim());
        }
        return map;
    }

    /**
     * Each row has the given number of cells; missing cells are null.
     */
    public static Iterable<String[]> parseTable(String value, String rowSeparator, String columnSeparator, int columns) {
        List<String[]> rows = new ArrayList<String[]>();
        for (String row : split(value, rowSeparator)) {
            // Limit -1 keeps trailing empty cells, and copyOf then pads with null or cuts. With
            // "," and 3 columns, "x,y" gives [x, y, null] and "w,x,y,z" gives [w, x, y]. Cells are
            // not trimmed.
            rows.add(Arrays.copyOf(row.split(columnSeparator, -1), columns));
        }
        return rows;
    }

    public static long parseLong(String value, long defaultValue) {
        // A value that is neither blank nor a number throws NumberFormatException.
        return value == null || value.trim().isEmpty() ? defaultValue : Long.parseLong(value.trim());
    }

    /**
     * "a|b" gives [a, b].
     */
    public static Iterable<String> parseList(String value) {
        // The pipe is escaped because an unescaped | is an empty regex alternative, which would
        // split between every character.
        return split(value, "\\|");
    }

    private static List<String> split(String value, String separator) {
        List<String> parts = new ArrayList<String>();
        if (value != null) {
            // Separators are regular expressions, so characters such as | or . must be escaped by
            // the caller.
            for (String part : value.split(separator)) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }
}
