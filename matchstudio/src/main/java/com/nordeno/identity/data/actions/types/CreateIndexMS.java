/*
 * Holds the acknowledged flag of an index-creation reply; being a boxed Boolean, it stays null
 * until set.
 */
package com.nordeno.identity.data.actions.types;

public class CreateIndexMS {

    public Boolean acknowledged;
}
