/*
 * Groups the MIME types of accepted uploads into ten fixed sets and merges them into two lists.
 * One list holds every group; the other holds only the five text-based groups an index may be
 * built from. Both merges use insertion-ordered sets, so a type is listed once, at its first
 * position.
 */
package com.nordeno.identity.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The MIME types of the file kinds the application reads, grouped by kind.
 */
public final class SupportedMimeTypes {

    /**
     * Set.of gives unmodifiable sets with no defined iteration order, so the methods below decide
     * the order themselves.
     */
    public static final Set<String> CSV = Set.of("text/csv", "application/csv", "text/comma-separated-values");
    public static final Set<String> TSV = Set.of("text/tab-separated-values", "text/tsv");
    public static final Set<String> TEXT = Set.of("text/plain");
    public static final Set<String> JSON = Set.of("application/json", "text/json");
    public static final Set<String> XML = Set.of("application/xml", "text/xml");
    public static final Set<String> YAML = Set.of("application/x-yaml", "application/yaml", "text/x-yaml", "text/yaml");
    public static final Set<String> EXCEL = Set.of("application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    public static final Set<String> PDF = Set.of("application/pdf");
    public static final Set<String> RTF = Set.of("application/rtf", "text/rtf");
    public static final Set<String> WORD = Set.of("application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document");

    private SupportedMimeTypes() {
    }

    /**
     * Every type any upload may have.
     */
    public static List<String> getAllSupportedMimeTypes() {
        Set<String> all = new LinkedHashSet<>();
        // Groups are walked in this fixed order and each group is sorted, so the result is the
        // same on every run; for example, CSV adds application/csv, text/comma-separated-values,
        // text/csv in that order.
        for (Set<String> kind : List.of(CSV, TSV, TEXT, JSON, XML, YAML, EXCEL, PDF, RTF, WORD)) {
            all.addAll(kind.stream().sorted().toList());
        }
        // A new mutable list is returned, so a caller can change it without touching the sets.
        return new ArrayList<>(all);
    }

    /**
     * The types an index may be created from: delimited text, JSON and XML.
     */
    public static Collection<String> getSupportedMimeTypesForIndexUpload() {
        // Group order is fixed here, but within a group the order follows Set.of iteration. YAML,
        // EXCEL, PDF, RTF and WORD are left out.
        Set<String> types = new LinkedHashSet<>();
        types.addAll(CSV);
        types.addAll(TSV);
        types.addAll(TEXT);
        types.addAll(JSON);
        types.addAll(XML);
        // Each call builds and returns a fresh set.
        return types;
    }
}
