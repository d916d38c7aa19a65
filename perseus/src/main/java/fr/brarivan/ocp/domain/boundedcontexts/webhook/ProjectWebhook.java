/*
 * Defines the project webhook aggregate, which ties a name and a URL to a project and records who
 * created and last modified it, and when. Instances come only from the nested Builder, whose build
 * method assigns a random id, stamps both audit pairs with the same instant and current account,
 * and registers a creation event. dispose registers a deletion event instead, so callers must call
 * it before handing the aggregate to the repository's delete. The transient isNew flag tells
 * Spring Data whether to insert or update.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.events.ProjectWebhookCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.events.ProjectWebhookDeletedEvent;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

@Table("project_webhook")
public class ProjectWebhook extends AbstractValidatingAggregateRoot<ProjectWebhook> implements Persistable<UUID> {

    /**
     * Spring Data uses this through Persistable.isNew to choose insert over update. The id is
     * assigned client-side, so without it a new webhook would be treated as existing. The field is
     * not persisted, so reloaded instances keep the default false.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    /**
     * Stored in the project_id column, which the repository's custom query filters on.
     */
    @Column("project_id")
    private AggregateReference<Project, String> project;

    private String name;

    private String url;

    private Instant createdOn;

    private AggregateReference<Account, UUID> createdBy;

    private Instant lastModifiedOn;

    private AggregateReference<Account, UUID> lastModifiedBy;

    @Override
    public UUID getId() {
        return this.id;
    }

    public AggregateReference<Project, String> getProject() {
        return this.project;
    }

    public String getName() {
        return this.name;
    }

    public String getUrl() {
        return this.url;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public AggregateReference<Account, UUID> getCreatedBy() {
        return this.createdBy;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }

    public AggregateReference<Account, UUID> getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    /**
     * Only records a ProjectWebhookDeletedEvent carrying this aggregate and a fresh event id; it
     * neither changes fields nor deletes anything itself.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new ProjectWebhookDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static Builder newProjectWebhook() {
        return new Builder();
    }

    public static final class Builder {

        private AggregateReference<Project, String> project;

        private String name;

        private String url;

        private Builder() {
        }

        public Builder project(AggregateReference<Project, String> project) {
            this.project = Objects.requireNonNull(project);
            return this;
        }

        public Builder name(String name) {
            this.name = Objects.requireNonNull(name);
            return this;
        }

        public Builder url(String url) {
            this.url = Objects.requireNonNull(url);
            return this;
        }

        /**
         * Every field is checked again, so a builder that never had project, name or url set fails
         * here with NullPointerException. That happens before any id, timestamp or event is
         * produced.
         */
        public ProjectWebhook build(ICause cause) {
            var projectWebhook = new ProjectWebhook();
            projectWebhook.isNew = true;
            projectWebhook.id = UUID.randomUUID();
            projectWebhook.project = Objects.requireNonNull(this.project);
            projectWebhook.name = Objects.requireNonNull(this.name);
            projectWebhook.url = Objects.requireNonNull(this.url);

            // One instant is shared by createdOn, lastModifiedOn and the creation event, so a new
            // webhook shows identical timestamps.
            var now = Instant.now();
            projectWebhook.createdOn = now;
            projectWebhook.createdBy = AccountIdProvider.getCurrentAccount();
            projectWebhook.lastModifiedOn = now;
            projectWebhook.lastModifiedBy = AccountIdProvider.getCurrentAccount();

            // Registered last, so the event holds the fully populated webhook.
            projectWebhook.registerEvent(new ProjectWebhookCreatedEvent(UUID.randomUUID(), now, cause, projectWebhook));
            
            return projectWebhook;
        }
    }

}
