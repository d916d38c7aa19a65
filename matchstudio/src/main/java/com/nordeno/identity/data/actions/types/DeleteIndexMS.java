/*
 * Holds the acknowledged flag of an index-deletion reply; being a boxed Boolean, it stays null
 * until set.
 */
package com.nordeno.identity.data.actions.types;

public class DeleteIndexMS {

    public Boolean acknowledged;
}
