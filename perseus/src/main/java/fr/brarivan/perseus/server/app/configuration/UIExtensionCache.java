/*
 * Keeps, per UI location, the list of configured UI extensions whose content was loaded and
 * HTML-sanitized, and reloads that list once its validity time has passed. The reload delay comes
 * from an ISO-8601 duration property, and an invalid or negative value becomes 30 minutes. Every
 * lookup runs inside a single compute call on a synchronized map, so expiry check and reload
 * happen together per location.
 */
package fr.brarivan.perseus.server.app.configuration;

import fr.brarivan.perseus.server.app.data.UIExtension;
import fr.brarivan.perseus.server.services.HTMLSanitizer;

import java.nio.charset.Charset;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Cache of loaded extensions for sustainable access to static resources.
 */
@Component
public class UIExtensionCache {

	private static final Logger LOG = LoggerFactory.getLogger(UIExtensionCache.class);

	private final HTMLSanitizer htmlSanitizer;

	private final UIExtensionProperties uiExtensionProperties;

	private final Clock clock;

	private final Duration reloadDelay;

	/**
	 * Keyed by location; each value holds the expiry instant and the extensions loaded for that
	 * location.
	 */
	private final Map<String, ExtensionData> cache;

	public UIExtensionCache(HTMLSanitizer htmlSanitizer, UIExtensionProperties uiExtensionProperties, Clock clock,
			@Value("${perseus.ui.extension-reload-delay:PT30M}") String reloadDelay) {
		this.htmlSanitizer = Objects.requireNonNull(htmlSanitizer);
		this.uiExtensionProperties = Objects.requireNonNull(uiExtensionProperties);
		this.clock = Objects.requireNonNull(clock);
		// compute on a synchronized map holds the map lock during loading, so concurrent lookups
		// wait, even for other locations.
		this.cache = Collections.synchronizedMap(new HashMap<>());

		// Configure reload delay.
		Duration delay;
		try {
			delay = Duration.parse(reloadDelay);
		} catch (DateTimeParseException e) {
			LOG.warn(String.format("Invalid value '%s' for property 'perseus.ui.extension-reload-delay', falling back to default value.", reloadDelay));
			delay = Duration.ofMinutes(30);
		}
		// Zero is accepted, so entries expire as soon as the clock moves past their load time.
		if (delay.isNegative()) {
			LOG.warn(String.format("Invalid negative value '%s' for property 'perseus.ui.extension-reload-delay', falling back to default value.", reloadDelay));
			delay = Duration.ofMinutes(30);
		}
		this.reloadDelay = delay;
	}

	public List<UIExtension> get(String location) {
		return cache.compute(location, (loc, extensionData) -> {
			// An entry whose validity equals the current instant is still reused; only a strictly
			// earlier validity triggers a reload.
			if (extensionData == null || extensionData.validity().isBefore(clock.instant())) {
				List<UIExtension> uiExtensions = this.uiExtensionProperties.getExtensions().stream() //
						.filter(e -> loc.equals(e.location())) //
						.map(this::toUIExtension).filter(Objects::nonNull) //
						.toList();
				// Example: loaded at 10:00 with PT30M gives validity 10:30, so a call at 10:30:01
				// reloads.
				extensionData = new ExtensionData(clock.instant().plus(this.reloadDelay), uiExtensions);
			}
			return extensionData;
		}).extensions();
	}

	/**
	 * Reads the resource in the platform default charset; any failure logs a warning and yields
	 * null, which get filters out, so one broken extension is skipped until the next reload.
	 */
	private UIExtension toUIExtension(UIExtensionProperties.UIExtensionDescription description) {
		UIExtension result;
		try {
			String resourceContent = description.content().getContentAsString(Charset.defaultCharset());
			result = new UIExtension(description.id(), description.location(), description.label(), htmlSanitizer.sanitizeHTML(resourceContent));
		} catch (Exception e) {
			result = null;
			LOG.warn(String.format("UI extension '%s' ignored: %s", description.id(), e.getMessage()), e);
		}
		return result;
	}

	private record ExtensionData(Instant validity, List<UIExtension> extensions) {

		private ExtensionData {
			Objects.requireNonNull(validity);
			Objects.requireNonNull(extensions);
		}

	}

}
