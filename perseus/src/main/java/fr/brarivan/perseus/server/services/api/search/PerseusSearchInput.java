package fr.brarivan.perseus.server.services.api.search;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * This type represents the inputs required to perform a search.<br/>
 * It contains the ID of the context, the IDs of the models on which we need to search aswell as the names
 * of the metaclasses we're looking for.<br/>
 * Finally, it also contains the name of the objects, which is directly a user input (possible even blank
 * input) and some settings input by the user.
 *
 */
public record PerseusSearchInput(
        UUID id,
        List<Long> modelIds,
        List<String> metaclassNames,
        String objectName,
        boolean searchInAttributes,
        boolean caseSensitive,
        boolean groupByModel,
        boolean groupByType
) implements IInput {

    /**
     * Starts a builder with all fields unset; the builder has a private constructor, so this is
     * the only way to obtain one.
     */
    public static SearchInputBuilder builder() {
        return new SearchInputBuilder();
    }

    /**
     * Each reference setter rejects null at once, while boolean settings left unset default to
     * false.
     */
    public static final class SearchInputBuilder {
        
        private UUID id;
        private List<Long> modelIds;
        private List<String> metaclassNames;
        private String objectName;
        private boolean searchInAttributes;
        private boolean caseSensitive;
        private boolean groupByModel;
        private boolean groupByType;

        private SearchInputBuilder() {}

        public SearchInputBuilder withId(UUID anId) {
            id = Objects.requireNonNull(anId);
            return this;
        }

        /**
         * The list is stored by reference, so later changes by the caller show through in the
         * built record.
         */
        public SearchInputBuilder withModelIds(List<Long> someModelIds) {
            modelIds = Objects.requireNonNull(someModelIds);
            return this;
        }

        public SearchInputBuilder withMetaclassNames(List<String> someMetaclassNames) {
            metaclassNames = Objects.requireNonNull(someMetaclassNames);
            return this;
        }

        /**
         * An empty or blank name is accepted here, only null is rejected.
         */
        public SearchInputBuilder withObjectName(String anObjectName) {
            objectName = Objects.requireNonNull(anObjectName);
            return this;
        }
        
        public SearchInputBuilder withSearchInAttributes(boolean aSearchInAttributes) {
            searchInAttributes = aSearchInAttributes;
            return this;
        }
        
        public SearchInputBuilder withCaseSensitive(boolean aCaseSensitive) {
            caseSensitive = aCaseSensitive;
            return this;
        }

        public SearchInputBuilder withGroupByModel(boolean aGroupByModel) {
            groupByModel = aGroupByModel;
            return this;
        }

        public SearchInputBuilder withGroupByType(boolean aGroupByType) {
            groupByType = aGroupByType;
            return this;
        }

        /**
         * Nothing here checks that the reference setters were called, so a builder used without
         * withId, withModelIds, withMetaclassNames or withObjectName yields a record holding null
         * for those components.
         */
        public PerseusSearchInput build() {
            return new PerseusSearchInput(
                    id,
                    modelIds,
                    metaclassNames,
                    objectName,
                    searchInAttributes,
                    caseSensitive,
                    groupByModel,
                    groupByType
            );
        }
    }
}
