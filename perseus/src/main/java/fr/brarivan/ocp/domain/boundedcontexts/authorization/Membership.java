/*
 * Maps a row of the membership table that ties a member account to the time and account that
 * created the link. Both account links are stored as UUID references, not embedded Account
 * objects. The nested Builder is reached through newMembership(). It takes the member, and build()
 * fills in a random id, the current instant and the value of AccountIdProvider.getCurrentAccount()
 * as creator. No setters are declared, so the values fixed by build() are the ones that get
 * persisted.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.springframework.data.annotation.Id;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

@Table("membership")
public class Membership {

    @Id
    private UUID id;

    /**
     * Stored in the member_id column as the member account's UUID.
     */
    @Column("member_id")
    private AggregateReference<Account, UUID> member;

    private Instant createdOn;

    /**
     * Holds whatever AccountIdProvider.getCurrentAccount() returned when build() ran, including
     * null if it returns null.
     */
    private AggregateReference<Account, UUID> createdBy;

    public UUID getId() {
        return id;
    }

    public AggregateReference<Account, UUID> getMember() {
        return member;
    }

    public Instant getCreatedOn() {
        return createdOn;
    }

    public AggregateReference<Account, UUID> getCreatedBy() {
        return createdBy;
    }

    public static Builder newMembership() {
        return new Builder();
    }

    public static final class Builder {
        private AggregateReference<Account, UUID> member;

        private Builder() {
        }

        public Builder member(AggregateReference<Account, UUID> member) {
            this.member = Objects.requireNonNull(member);
            return this;
        }

        /**
         * build() fails with NullPointerException if member(...) was never called, because the
         * builder field is then still null. Each call produces a new random id and a fresh
         * timestamp, so building twice from one builder gives two distinct memberships.
         */
        public Membership build() {
            Membership membership = new Membership();
            membership.id = UUID.randomUUID();
            membership.member = Objects.requireNonNull(this.member);
            membership.createdOn = Instant.now();
            membership.createdBy = AccountIdProvider.getCurrentAccount();
            return membership;
        }
    }
}
