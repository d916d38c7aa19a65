/*
 * Holds the answer to the metamodelsByPattern query: the pattern as actually matched, and the
 * metamodels, each carrying its matching metaclasses.
 */
package fr.brarivan.perseus.server.meta.app;

import java.util.List;

public class GQLMetamodelByPattern {

    private String                pattern;

    private List<GQLMetamodel>    metamodels;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public List<GQLMetamodel> getMetamodels() {
        return metamodels;
    }

    public void setMetamodels(List<GQLMetamodel> metamodels) {
        this.metamodels = metamodels;
    }

}
