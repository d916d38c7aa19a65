package com.nordeno.identity.data.actions.types;

/**
 * One row of _cat/plugins?format=json.
 */
public class PluginMS {

    public String name;
    public String component;
    public String version;
}
