/*
 * Holds the indices of a reply as a plain string array.
 */
package com.nordeno.identity.data.actions.types;

public class GetIndicesMS {

    public String[] indices;
}
