/*
 * Resolves, per account, the set of metaclass UIDs that a MetaclassFilter accepts. The nested
 * supplier turns each whitelist entry (a metamodel pattern plus metaclass names) into UIDs through
 * the classifier repository and caches one filter per account ID. An account with no usable
 * setting gets the shared default filter, which is loaded lazily from a JSON resource.
 * Settings-change events refresh or drop a cached entry, and metamodel registration discards the
 * default and every cached filter so they are rebuilt on next use.
 */
package fr.brarivan.perseus.server.usersettings.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.LikePatternSanitizer;
import fr.brarivan.perseus.server.common.services.api.IAccountRoleService;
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
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

public final class MetaclassFilter implements IMetaclassFilter {

    /**
     * User-settings key under which an account's whitelist JSON is stored and whose change events
     * are handled.
     */
    public static final String METACLASS_FILTER_PREF_KEY = "metaclass-filter";

    private static final Logger LOG = LoggerFactory.getLogger(MetaclassFilter.class);

    /**
     * Read-only view over the resolved UIDs, so the set returned by getMetaclassIdWhiteList cannot
     * be modified by callers.
     */
    private final Set<Long> whitelist;

    private MetaclassFilter(Set<Long> whiteList) {
        this.whitelist = Collections.unmodifiableSet(whiteList);
    }

    @Override
    public boolean test(Long metaclassUid) {
        // A UID is accepted only if a whitelist entry resolved to it; an empty whitelist rejects
        // every metaclass.
        return this.whitelist.contains(metaclassUid);
    }

    @Override
    public Set<Long> getMetaclassIdWhiteList() {
        return this.whitelist;
    }

    @Component
    public static class MetaclassFilterSupplier implements Supplier<IMetaclassFilter>, IUserSettingsService.IUserSettingsListener {

        private final IMClassifierRepository mClassifierRepository;

        private final IUserSettingsService userSettingsService;

        private final Resource defaultMetaclassFilterResource;

        private final LikePatternSanitizer likePatternSanitizer;

        private final ICurrentAccountService currentAccountService;

        private final IAccountRoleService accountRoleService;

        /**
         * Lazily built and reset to null on metamodel registration; guarded by this supplier's
         * monitor.
         */
        private MetaclassFilter defaultFilter;

        private MetaclassFilterSettingsDTO defaultMetaclassFilterSettingsDTO;

        /**
         * Cache of filters keyed by account ID; a synchronized map so get, onChange and clear can
         * run from different threads.
         */
        private Map<UUID, MetaclassFilter> userFilters = Collections.synchronizedMap(new HashMap<>());

        public MetaclassFilterSupplier(ICurrentAccountService currentUserService,
            IMClassifierRepository metaclassRepository,
            IUserSettingsService userSettingsService,
            LikePatternSanitizer likePatternSanitizer,
            @Value("${perseus.metaclass.filter.default:classpath:metaclass-filter.json}") Resource defaultMetaclassFilterResource,
            IAccountRoleService accountRoleService) {
            super();
            this.currentAccountService = Objects.requireNonNull(currentUserService);
            this.mClassifierRepository = Objects.requireNonNull(metaclassRepository);
            this.userSettingsService = Objects.requireNonNull(userSettingsService);
            this.likePatternSanitizer = Objects.requireNonNull(likePatternSanitizer);
            this.defaultMetaclassFilterResource = Objects.requireNonNull(defaultMetaclassFilterResource);
            this.accountRoleService = Objects.requireNonNull(accountRoleService);
            // Registering here lets onChange keep the cache in step with later settings updates.
            userSettingsService.addListener(this);
        }

        /**
         * Reloads the default filter from the given resource
         */
        private synchronized void reloadDefaultFilter() {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("Loading Default Meta-class Filter from '%s'", defaultMetaclassFilterResource));
            }

