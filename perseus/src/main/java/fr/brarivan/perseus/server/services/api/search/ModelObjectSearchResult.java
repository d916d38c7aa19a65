/*
 * Holds one object found by a search: its id, name, metaclass name and icon URL, plus the id and
 * name of the model that contains it. The constructor sets every field and there are no setters,
 * so the getters return what was passed in. toString renders all six values for logging.
 */
package fr.brarivan.perseus.server.services.api.search;

import java.text.MessageFormat;

/**
 * A model object search result.
 *
 */
public final class ModelObjectSearchResult {
    private String id;

    private String name;

    private String metaclassName;

    private String iconURL;

    private long modelId;

    private String modelName;

    public ModelObjectSearchResult(String id, String name, String metaclassName, String iconURL, long modelId, String modelName) {
        this.id = id;
        this.name = name;
        this.metaclassName = metaclassName;
        this.iconURL = iconURL;
        this.modelId = modelId;
        this.modelName = modelName;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getMetaclassName() {
        return this.metaclassName;
    }

    public String getIconURL() {
        return this.iconURL;
    }

    public long getModelId() {
        return this.modelId;
    }

    public String getModelName() {
        return this.modelName;
    }

    @Override
    public String toString() {
        // Single quotes in a MessageFormat pattern escape the braces, so '{' and '}' print as
        // literal braces while {0} to {6} are replaced by the arguments. {0} is the simple class
        // name. modelId is formatted as a number in the default locale, so under a locale with
        // grouping, 12345 may print as "12,345".
        var pattern = "{0} '{'id: {1}, name: {2}, metaclassName: {3}, metaclassIconURL: {4}, modelId: {5}, modelName: {6}'}'"; //$NON-NLS-1$
        return MessageFormat.format(pattern, this.getClass().getSimpleName(), this.id, this.name, this.metaclassName, this.iconURL, this.modelId, this.modelName);
    }
}
