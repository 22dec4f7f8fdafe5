package com.motorola.omni.util;

import java.util.ArrayList;

public class CSVUtils {

    /**
     * Splits one CSV line at the commas outside double quotes and adds the fields to out. Fields
     * are kept as written, quotes included.
     */
    public static void parseCsvText(String text, ArrayList<String> out) {
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ',' && !inQuotes) {
                out.add(field.toString());
                field.setLength(0);
                continue;
            }
            if (c == '"') {
                inQuotes = !inQuotes;
            }
            field.append(c);
        }
        out.add(field.toString());
    }
}
