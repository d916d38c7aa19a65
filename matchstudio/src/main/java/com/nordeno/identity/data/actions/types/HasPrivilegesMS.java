/*
 * Holds a privilege-check reply: an overall flag, cluster results as a flag map, index results as
 * a two-level flag map, and an untyped application part.
 */
package com.nordeno.identity.data.actions.types;

import java.util.Map;

import lombok.Data;

@Data
public class HasPrivilegesMS {

    public String username;
    public boolean has_all_requested;
    public Map<String, Boolean> cluster;
    public Map<String, Map<String, Boolean>> index;
    public Object application;
}
