package com.nordeno.identity.backend.components;

import org.springframework.stereotype.Component;

/**
 * Whether the start-up data loading has finished, as reported by /rs/info/server-initialized.
 */
@Component
public class AppInitialized {

    private volatile boolean initialized;

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(final boolean initialized) {
        this.initialized = initialized;
    }
}
