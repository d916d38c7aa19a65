/*
 * Stores one project nature name in project_nature_snapshot; records compare by name, so duplicate
 * names collapse in a set.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history;

import jakarta.validation.constraints.NotNull;

import org.springframework.data.relational.core.mapping.Table;

@Table(value = "project_nature_snapshot")
public record ProjectNatureSnaphot(@NotNull String name) {

    public @NotNull String name() {
        return this.name;
    }
}
