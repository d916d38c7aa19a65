/*
 * Lists the search server products a connection can target.
 */
package com.nordeno.identity.common.enums;

public enum ServerTypeEnum {
    ELASTICSEARCH, OPENSEARCH
}
