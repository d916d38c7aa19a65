/*
 * Builds per-account sets of metaclass UIDs and answers membership tests against them. The nested
 * Spring component reads the current account's 'metaclass-filter' JSON setting through the
 * settings service, turns each pattern-and-names entry into UIDs with a repository query, and
 * caches the resulting filter per account. Accounts without usable settings get a default filter
 * loaded lazily from a configured JSON resource. The component listens for setting changes to
 * refresh or evict cache entries, and drops every cached filter once metamodels are registered.
 */
package fr.brarivan.perseus.server.usersettings.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.LikePatternSanitizer;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.meta.MetamodelsRegisteredEvent;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.meta.repositories.IMClassifierRepository;
import fr.brarivan.perseus.server.usersettings.dto.MetaclassFilterDTO;
import fr.brarivan.perseus.server.usersettings.dto.MetaclassFilterSettingsDTO;
import fr.brarivan.perseus.server.usersettings.services.api.IMetaclassFilter;
import fr.brarivan.perseus.server.usersettings.services.api.IUserSettingsService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Filter accepting only the meta-class IDs contained in its whitelist.
 */
public final class MetaclassFilter implements IMetaclassFilter {

	/**
	 * Settings key under which each account's filter JSON is stored, and the only key whose
	 * changes onChange reacts to.
	 */
	public static final String METACLASS_FILTER_PREF_KEY = "metaclass-filter";

	private static final Logger LOG = LoggerFactory.getLogger(MetaclassFilter.class);

	private final Set<Long> whitelist;

