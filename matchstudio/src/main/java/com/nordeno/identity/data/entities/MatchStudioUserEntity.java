/*
 * Persists a login account with its credentials, global role, status flags and per-project roles;
 * the add and remove methods keep each role's user back-reference consistent with the list, which
 * cascades to the roles.
 */
package com.nordeno.identity.data.entities;

import com.nordeno.identity.common.enums.MatchStudioRole;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.validation.constraints.NotNull;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@EqualsAndHashCode(of = { "id" })
@ToString(exclude = { "projectRoles" })
@Builder
public class MatchStudioUserEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(unique = true, nullable = false)
	private String username;
	@Column(nullable = false)
	private String password;
	@Column
	@NotNull
	private boolean disabled;
	// Stored as the enum constant's name; the builder defaults it to contributor.
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	@Builder.Default
	private MatchStudioRole role = MatchStudioRole.ROLE_CONTRIBUTOR;
	@Column(nullable = false)
	private String displayName;
	@Column
	private ZonedDateTime lastActive;
	// Users made with the builder start with a temporary password.
	@Column
	@NotNull
	@Builder.Default
	private boolean isTemporaryPassword = true;
	@Column
	@NotNull
	private boolean welcomeModalBeenSeen;
	// The role's user field owns the link, so changes persist through that field; orphan removal
	// deletes a role dropped from this list.
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Builder.Default
	private List<ProjectRoleEntity> projectRoles = new ArrayList<>();

	public void addProjectRole(ProjectRoleEntity projectRole) {
		this.projectRoles.add(projectRole);
		projectRole.setUser(this);
	}

	// Clearing the back-reference detaches the role, and orphan removal deletes its row on flush.
	public void removeProjectRole(ProjectRoleEntity projectRole) {
		this.projectRoles.remove(projectRole);
		projectRole.setUser(null);
	}
}
