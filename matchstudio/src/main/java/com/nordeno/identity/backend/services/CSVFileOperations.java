package com.nordeno.identity.backend.services;

import java.util.ArrayList;
import java.util.List;

public class CSVFileOperations {

    private static final String CSV_SEPARATOR = ",";
    private static final char CSV_QUOTE = '"';

    /**
     * Builds one CSV line ending in "\n". A null value still takes its column, as an empty field
     * between separators. For example ["a,b", null, "x\"y"] gives "a,b" in quotes, then an empty
     * field, then x""y in quotes.
     */
    public String generateCsvFileLine(List<String> values) {
        boolean first = true;
        StringBuilder stringBuilder = new StringBuilder();

        for (String value : values) {
            if (!first) {
                stringBuilder.append(CSV_SEPARATOR);
            }
            if (value != null) {
                stringBuilder.append(toCsvField(value));
            }
            first = false;
        }
        stringBuilder.append("\n");
        return stringBuilder.toString();
    }

    /**
     * Only values that contain the separator, a quote or a line break are wrapped in quotes.
     * Embedded quotes are doubled whether or not the value is wrapped.
     */
    static String toCsvField(String value) {
        if (value.contains(CSV_SEPARATOR) || value.indexOf(CSV_QUOTE) >= 0
                || value.contains("\n") || value.contains("\r")) {
            return CSV_QUOTE + followCsvFormat(value) + CSV_QUOTE;
        }
        return followCsvFormat(value);
    }

    private static String followCsvFormat(String value) {
        String result = value;
        if (result.contains("\"")) {
            result = result.replace("\"", "\"\"");
        }
        return result;
    }

    /**
     * Headers for Summary tab
     */
    public List<String> getSummaryHeaders() {
        List<String> headers = new ArrayList<>();
        headers.add("ENTITY_TYPE");
        headers.add("THRESHOLD");
        headers.add("TOTAL TP");
        headers.add("TOTAL TN");
        headers.add("TOTAL FP");
        headers.add("TOTAL FN");
        headers.add("PRECISION_SCORE");
        headers.add("RECALL_SCORE");
        headers.add("F_SCORE");
        return headers;
    }

}
