/*
 * Decides whether a meta-class qualified name passes a set of meta-class filter settings, and
 * supplies one such filter per current account. The supplier reads the 'metaclass-filter' user
 * setting through the settings service, falls back to a server default loaded lazily from a JSON
 * resource, and caches the resulting filter per account ID. Because it registers itself as a
 * settings listener, changes to that key evict or rebuild the cached entry, so later get() calls
 * see updated settings.
 */
package fr.brarivan.perseus.server.services.api.dto.versioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.meta.repositories.IMClassifierRepository;
import fr.brarivan.perseus.server.usersettings.dto.MetaclassFilterSettingsDTO;
import fr.brarivan.perseus.server.usersettings.services.api.IUserSettingsService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

/**
 * A filter of meta-classes by qualified name.
 *
 */
public final class MetaclassQNameFilter {
	
	/**
	 * User-settings key holding an account's filter JSON; onChange ignores events for any other
	 * key.
	 */
	public static final String METACLASS_FILTER_PREF_KEY = "metaclass-filter";

	private static final Logger LOG = LoggerFactory.getLogger(MetaclassQNameFilter.class);
	
	private final MetaclassFilterSettingsDTO settings;
	
	/**
	 * Instances are built only by the nested supplier, and null settings are rejected here.
	 */
	private MetaclassQNameFilter(MetaclassFilterSettingsDTO settings) {
		this.settings = Objects.requireNonNull(settings);
	}
	
	/**
	 * Accepts a name when at least one filter's metamodel pattern is a substring of the namespace
	 * URI and that filter lists the exact simple name. For example, pattern 'uml' with names
	 * ['Class'] accepts nsUri 'my.uml.model' with name 'Class' but rejects name 'Package'. An
	 * empty filter list accepts nothing.
	 */
	public boolean test(MetaclassQName mcQName) {
		return this.settings.getMetaclassFilters().stream()
				.anyMatch(filter -> mcQName.nsUri().contains(filter.getMetamodelPattern()) && filter.getMetaclassNames().contains(mcQName.name()));
	}
	
	/**
	 * Spring component giving the filter for the current account; the synchronized map and
	 * synchronized default-loading methods let get() run on concurrent requests.
	 */
	@Component
	public static class MetaclassFilterQNameSupplier implements Supplier<MetaclassQNameFilter>, IUserSettingsService.IUserSettingsListener {

		private final IUserSettingsService userSettingsService;
		
		private final Resource defaultMetaclassFilterResource;
		
		private final ICurrentAccountService currentAccountService;
		
		/**
		 * Null until the first default lookup or reload fills it.
		 */
		private MetaclassQNameFilter defaultFilter;
		
		private MetaclassFilterSettingsDTO defaultMetaclassFilterSettingsDTO;
		
		/**
		 * Per-account cache; entries stay until onChange removes or replaces them.
		 */
		private Map<UUID, MetaclassQNameFilter> userFilters = Collections.synchronizedMap(new HashMap<>());
		
		public MetaclassFilterQNameSupplier(
				ICurrentAccountService currentUserService, 
				IMClassifierRepository metaclassRepository,
				IUserSettingsService userSettingsService, 
				@Value("${perseus.metaclass.filter.default:classpath:metaclass-filter.json}") Resource defaultMetaclassFilterResource) {
			this.currentAccountService = Objects.requireNonNull(currentUserService);
			this.userSettingsService = Objects.requireNonNull(userSettingsService);
			this.defaultMetaclassFilterResource = Objects.requireNonNull(defaultMetaclassFilterResource);
			// Registering here lets onChange keep userFilters in step with later settings changes.
			userSettingsService.addListener(this);
		}

