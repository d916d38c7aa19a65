/*
 * Node of a grouped search result tree. Each node has a count, a label, an image URL and either a
 * model id or a metaclass name that identifies what the group gathers. Child groups nest through
 * resultGroups. Only the count and the child list can change after construction.
 */
package fr.brarivan.perseus.server.services.api.search.groups;

import java.util.List;

/**
 * A search result group.
 *
 */
public final class ResultGroup {
    private int count;

    private String label;

    private String imageURL;

    /**
     * Boxed Long, so it can be null for a group that is not tied to a model.
     */
    private Long modelId;

    private String metaclassName;

    /**
     * The constructor does not set this field, so it stays null until setResultGroups is called.
     */
    private List<ResultGroup> resultGroups;

    public ResultGroup(int count, String label, String imageURL, Long modelId, String metaclassName) {
        this.count = count;
        this.label = label;
        this.imageURL = imageURL;
        this.modelId = modelId;
        this.metaclassName = metaclassName;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ResultGroup> getResultGroups() {
        return this.resultGroups;
    }

    public void setResultGroups(List<ResultGroup> resultGroups) {
        this.resultGroups = resultGroups;
    }

    public String getLabel() {
        return this.label;
    }

    public String getImageURL() {
        return this.imageURL;
    }

    public Long getModelId() {
        return this.modelId;
    }

    public String getMetaclassName() {
        return this.metaclassName;
    }
}
