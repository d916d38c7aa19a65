/*
 * Decides whether a delimited header line contains every field name that a document type expects.
 * It splits the line on a configurable separator, which defaults to a comma.
 */
package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.model.DocumentType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BiPredicate;

public final class HeaderPredicate implements BiPredicate<String, DocumentType> {
    private String separator = ",";

    @Override
    public boolean test(String fileHeader, DocumentType documentType) {
        // if we have no expected header elements, return false so the chain can continue
        if (0 == documentType.getEntities().size()) {
            return false;
        }

        // split takes a regular expression, so a separator such as a pipe must be escaped.
        // Elements are not trimmed, so "name, email" yields " email", which does not match
        // "email".
        var headerElements = new HashSet<>(Arrays.asList(fileHeader.split(getSeparator())));
        for (var entity : documentType.getEntities()) {
            for (var currentField : entity.getEntityFields()) {
                if (!headerElements.contains(currentField.getName())) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }
}
