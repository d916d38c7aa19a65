/*
 * Aggregate for a named URL attached to a project, persisted with Spring Data JDBC in the
 * project_webhook table. The builder fills every field, stamps creation and modification with one
 * instant and the current account, marks the instance as new and registers a creation event.
 * Dispose registers the matching deletion event. Instances loaded by the repository keep isNew
 * false, so later saves are updates.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.events.WebhookCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.events.WebhookDeletedEvent;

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
public class Webhook extends AbstractValidatingAggregateRoot<Webhook> implements Persistable<UUID> {

    /**
     * Transient, so it is never stored. Spring Data reads it through isNew to choose between
     * insert and update. This matters because the identifier is assigned before the first save,
     * and an entity with a non-null id would otherwise be treated as already existing.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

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

    public void dispose(ICause cause) {
        // Only records the event on the aggregate; removing the row is left to a repository call
        // made by the caller.
        this.registerEvent(new WebhookDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static Builder newWebhook() {
        return new Builder();
    }

    /**
     * Collects the mandatory project, name and url, and each setter rejects null at once.
     */
    public static final class Builder {

        private AggregateReference<Project, String> project;

        private String name;

        private String url;

        private Builder() {
            // Created through Webhook.newWebhook()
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

        public Webhook build(ICause cause) {
            Webhook webhook = new Webhook();
            webhook.isNew = true;
            webhook.id = UUID.randomUUID();
            // Re-checked here because the setters only run if called, so a builder on which
            // project, name or url was never set fails with NullPointerException at build.
            webhook.project = Objects.requireNonNull(this.project);
            webhook.name = Objects.requireNonNull(this.name);
            webhook.url = Objects.requireNonNull(this.url);

            // One instant feeds createdOn, lastModifiedOn and the creation event, so a fresh
            // webhook has equal creation and modification times.
            Instant now = Instant.now();
            webhook.createdOn = now;
            webhook.createdBy = AccountIdProvider.getCurrentAccount();

            webhook.lastModifiedOn = now;
            webhook.lastModifiedBy = AccountIdProvider.getCurrentAccount();
            webhook.registerEvent(new WebhookCreatedEvent(UUID.randomUUID(), now, cause, webhook));

            return webhook;
        }
    }
}
