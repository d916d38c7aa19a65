/*
 * Describes a guessed file type with its detected header, nested and multivalue fields, row count,
 * preview rows and parser hints, built through Lombok's builder or constructors.
 */
package com.nordeno.identity.common.model;

import com.nordeno.identity.common.enums.FileType;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GuessedDocumentType {
    private FileType fileTypeName;
    private List<String> detectedHeader;
    private List<Object> nestedFields;
    private List<String> multivalueFields;
    /**
     * Kept apart from previewRows, so it need not equal that list's size.
     */
    private int numOfRows;
    private List<Map<String, Object>> previewRows;
    private List<ParserHint> parserHints;
}