	private MetaclassFilter(Set<Long> whiteList) {
		// Read-only view, so callers of getMetaclassIdWhiteList cannot modify the set through it.
		this.whitelist = Collections.unmodifiableSet(whiteList);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean test(Long metaclassUid) {
		// An empty whitelist rejects every UID, which is what the default filter becomes when its
		// resource fails to load.
		return whitelist.contains(metaclassUid);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Long> getMetaclassIdWhiteList() {
		return whitelist;
	}

	@Component
	public static class MetaclassFilterSupplier implements Supplier<IMetaclassFilter>,
			IUserSettingsService.IUserSettingsListener {

		private final IMClassifierRepository mClassifierRepository;
		private final IUserSettingsService userSettingsService;
		private final Resource defaultMetaclassFilterResource;
		private final LikePatternSanitizer likePatternSanitizer;
		private final ICurrentAccountService currentAccountService;

		/**
		 * Both default fields stay null until first needed; metamodel registration resets only
		 * defaultFilter, not the settings DTO.
		 */
		private MetaclassFilter defaultFilter;
		private MetaclassFilterSettingsDTO defaultMetaclassFilterSettingsDTO;

		/**
		 * Keyed by account id. synchronizedMap runs computeIfAbsent and computeIfPresent under the
		 * map lock, so filter computation, including repository queries, blocks other callers of
		 * the map meanwhile.
		 */
		private Map<UUID, MetaclassFilter> userFilters = Collections.synchronizedMap(new HashMap<>());

		// @formatter:off
		public MetaclassFilterSupplier(
				ICurrentAccountService currentUserService,
				IMClassifierRepository metaclassRepository,
				IUserSettingsService userSettingsService,
				LikePatternSanitizer likePatternSanitizer,
				@Value("${perseus.metaclass.filter.default:classpath:metaclass-filter.json}") Resource defaultMetaclassFilterResource) {
			// @formatter:on
			this.currentAccountService = Objects.requireNonNull(currentUserService);
			this.mClassifierRepository = Objects.requireNonNull(metaclassRepository);
			this.userSettingsService = Objects.requireNonNull(userSettingsService);
			this.likePatternSanitizer = Objects.requireNonNull(likePatternSanitizer);
			this.defaultMetaclassFilterResource = Objects.requireNonNull(defaultMetaclassFilterResource);
			// Registering here routes every settings save and clear through onChange from the
			// moment the component exists.
			this.userSettingsService.addListener(this);
		}

		/**
		 * Synchronized on the supplier so lazy loads and admin reloads do not interleave. Jackson
		 * parse errors are IOExceptions, so malformed JSON takes the same fallback as a missing
		 * resource: an empty settings DTO and a filter that accepts nothing.
		 */
		private synchronized void reloadDefaultFilter() {
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("Loading Default Meta-class Filter from '%s'", defaultMetaclassFilterResource));
			}
			try (InputStream is = new BufferedInputStream(defaultMetaclassFilterResource.getInputStream())) {
				ObjectMapper om = new ObjectMapper();
				this.defaultMetaclassFilterSettingsDTO = om.readerFor(MetaclassFilterSettingsDTO.class).readValue(is);
				// Forced true whatever the file contains, marking these settings as server
				// defaults.
				this.defaultMetaclassFilterSettingsDTO.setServerDefaults(true);
				this.defaultFilter = new MetaclassFilter(toSetOfMetaclassIDs(this.defaultMetaclassFilterSettingsDTO));
			} catch (IOException e) {
				LOG.error(String.format("Default Meta-class Filter could not be loaded from '%s': %s",
						defaultMetaclassFilterResource, e.getMessage()));
				this.defaultMetaclassFilterSettingsDTO = new MetaclassFilterSettingsDTO();
				this.defaultMetaclassFilterSettingsDTO.setServerDefaults(true);
				this.defaultFilter = new MetaclassFilter(Collections.emptySet());
			}
		}

		@Override
		public IMetaclassFilter get() {
			UUID accountId = currentAccountService.getCurrentAccountId();
			// First call for an account computes and caches its filter; later calls reuse it until
			// onChange or metamodel registration evicts it. An account that falls back is cached
			// with the shared default instance.
			IMetaclassFilter result = userFilters.computeIfAbsent(accountId, this::computeFilter);
			return result;
		}

		protected MetaclassFilter computeFilter(UUID accountId) {
			// computeWhiteLists is empty when there is no setting, it cannot be parsed, or it
			// lacks a filter list; all three lead to the default filter.
			return computeWhiteLists().map(whiteLists -> {
				Set<Long> result = toSetOfMetaclassIDs(whiteLists);
				return new MetaclassFilter(result);
			}).orElseGet(this::getDefaultFilter);
		}

		/**
		 * Precondition: the filter list must be non-null, since the loop dereferences it. One
		 * query runs per entry, and the LinkedHashSet merges results keeping first-seen order,
		 * e.g. entries yielding UIDs [3, 5] and [5, 8] give {3, 5, 8}.
		 */
		public Set<Long> toSetOfMetaclassIDs(MetaclassFilterSettingsDTO whiteLists) {
			Set<Long> result = new LinkedHashSet<>();
			for (MetaclassFilterDTO entry : whiteLists.getMetaclassFilters()) {
				String sanitizedPattern = likePatternSanitizer.sanitize(entry.getMetamodelPattern());
				// In String.format, %% emits a literal percent, so a sanitized pattern p becomes
				// %p%; the sanitizer's escape character is passed alongside it.
				List<IMetaclass> metaclasses = mClassifierRepository.findMetaclassesByPattern(
						String.format("%%%s%%", sanitizedPattern), likePatternSanitizer.getEscape(),
						entry.getMetaclassNames());
				metaclasses.stream().forEach(mc -> result.add(mc.getUid()));
			}
			return result;
		}

		protected Optional<MetaclassFilterSettingsDTO> computeWhiteLists() {
			// The settings service resolves the account itself, so the accountId given to
			// computeFilter is not consulted here.
			Optional<JsonNode> optPref = userSettingsService.get(METACLASS_FILTER_PREF_KEY);
			// Returning null from this mapper yields an empty Optional, which computeFilter turns
			// into the default filter.
			return optPref.map(jsonNode -> {
				try {
					ObjectMapper om = new ObjectMapper();
					MetaclassFilterSettingsDTO result = om.readerFor(MetaclassFilterSettingsDTO.class)
							.readValue(jsonNode);
					// Settings without a filter list fall back to the default like unreadable ones.
					if (result == null || result.getMetaclassFilters() == null) {
						return null;
					}
					return result;
				} catch (Exception e) {
					LOG.error(String.format(
							"Invalid format of settings '%s' found, expected MetaclassFilterSettings",
							METACLASS_FILTER_PREF_KEY), e);
					return null;
				}
			});
		}

		/**
		 * A null here, at first use or after metamodel registration, triggers a reload from the
		 * resource.
		 */
		protected synchronized MetaclassFilter getDefaultFilter() {
			if (this.defaultFilter == null) {
				reloadDefaultFilter();
			}
			return this.defaultFilter;
		}

		/**
		 * Reloads only before the first load, because nothing else resets the settings DTO to
		 * null.
		 */
		public synchronized MetaclassFilterSettingsDTO getDefaultSettings() {
			if (this.defaultMetaclassFilterSettingsDTO == null) {
				reloadDefaultFilter();
			}
			return this.defaultMetaclassFilterSettingsDTO;
		}

		/**
		 * Spring Security checks authentication and the role before the method runs, when called
		 * through the Spring proxy. The reload replaces the default filter but leaves filters
		 * already cached per account untouched.
		 */
		@PreAuthorize("isAuthenticated() && hasRole('Server Admin')")
		public MetaclassFilterSettingsDTO reloadDefaultSettings() {
			reloadDefaultFilter();
			return getDefaultSettings();
		}

		@Override
		public void onChange(IUserSettingsService.IUserSettingsChangedEvent event) {
			if (METACLASS_FILTER_PREF_KEY.equals(event.getKey())) {
				JsonNode newValue = event.getNewValue();
				if (newValue == null) {
					// Evicting lets the next get recompute from whatever is stored, usually
					// nothing, giving the default filter.
					this.userFilters.remove(event.getAccountId());
				} else {
					try {
						MetaclassFilterSettingsDTO whiteLists = new ObjectMapper()
								.readerFor(MetaclassFilterSettingsDTO.class).readValue(newValue);
						// Only refreshes accounts already cached; others compute their filter on
						// next use. Settings without a filter list drop the entry instead.
						if (whiteLists == null || whiteLists.getMetaclassFilters() == null) {
							this.userFilters.remove(event.getAccountId());
						} else {
							this.userFilters.computeIfPresent(event.getAccountId(),
									(key, prev) -> new MetaclassFilter(toSetOfMetaclassIDs(whiteLists)));
						}
					} catch (IOException e) {
						LOG.error(String.format("Unable to update meta-class filter cache for user account '%s'",
								event.getAccountId()), e);
						// Evicting makes the next get re-read the stored setting, and
						// computeWhiteLists then falls back to the default if it is still
						// unreadable.
						this.userFilters.remove(event.getAccountId());
					}
				}
			}
		}

		/**
		 * With the annotation's default phase this runs after the publishing transaction commits,
		 * so the newly registered metaclasses are visible to the next queries.
		 */
		@TransactionalEventListener
		public void onMetamodelRegistration(MetamodelsRegisteredEvent event) {
			// Nulling the default forces getDefaultFilter to rebuild it, and clearing the cache
			// makes every account recompute its UIDs against the new metaclasses.
			this.defaultFilter = null;
			this.userFilters.clear();
		}
	}
}
