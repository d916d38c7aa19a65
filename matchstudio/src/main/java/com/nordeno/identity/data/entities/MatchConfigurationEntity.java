/*
 * Maps one saved match configuration to a table row holding its name, server and project ids,
 * creation, edit and run timestamps, and flags; Lombok adds accessors, equality, a builder and
 * both constructors.
 */
package com.nordeno.identity.data.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Within one project, no two rows may share a parameter universe name, and no two may share a
 * configuration name.
 */
@Entity
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@Table(uniqueConstraints = {
		@UniqueConstraint(name = "uniqueParamUniverseAndProject", columnNames = {"parameterUniverseName", "projectId"}),
		@UniqueConstraint(name="uniqueConfigurationNameAndProject", columnNames = {"matchConfigurationName", "projectId"})
})
public class MatchConfigurationEntity {

	// Null until the database identity column assigns it on insert.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String matchConfigurationName;
	private Long serverId;
	private ZonedDateTime createdOnDate;
	private ZonedDateTime lastEditedDate;
	private ZonedDateTime lastRunDate;
	private boolean isUpload;
	private String parameterUniverseName;
	private boolean advancedEnabled;
	private boolean extendedValuesEnabled;
	private Long projectId;

}
