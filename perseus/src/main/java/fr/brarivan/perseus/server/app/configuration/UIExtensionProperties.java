/*
 * Binds the perseus.ui properties to a list of UI extension descriptions, each naming an id,
 * location, label and content resource. UIExtensionCache reads this list whenever it reloads a
 * location.
 */
package fr.brarivan.perseus.server.app.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * Configuration of the UI extensions.
 */
@Component
@ConfigurationProperties(prefix = "perseus.ui")
public class UIExtensionProperties {

	/**
	 * Starts empty, so no extensions are offered when nothing is configured.
	 */
	private List<UIExtensionDescription> extensions;

	public UIExtensionProperties() {
		this.extensions = new ArrayList<>();
	}

	public void setExtensions(List<UIExtensionDescription> extensions) {
		// Stores the given list as is, with no copy.
		this.extensions = extensions;
	}

	public List<UIExtensionDescription> getExtensions() {
		return extensions;
	}

	/**
	 * The compact constructor rejects null values, so binding fails when an entry lacks any of its
	 * four values.
	 */
	public record UIExtensionDescription(String id, String location, String label, Resource content) {

		public UIExtensionDescription {
			Objects.requireNonNull(id);
			Objects.requireNonNull(location);
			Objects.requireNonNull(label);
			Objects.requireNonNull(content);
		}
	}

}