            try (InputStream is = new BufferedInputStream(defaultMetaclassFilterResource.getInputStream())) {
                ObjectMapper om = new ObjectMapper();
                // Jackson I/O and parse errors both surface as IOException and land in the
                // fallback below.
                this.defaultMetaclassFilterSettingsDTO = om.readerFor(MetaclassFilterSettingsDTO.class).readValue(is);
                // Marks the DTO as server defaults, unlike DTOs parsed from an account's own
                // setting.
                this.defaultMetaclassFilterSettingsDTO.setServerDefaults(true);
                this.defaultFilter = new MetaclassFilter(toSetOfMetaclassIDs(this.defaultMetaclassFilterSettingsDTO));
            } catch (IOException e) {
                LOG.error(String.format("Default Meta-class Filter could not be loaded from '%s': %s", defaultMetaclassFilterResource, e.getMessage()));
                // On failure the defaults become empty settings and an empty whitelist, so the
                // default filter then accepts nothing instead of leaving fields null.
                this.defaultMetaclassFilterSettingsDTO = new MetaclassFilterSettingsDTO();
                this.defaultMetaclassFilterSettingsDTO.setServerDefaults(true);
                this.defaultFilter = new MetaclassFilter(Collections.emptySet());
            }
        }

        @Override
        public IMetaclassFilter get() {
            UUID accountId = this.currentAccountService.getCurrentAccountId();
            // Builds the filter once per account; later calls return the cached instance until
            // onChange or onMetamodelRegistration evicts it.
            return userFilters.computeIfAbsent(accountId, this::computeFilter);
        }

        /**
         * Computes the metamodel filter for the given account
         *
         * @param accountId
         *            The ID of the account for which we compute the filter
         * @return The filter for the current user.
         */
        protected MetaclassFilter computeFilter(UUID accountId) {
            // The whitelist is read through userSettingsService with only the key; with no
            // setting, or one that fails to parse, the shared default filter instance is used and
            // cached for this account.
            return this.computeWhiteLists().map(whiteLists -> {
                Set<Long> result = toSetOfMetaclassIDs(whiteLists);
                return new MetaclassFilter(result);
            }).orElseGet(this::getDefaultFilter);
        }

        public Set<Long> toSetOfMetaclassIDs(MetaclassFilterSettingsDTO whiteLists) {
            Set<Long> result = new LinkedHashSet<>();
            for (MetaclassFilterDTO entry : whiteLists.getMetaclassFilters()) {
                // The pattern is sanitized first so LIKE wildcards typed by the user match
                // literally, using the sanitizer's escape character.
                String sanitizedPattern = this.likePatternSanitizer.sanitize(entry.getMetamodelPattern());
                // Wrapping in % gives a substring match: a sanitized pattern "uml" becomes
                // "%uml%", narrowed to the entry's metaclass names.
                List<IMetaclass> metaclasses = mClassifierRepository.findMetaclassesByPattern(String.format("%%%s%%", sanitizedPattern), likePatternSanitizer.getEscape(),
                        entry.getMetaclassNames());
                // The LinkedHashSet keeps first-seen order and drops UIDs matched by several
                // entries.
                metaclasses.stream().forEach(mc -> result.add(mc.getUid()));
            }
            return result;
        }

        protected Optional<MetaclassFilterSettingsDTO> computeWhiteLists() {
            Optional<JsonNode> optPref = this.userSettingsService.get(METACLASS_FILTER_PREF_KEY);

            // If a setting exists but cannot be parsed as a MetaclassFilterSettings, it is logged and ignored.
            return optPref.map(jsonNode -> {
                try {
                    ObjectMapper om = new ObjectMapper();
                    MetaclassFilterSettingsDTO result = om.readerFor(MetaclassFilterSettingsDTO.class).readValue(jsonNode);
                    return result;
                } catch (Exception e) {
                    LOG.error(String.format("Invalid format of settings '%s' found, expected MetaclassFilterSettings", METACLASS_FILTER_PREF_KEY), e);
                    // Returning null from map yields an empty Optional, which makes computeFilter
                    // fall back to the default filter.
                    return null;
                }
            });
        }

        protected synchronized MetaclassFilter getDefaultFilter() {
            // Lazy load on first use or after onMetamodelRegistration has reset the default filter
            // to null.
            if (this.defaultFilter == null) {
                this.reloadDefaultFilter();
            }
            return this.defaultFilter;
        }

        public synchronized MetaclassFilterSettingsDTO getDefaultSettings() {
            // The settings DTO is not reset by metamodel registration, so it is reloaded only on
            // first use or explicitly.
            if (this.defaultMetaclassFilterSettingsDTO == null) {
                this.reloadDefaultFilter();
            }
            return this.defaultMetaclassFilterSettingsDTO;
        }

        /**
         * Reloads default settings from the original resource.
         *
         * @return The new set of default settings.
         */
        public MetaclassFilterSettingsDTO reloadDefaultSettings() {
            // only accessible for server admins
            this.accountRoleService.checkServerAdmin();
            // Rereads the resource unconditionally, replacing both the default filter and its
            // settings DTO, which getDefaultSettings then returns.
            this.reloadDefaultFilter();
            return this.getDefaultSettings();
        }

        @Override
        public void onChange(IUserSettingsService.IUserSettingsChangedEvent event) {
            if (METACLASS_FILTER_PREF_KEY.equals(event.getKey())) {
                JsonNode newValue = event.getNewValue();
                // A removed setting evicts the cached filter, so the next get recomputes it from
                // current settings or the default.
                if (newValue == null) {
                    this.userFilters.remove(event.getAccountId());
                } else {
                    try {
                        MetaclassFilterSettingsDTO whiteLists = new ObjectMapper().readerFor(MetaclassFilterSettingsDTO.class).readValue(newValue);
                        // Only an already cached filter is replaced, using the event's new value;
                        // uncached accounts are built lazily on their next get.
                        this.userFilters.computeIfPresent(event.getAccountId(), (key, prev) -> new MetaclassFilter(toSetOfMetaclassIDs(whiteLists)));
                    } catch (IOException e) {
                        LOG.error(String.format("Unable to update meta-class filter cache for user account '%s'", event.getAccountId()), e);
                        // Evicting on a parse error makes the next get recompute;
                        // computeWhiteLists then logs the bad setting and uses the default.
                        this.userFilters.remove(event.getAccountId());
                    }
                }
            }
        }

        /**
         * As a transactional listener it runs by default only after the registering transaction
         * commits, so repository queries see the new metaclasses.
         */
        @TransactionalEventListener
        public void onMetamodelRegistration(MetamodelsRegisteredEvent event) {
            synchronized (this) {
                // Cleared under the same monitor as getDefaultFilter; the next call rereads the
                // resource and resolves UIDs again.
                this.defaultFilter = null;
            }
            // Every cached filter holds UIDs resolved before registration, so all are dropped and
            // rebuilt on demand.
            this.userFilters.clear();
        }
    }
}
