/*
 * Lists the URL schemes a source location may use; Lombok generates getValue() for the scheme
 * string.
 */
package com.nordeno.identity.common.enums;

import lombok.Getter;

public enum ProtocolType {

    HTTP ("http"),
    HTTPS ("https"),
    FILE ("file");

    @Getter
    private final String value;
    ProtocolType(String value){
        this.value = value;
    }

}
