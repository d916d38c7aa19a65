/*
 * Holds one author's UUID for a revision in project_revision_author; equal UUIDs give equal
 * records, which updateRevisionAuthors relies on.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.springframework.data.relational.core.mapping.Table;

@Table(value = "project_revision_author")
public record ProjectRevisionAuthor(@NotNull UUID authorId) {

    public @NotNull UUID authorId() {
        return this.authorId;
    }
}
