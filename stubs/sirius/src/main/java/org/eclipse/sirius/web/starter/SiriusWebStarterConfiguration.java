// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.starter;

import org.springframework.boot.autoconfigure.AutoConfiguration;

/**
 * The host's starter auto-configuration. Perseus excludes it, and its beans come from the stand-in's scanned
 * packages instead, so it declares nothing.
 */
@AutoConfiguration
public class SiriusWebStarterConfiguration {
}
