package com.lanvolor.android.irene.utils;

public class StringUtils {

    /**
     * The items in iteration order with the delimiter between them; "" for no items.
     */
    public static String join(String delimiter, Iterable<String> items) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String item : items) {
            if (!first) {
                builder.append(delimiter);
            }
            builder.append(item);
            first = false;
        }
        return builder.toString();
    }
}