		/**
		 * Replaces both default fields from the configured resource, which is classpath
		 * metaclass-filter.json unless the property overrides it. On a read or parse failure it
		 * logs and substitutes empty settings, so callers still receive a non-null default filter.
		 * Both outcomes mark the settings as server defaults.
		 */
		private synchronized void reloadDefaultFilter() {
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("Loading Default Meta-class Filter from '%s'",this.defaultMetaclassFilterResource));
			}
			try (InputStream is = new BufferedInputStream(this.defaultMetaclassFilterResource.getInputStream())) {
				var om = new ObjectMapper();
				this.defaultMetaclassFilterSettingsDTO = om.readerFor(MetaclassFilterSettingsDTO.class).<MetaclassFilterSettingsDTO>readValue(is);
				this.defaultMetaclassFilterSettingsDTO.setServerDefaults(true);
				this.defaultFilter = new MetaclassQNameFilter(this.defaultMetaclassFilterSettingsDTO);
			} catch (IOException e) {
				LOG.error(String.format("Default Meta-class Filter could not be loaded from '%s': %s",this.defaultMetaclassFilterResource, e.getMessage()));
				this.defaultMetaclassFilterSettingsDTO = new MetaclassFilterSettingsDTO();
				this.defaultMetaclassFilterSettingsDTO.setServerDefaults(true);
				this.defaultFilter = new MetaclassQNameFilter(this.defaultMetaclassFilterSettingsDTO);
			}
		}
		
		@Override
		public MetaclassQNameFilter get() {
			// The filter is computed once per account and then served from the cache.
			UUID accountId = this.currentAccountService.getCurrentAccountId();
			return userFilters.computeIfAbsent(accountId, this::computeFilter);
		}

		protected MetaclassQNameFilter computeFilter(UUID accountId) {
			// A missing setting, or one that fails to parse, yields an empty Optional, so the
			// account gets the shared default filter instance.
			return computeFilterSettings().map(MetaclassQNameFilter::new).orElseGet(this::getDefaultFilter);
		}
		
		protected Optional<MetaclassFilterSettingsDTO> computeFilterSettings() {
			Optional<JsonNode> optPref = this.userSettingsService.get(METACLASS_FILTER_PREF_KEY);
			// Returning null inside Optional.map produces an empty Optional; this is how a
			// malformed setting turns into the default fallback.
			return optPref.map(jsonNode -> {
				try {
					var om = new ObjectMapper();
					MetaclassFilterSettingsDTO result = om.readerFor(MetaclassFilterSettingsDTO.class)
							.<MetaclassFilterSettingsDTO>readValue(jsonNode);
					return result;
				} catch (Exception e) {
					LOG.error(String.format("Invalid format of settings '%s' found, expected MetaclassFilterSettings", METACLASS_FILTER_PREF_KEY), e);
					return null;
				}
			});
		}

		/**
		 * Synchronized so that concurrent first callers load the resource only once.
		 */
		protected synchronized MetaclassQNameFilter getDefaultFilter() {
			if (this.defaultFilter == null) {
				reloadDefaultFilter();
			}
			return defaultFilter;
		}

		public synchronized MetaclassFilterSettingsDTO getDefaultSettings() {
			if (this.defaultMetaclassFilterSettingsDTO == null) {
				reloadDefaultFilter();
			}
			return this.defaultMetaclassFilterSettingsDTO;
		}

		/**
		 * Admin-only: rereads the resource and returns the fresh settings. Accounts already cached
		 * with the previous default instance keep it until onChange touches their entry.
		 */
		@PreAuthorize("hasAuthority('ROLE_administrator')")
		public MetaclassFilterSettingsDTO reloadDefaultSettings() {
			reloadDefaultFilter();
			return getDefaultSettings();
		}
		
		@Override
		public void onChange(IUserSettingsService.IUserSettingsChangedEvent event) {
			if (METACLASS_FILTER_PREF_KEY.equals(event.getKey())) {
				JsonNode newValue = event.getNewValue();
				// A null new value means the setting was removed; dropping the entry makes the
				// next get() fall back to the default.
				if (newValue == null) {
					userFilters.remove(event.getAccountId());
				} else {
					try {
						MetaclassFilterSettingsDTO filterSettings = new ObjectMapper().readerFor(MetaclassFilterSettingsDTO.class)
								.<MetaclassFilterSettingsDTO>readValue(newValue);
						// computeIfPresent rebuilds only an entry that is already cached; an
						// account with no entry is left for get() to compute on demand.
						userFilters.computeIfPresent(event.getAccountId(), (key,prev) -> new MetaclassQNameFilter(filterSettings));
					} catch (IOException e) {
						LOG.error(String.format("Unable to update meta-class filter cache for user account '%s'", event.getAccountId()), e);
						// Evicting on a parse failure makes the next get() recompute from the
						// stored setting.
						userFilters.remove(event.getAccountId());
					}
				}
			}
			
		}
		
	}
}
