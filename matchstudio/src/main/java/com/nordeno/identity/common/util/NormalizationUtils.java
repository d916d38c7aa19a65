package com.nordeno.identity.common.util;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Puts name text into the form names are compared in: case folded, accents removed, apostrophes
 * and dots dropped, other punctuation read as a token break.
 */
public final class NormalizationUtils {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern DROPPED = Pattern.compile("['\u2019\u02BC`.]");
    private static final Pattern BREAKS = Pattern.compile("[\\p{P}\\p{S}\\s]+");

    private NormalizationUtils() {
    }

    /**
     * Normalizes a name. With multiToken the tokens stay separated by one space (a stop-word
     * prefix such as "al abd"); without it they are joined into one token (a token override).
     * The entity type and language are accepted for rules that differ by them; the rules here
     * are the same for all.
     */
    public static String normalizeName(final String name, final String entityType, final String langCode,
                                       final boolean multiToken) {
        if (name == null) {
            return "";
        }
        String text = Normalizer.normalize(name, Normalizer.Form.NFKD);
        text = MARKS.matcher(text).replaceAll("");
        text = text.toLowerCase(Locale.ROOT);
        text = DROPPED.matcher(text).replaceAll("");
        text = BREAKS.matcher(text).replaceAll(" ").trim();
        return multiToken ? text : text.replace(" ", "");
    }
}
