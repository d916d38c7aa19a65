package com.nordeno.identity.common.enums;

import lombok.Getter;

/**
 * Identity supports only a set file types. This enum defines those supported file types.
 * Enum defines list of file types supported in identity. These file types are helpful for parsing the given file.
 * Feel free to add any new file types as per a requirement.
 */
public enum FileType {
    CSV("csv"),
    TSV("tsv"),
    TXT("txt"),
    JSON("json"),
    XML("xml"),
    YAML("yaml"),
    EXCEL("excel"),
    OTHER("other");

    @Getter
    private final String value;
    FileType(String value){
        this.value = value;
    }

}
