/*
 * Carries the parameters of one search request: the model ids and metaclass names to look in, the
 * object name text, and four flags for attribute search, case sensitivity and grouping by model or
 * type. Instances are normally made through the nested builder. Implementing IInput lets the id
 * identify the request.
 */
package fr.brarivan.perseus.server.services.api.search;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input of a search.
 *
 */
public record SearchInput(UUID id, List<Long> modelIds, List<String> metaclassNames, String objectName, boolean searchInAttributes, boolean caseSensitive, boolean groupByModel,
        boolean groupByType) implements IInput {

    public static SearchInputBuilder builder() {
        return new SearchInputBuilder();
    }

    /**
     * Each with method stores one value and returns the same builder, so calls can be chained
     * before build().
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

        private SearchInputBuilder() {
        }

        public SearchInputBuilder withId(UUID anId) {
            // Reference-valued setters reject null at the time they are called, not at build time.
            this.id = Objects.requireNonNull(anId);
            return this;
        }

        public SearchInputBuilder withModelIds(List<Long> someModelIds) {
            // Only the caller's list reference is stored, so later changes to that list appear in
            // the built record.
            this.modelIds = Objects.requireNonNull(someModelIds);
            return this;
        }

        public SearchInputBuilder withMetaclassNames(List<String> someMetaclassNames) {
            this.metaclassNames = Objects.requireNonNull(someMetaclassNames);
            return this;
        }

        public SearchInputBuilder withObjectName(String anObjectName) {
            this.objectName = Objects.requireNonNull(anObjectName);
            return this;
        }

        public SearchInputBuilder withSearchInAttributes(boolean aSearchInAttributes) {
            this.searchInAttributes = Objects.requireNonNull(aSearchInAttributes);
            return this;
        }

        public SearchInputBuilder withCaseSensitive(boolean aCaseSensitive) {
            this.caseSensitive = Objects.requireNonNull(aCaseSensitive);
            return this;
        }

        public SearchInputBuilder withGroupByModel(boolean aGroupByModel) {
            this.groupByModel = Objects.requireNonNull(aGroupByModel);
            return this;
        }

        public SearchInputBuilder withGroupByType(boolean aGroupByType) {
            this.groupByType = Objects.requireNonNull(aGroupByType);
            return this;
        }

        /**
         * build() does not check which setters were called. A field that was never set reaches the
         * record as null, and an unset flag reaches it as false.
         */
        public SearchInput build() {
            return new SearchInput(this.id, this.modelIds, this.metaclassNames, this.objectName, this.searchInAttributes, this.caseSensitive, this.groupByModel, this.groupByType);
        }
    }

}
