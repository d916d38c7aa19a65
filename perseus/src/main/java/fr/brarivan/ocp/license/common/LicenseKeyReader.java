package fr.brarivan.ocp.license.common;

import java.util.Optional;

/**
 * Finds the license key string: the system property {@code ocp.license.key}, else the environment
 * variable {@code OCP_LICENSE_KEY}.
 */
public class LicenseKeyReader {

	public Optional<String> readLicenseKey() {
		return Optional.ofNullable(System.getProperty("ocp.license.key"))
				.or(() -> Optional.ofNullable(System.getenv("OCP_LICENSE_KEY")))
				.map(String::trim)
				.filter(key -> !key.isEmpty());
	}
}
