/*
 * A single named permission held by a ProjectRole and stored in project_permission. The compact
 * constructor rejects a null name.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import java.util.Objects;

import org.springframework.data.relational.core.mapping.Table;

@Table("project_permission")
public record ProjectPermission(String name) {
    public ProjectPermission {
        Objects.requireNonNull(name);
    }
}
