/*
 * Runs project-scoped searches over stored model objects after checking READ access on the
 * project. Without grouping, one of nine paged repository queries is picked from the name pattern,
 * type filter, case and attribute flags. Each row becomes a Relay edge, and the page carries page
 * info and the total count. With grouping by model, by type or both, the matching unpaged group
 * query runs instead. Its rows become SearchGroup values, whose counts are summed per model, per
 * metaclass, or per metaclass nested inside each model. Every query returns positional Object[]
 * rows, decoded by toSearchResult or SearchGroup. Name patterns pass through toSearchExpression,
 * which wraps them in % wildcards.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.IPerseusSearchService;
import fr.brarivan.perseus.server.services.api.search.ModelObjectSearchResult;
import fr.brarivan.perseus.server.services.api.search.PerseusSearchInput;
import fr.brarivan.perseus.server.services.api.search.groups.PerseusSearchResult;
import fr.brarivan.perseus.server.services.api.search.groups.ResultGroup;

import graphql.relay.Connection;
import graphql.relay.ConnectionCursor;
import graphql.relay.DefaultConnection;
import graphql.relay.DefaultConnectionCursor;
import graphql.relay.DefaultEdge;
import graphql.relay.Edge;
import graphql.relay.PageInfo;
import graphql.relay.Relay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.graphql.dto.PageInfoWithCount;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

/**
 * Spring service. All collaborators are injected through the constructor and never reassigned, so
 * the instance holds no per-request state.
 */
@Service
public class PerseusSearchService implements IPerseusSearchService {

    /**
     * Source of every search and group query. Each query returns raw Object[] rows rather than
     * entities.
     */
    private final IModelObjectRepository modelObjectRepository;

    /**
     * Builds the icon URIs for metaclass groups, from a metaclass id.
     */
    private final IUriProvider uriProvider;

    /**
     * Builds the icon paths for models (from an icon hash) and for individual objects.
     */
    private final IIconService iconService;

    private final IProjectAccessLevelService projectAccessLevelService;

