package com.nordeno.identity.common.beans;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The application's version (app.version), as reported by the health endpoint.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AppVersion {
    private String version;
}
