/*
 * Lists the authentication modes a connection can use: none, basic or API.
 */
package com.nordeno.identity.common.enums;

public enum AuthenticationTypeEnum {

    NO_AUTH, BASIC_AUTH, API_AUTH
}
