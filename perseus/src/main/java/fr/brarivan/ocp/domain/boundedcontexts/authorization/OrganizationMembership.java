/*
 * An immutable record of one account's membership and role in an organization, stored as a child
 * row of Organization. Changing a role means building a replacement record. All seven components
 * are mandatory.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.springframework.data.annotation.Id;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Relationship between an organization and an account.
 *
 */
@Table("organization_membership")
public record OrganizationMembership(
        @NotNull @Id UUID id,
        @NotNull @Column("member_id") AggregateReference<Account, UUID> member,
        @NotNull String role,
        @NotNull Instant createdOn,
        @NotNull AggregateReference<Account, UUID> createdBy,
        @NotNull Instant lastModifiedOn,
        @NotNull AggregateReference<Account, UUID> lastModifiedBy) {
    /**
     * The two role values that Organization accepts. updateOrganizationRole ignores any other
     * string.
     */
    public static final String ADMIN_MEMBERSHIP_ROLE = "admin";

    public static final String MEMBER_MEMBERSHIP_ROLE = "member";

    public OrganizationMembership {
        Objects.requireNonNull(id);
        Objects.requireNonNull(member);
        Objects.requireNonNull(role);
        Objects.requireNonNull(createdOn);
        Objects.requireNonNull(createdBy);
        Objects.requireNonNull(lastModifiedOn);
        Objects.requireNonNull(lastModifiedBy);
    }

}