    /**
     * Each dependency is null-checked here, so a missing bean fails at construction instead of at
     * the first search.
     */
    public PerseusSearchService(IModelObjectRepository modelObjectRepository, IUriProvider uriProvider,
            IIconService iconService, IProjectAccessLevelService projectAccessLevelService) {
        this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
        this.uriProvider = Objects.requireNonNull(uriProvider);
        this.iconService = Objects.requireNonNull(iconService);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);

    }

    /**
     * Either grouping flag makes page and limit unused, because the group queries are not paged.
     */
    @Override
    @PreAuthorize("isAuthenticated()")
    public PerseusSearchResult search(String projectId, PerseusSearchInput input, int page, int limit) {

        // Runs before any query, so every search path, grouped or not, goes through the project
        // READ check.
        this.projectAccessLevelService.checkAccessLevel(projectId, "READ");

        final List<Long> modelIds = input.modelIds();

        // Grouping takes the whole request. Either flag alone, or both together, leads to
        // searchGroups, and the paged result is not built.
        if (input.groupByModel() || input.groupByType()) {
            return this.searchGroups(projectId, modelIds, input.metaclassNames(), input.objectName(),
                    input.searchInAttributes(), input.caseSensitive(), input.groupByModel(), input.groupByType());
        } else {

            // Spring's PageRequest.of rejects a negative page or a limit below one with
            // IllegalArgumentException.
            PageRequest pageable = PageRequest.of(page, limit);

            Page<Object[]> jpaResultsPage = this.search(pageable, projectId, modelIds, input.metaclassNames(),
                    input.objectName(), input.searchInAttributes(), input.caseSensitive());

            List<Edge<ModelObjectSearchResult>> searchResultEdge = jpaResultsPage.toList().stream().map(jpaResult -> {
                // The cursor value is the Relay global id of the search input's id, not of the
                // row. Every edge on the page therefore carries the same cursor value.
                String value = new Relay().toGlobalId("SearchResult", input.id().toString());
                ConnectionCursor cursor = new DefaultConnectionCursor(value);
                // The cast widens DefaultEdge to Edge so the stream collects into the list type
                // that DefaultConnection expects.
                return (Edge<ModelObjectSearchResult>) new DefaultEdge<>(this.toSearchResult(jpaResult), cursor);
            }).toList();

            // Both cursors stay null on an empty page. Otherwise they are the cursors of the first
            // and last edges.
            ConnectionCursor startCursor = searchResultEdge.stream().findFirst().map(Edge::getCursor).orElse(null);
            ConnectionCursor endCursor = null;
            if (!searchResultEdge.isEmpty()) {
                endCursor = searchResultEdge.get(searchResultEdge.size() - 1).getCursor();
            }

            long totalElements = jpaResultsPage.getTotalElements();
            // hasNext holds when the rows up to the end of this page are fewer than the total. For
            // example, with limit 20 and 45 rows, page 1 gives 40 < 45 (true) and page 2 gives 60
            // < 45 (false). hasPrevious is true for any page above 0.
            PageInfo pageInfo = new PageInfoWithCount(startCursor, endCursor, pageable.hasPrevious(),
                    (pageable.getPageSize() * (page + 1)) < totalElements, totalElements);

            return new PerseusSearchResult((new DefaultConnection<>(searchResultEdge, pageInfo)));
        }

    }

    /**
     * Picks the paged query from three booleans: whether a type filter is set, case sensitivity,
     * and attribute search. The eight branches cover every combination, so exactly one runs when
     * the name is non-blank. metaclassNames must be non-null because isEmpty is called on it. A
     * null or blank name skips all name matching and filters by types only.
     */
    private Page<Object[]> search(Pageable pageable, String projectId, List<Long> modelIds, List<String> metaclassNames,
            String objectName, boolean searchInAttributes, boolean caseSensitive) {
        Page<Object[]> jpaResults = Page.empty();
        if (objectName != null && !objectName.isBlank()) {
            // Did we search within the attributes?
            if (metaclassNames.isEmpty() && caseSensitive && searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchByNameAttrCaseSensitive(pageable, projectId, modelIds,
                        this.toSearchExpression(objectName));
            } else if (metaclassNames.isEmpty() && caseSensitive && !searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchByNameCaseSensitive(pageable, projectId, modelIds,
                        this.toSearchExpression(objectName));
            } else if (metaclassNames.isEmpty() && !caseSensitive && searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchByNameAttr(pageable, projectId, modelIds,
                        this.toSearchExpression(objectName));
            } else if (metaclassNames.isEmpty() && !caseSensitive && !searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchByName(pageable, projectId, modelIds,
                        this.toSearchExpression(objectName));
            } else if (!metaclassNames.isEmpty() && caseSensitive && searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchByNameAttrAndTypesCaseSensitive(pageable, projectId,
                        modelIds, this.toSearchExpression(objectName), metaclassNames);
            } else if (!metaclassNames.isEmpty() && caseSensitive && !searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchByNameAndTypesCaseSensitive(pageable, projectId, modelIds,
                        this.toSearchExpression(objectName), metaclassNames);
            } else if (!metaclassNames.isEmpty() && !caseSensitive && searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchByNameAttrAndTypes(pageable, projectId, modelIds,
                        this.toSearchExpression(objectName), metaclassNames);
            } else if (!metaclassNames.isEmpty() && !caseSensitive && !searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchByNameAndTypes(pageable, projectId, modelIds,
                        this.toSearchExpression(objectName), metaclassNames);
            }
        } else { // name pattern is empty/blank
            // The types-only query also receives metaclassNames when that list is empty. What it
            // then returns is decided by the repository.
            jpaResults = this.modelObjectRepository.searchByTypes(pageable, projectId, modelIds, metaclassNames);
        }
        return jpaResults;
    }

    /**
     * Same eight-way selection as the paged search, but against the group queries, which return
     * aggregated rows without paging. Note the parameter order: caseSensitive comes before
     * searchInAttributes here. Each row is decoded positionally by the SearchGroup constructor.
     */
    private List<SearchGroup> searchJPAGroups(String projectId, List<Long> modelIds, List<String> metaclassNames,
            String objectName, boolean caseSensitive, boolean searchInAttributes) {

        List<Object[]> jpaResults = Collections.emptyList();
        if (objectName != null && !objectName.isBlank()) {

            // Did we search within the attributes?
            if (metaclassNames.isEmpty() && caseSensitive && searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchGroupByNameAttrCaseSensitive(projectId, modelIds,
                        this.toSearchExpression(objectName));

            } else if (metaclassNames.isEmpty() && caseSensitive && !searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchGroupByNameCaseSensitive(projectId, modelIds,
                        this.toSearchExpression(objectName));
            } else if (metaclassNames.isEmpty() && !caseSensitive && searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchGroupByNameAttr(projectId, modelIds,
                        this.toSearchExpression(objectName));

            } else if (metaclassNames.isEmpty() && !caseSensitive && !searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchGroupByName(projectId, modelIds,
                        this.toSearchExpression(objectName));
            } else if (!metaclassNames.isEmpty() && caseSensitive && searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchGroupByNameAttrAndTypesCaseSensitive(projectId, modelIds,
                        this.toSearchExpression(objectName), metaclassNames);
            } else if (!metaclassNames.isEmpty() && caseSensitive && !searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchGroupByNameAndTypesCaseSensitive(projectId, modelIds,
                        this.toSearchExpression(objectName), metaclassNames);
            } else if (!metaclassNames.isEmpty() && !caseSensitive && searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchGroupByNameAttrAndTypes(projectId, modelIds,
                        this.toSearchExpression(objectName), metaclassNames);
            } else if (!metaclassNames.isEmpty() && !caseSensitive && !searchInAttributes) {
                jpaResults = this.modelObjectRepository.searchGroupByNameAndTypes(projectId, modelIds,
                        this.toSearchExpression(objectName), metaclassNames);
            }
        } else { // name pattern is empty/blank
            // With no name pattern, grouping relies on the type filter alone, as in the paged
            // search.
            jpaResults = this.modelObjectRepository.searchGroupByTypes(projectId, modelIds, metaclassNames);
        }
        return jpaResults.stream().map((SearchGroup::new)).toList();
    }

    /**
     * Folds the group rows into ResultGroup trees according to the two flags. When neither flag is
     * set, the result holds an empty list; search only calls this method when at least one flag is
     * true.
     */
    private PerseusSearchResult searchGroups(String projectUUID, List<Long> modelIds, List<String> metaclassNames,
            String objectName, boolean searchInAttributes, boolean caseSensitive, boolean groupByModel,
            boolean groupByType) {

        final PerseusSearchResult result = new PerseusSearchResult();
        List<ResultGroup> resultGroups = Collections.emptyList();
        // grouping by model and by type
        if (groupByType && groupByModel) {
            List<SearchGroup> jpaGroups = this.searchJPAGroups(projectUUID, modelIds, metaclassNames, objectName,
                    caseSensitive, searchInAttributes);

            // LinkedHashMap keeps the models in the order their first row appears in the query
            // result.
            Map<Long, ResultGroup> modelGroups = new LinkedHashMap<>();
            for (SearchGroup jpaGroup : jpaGroups) {
                ResultGroup modelGroup = modelGroups.get(jpaGroup.getModelId());
                if (modelGroup == null) {
                    // A model group starts at count 0 and grows by each of its rows. Its icon is
                    // the model icon path under /api/images, and its metaclass name is null
                    // because it spans types.
                    modelGroup = new ResultGroup(0, jpaGroup.getModelName(),
                            "/api/images" + iconService.getModelIconPath(jpaGroup.getModelIconHash()),
                            jpaGroup.getModelId(), null);
                    modelGroups.put(jpaGroup.getModelId(), modelGroup);
                    // The child list is created only when the model group is first seen, so later
                    // rows for the same model reuse it.
                    modelGroup.setResultGroups(new ArrayList<>());
                }
                // Checking typeGrouping Existence
                Optional<ResultGroup> typeGroup = modelGroup.getResultGroups().stream()
                        .filter(group -> group.getMetaclassName().equals(jpaGroup.getMetaclassName())).findAny();
                if (typeGroup.isPresent()) {
                    // A second row for the same model and metaclass name is merged into the
                    // existing type group instead of creating a duplicate.
                    typeGroup.get().setCount(typeGroup.get().getCount() + jpaGroup.getCount());
                } else {
                    modelGroup.getResultGroups().add(new ResultGroup(jpaGroup.getCount(), jpaGroup.getMetaclassName(),
                            this.uriProvider.getURI(jpaGroup.getMetaclassId(), IUriProvider.UriKind.ICON).toString(),
                            jpaGroup.getModelId(), jpaGroup.getMetaclassName()));
                }
                // The model total sums all of its rows. For example, rows (model 7, Class, 3) and
                // (model 7, Port, 2) give model 7 a count of 5, with children of 3 and 2.
                modelGroup.setCount(modelGroup.getCount() + jpaGroup.getCount());
            }
            resultGroups = new ArrayList<>(modelGroups.values());
        } else if (groupByModel) {
            List<SearchGroup> jpaGroups = this.searchJPAGroups(projectUUID, modelIds, metaclassNames, objectName,
                    caseSensitive, searchInAttributes);

            // Grouping by model alone: rows for different metaclasses of one model collapse into a
            // single group with no children.
            Map<Long, ResultGroup> groups = new LinkedHashMap<>();
            for (SearchGroup jpaGroup : jpaGroups) {
                ResultGroup group = groups.get(jpaGroup.getModelId());
                if (group == null) {
                    group = new ResultGroup(0, jpaGroup.getModelName(),
                            "/api/images" + iconService.getModelIconPath(jpaGroup.getModelIconHash()),
                            jpaGroup.getModelId(), null);
                    groups.put(jpaGroup.getModelId(), group);
                }
                // For example, rows (model 4, Class, 3) and (model 4, Port, 2) produce one group
                // for model 4 with count 5.
                group.setCount(group.getCount() + jpaGroup.getCount());
            }
            resultGroups = new ArrayList<>(groups.values());
        } else if (groupByType) {
            List<SearchGroup> jpaGroups = this.searchJPAGroups(projectUUID, modelIds, metaclassNames, objectName,
                    caseSensitive, searchInAttributes);

            // Keyed by metaclass name across all models, so the same type in two models yields one
            // group with their counts summed.
            Map<String, ResultGroup> groups = new LinkedHashMap<>();
            for (SearchGroup jpaGroup : jpaGroups) {
                ResultGroup group = groups.get(jpaGroup.getMetaclassName());
                if (group == null) {
                    // The icon is built from the metaclass id of the first row seen for that name.
                    // Later rows only add to the count.
                    String imageURL = this.uriProvider.getURI(jpaGroup.getMetaclassId(), IUriProvider.UriKind.ICON)
                            .toString();
                    // A type group has a null model id because it can span several models.
                    group = new ResultGroup(0, jpaGroup.getMetaclassName(), imageURL, null,
                            jpaGroup.getMetaclassName());
                    groups.put(jpaGroup.getMetaclassName(), group);
                }
                group.setCount(group.getCount() + jpaGroup.getCount());
            }
            resultGroups = new ArrayList<>(groups.values());
        }
        result.setResultGroups(resultGroups);
        return result;
    }

    /**
     * Parse the given search term to a SQL expression (% signs before and after the
     * term, underscores escaped, ...)
     *
     * @param term
     *            a search term
     * @return the SQL expression corresponding to the search term
     */
    private String toSearchExpression(String term) {
        // The regex replacements put a backslash before every % and _ so they match literally in a
        // LIKE pattern. For example, "50%_off" becomes "%50\%\_off%".
        final String escapedTerm = term.replaceAll("%", "\\\\%").replaceAll("_", "\\\\_");
        return "%" + escapedTerm + "%";
    }

    /**
     * Decodes one paged search row by position. Columns 0 to 5 go to the result and column 6 feeds
     * the icon path together with column 2. A null or blank name (column 1) is shown as
     * "<unnamed>".
     */
    private ModelObjectSearchResult toSearchResult(Object[] jdbcSearchResult) {
        String iconURL;
        String objectName = (String) jdbcSearchResult[1];
        String clickableName = (objectName != null && !objectName.isBlank()) ? objectName : "<unnamed>";
        // String.valueOf turns a null column 6 into the text "null", not a null argument. Column 2
        // is cast to Long for getIconPath.
        iconURL = "/api/images" + this.iconService.getIconPath(String.valueOf(jdbcSearchResult[6]),
                (Long) jdbcSearchResult[2]);
        return new ModelObjectSearchResult((String) jdbcSearchResult[0],
                clickableName,
                (String) jdbcSearchResult[3],
                iconURL,
                (Long) jdbcSearchResult[4],
                (String) jdbcSearchResult[5]);
    }

    /**
     * Positional view of one group-query row: model id, model name, metaclass id, metaclass name,
     * model icon hash, count. Column order must match every searchGroup* query.
     */
    private static class SearchGroup {
        private long modelId;

        private String modelName;

        private long metaclassId;

        private String metaclassName;

        private int count;

        private String modelIconHash;

        SearchGroup(Object[] jdbcSearchResult) {
            // The model id and metaclass id are unboxed from Long into primitive long, so a null
            // in column 0 or 2 throws NullPointerException.
            this.modelId = (Long) jdbcSearchResult[0];
            this.modelName = (String) jdbcSearchResult[1];
            this.metaclassId = (Long) jdbcSearchResult[2];
            this.metaclassName = (String) jdbcSearchResult[3];
            // A null hash column becomes the text "null" through String.valueOf.
            this.modelIconHash = String.valueOf(jdbcSearchResult[4]);
            // The count goes through its text form, so any numeric column type the driver returns
            // is accepted if it fits in an int. A larger value throws NumberFormatException.
            this.count = Integer.valueOf(String.valueOf(jdbcSearchResult[5]));
        }

        public long getModelId() {
            return this.modelId;
        }

        public String getModelName() {
            return this.modelName;
        }

        public long getMetaclassId() {
            return this.metaclassId;
        }

        public String getMetaclassName() {
            return this.metaclassName;
        }

        public int getCount() {
            return this.count;
        }

        public String getModelIconHash() {
            return modelIconHash;
        }
    }

}
