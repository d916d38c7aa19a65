// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.semanticdata;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.SemanticDataCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.events.SemanticDataDeletedEvent;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

/**
 * The semantic data of a project: its documents, the domains they use and the other semantic data they depend on.
 */
@Table("semantic_data")
public class SemanticData extends AbstractValidatingAggregateRoot<SemanticData> implements Persistable<UUID> {

    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    @MappedCollection(idColumn = "semantic_data_id")
    private Set<Document> documents = new LinkedHashSet<>();

    @MappedCollection(idColumn = "semantic_data_id")
    private Set<SemanticDataDomain> domains = new LinkedHashSet<>();

    @MappedCollection(idColumn = "semantic_data_id", keyColumn = "idx")
    private List<SemanticDataDependency> dependencies = new ArrayList<>();

    private Instant createdOn;

    private Instant lastModifiedOn;

    /**
     * Creates new, empty semantic data and registers its {@link SemanticDataCreatedEvent}.
     */
    public static SemanticData newSemanticData(ICause cause) {
        SemanticData semanticData = new SemanticData();
        semanticData.isNew = true;
        semanticData.id = UUID.randomUUID();
        semanticData.createdOn = Instant.now();
        semanticData.lastModifiedOn = semanticData.createdOn;
        semanticData.registerEvent(new SemanticDataCreatedEvent(UUID.randomUUID(), semanticData.createdOn, cause, semanticData));
        return semanticData;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public Set<Document> getDocuments() {
        return Collections.unmodifiableSet(this.documents);
    }

    public Set<SemanticDataDomain> getDomains() {
        return Collections.unmodifiableSet(this.domains);
    }

    public List<SemanticDataDependency> getDependencies() {
        return Collections.unmodifiableList(this.dependencies);
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }

    public void dispose(ICause cause) {
        this.registerEvent(new SemanticDataDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }
}
