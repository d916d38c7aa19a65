/*
 * Maps one row per configured search server, holding its address, protocol, credentials, status
 * and cluster details; Lombok generates accessors, equality, builder and both constructors.
 */
package com.nordeno.identity.data.entities;

import com.nordeno.identity.common.enums.AuthenticationTypeEnum;
import com.nordeno.identity.common.enums.ProtocolType;
import com.nordeno.identity.common.enums.ServerStatusEnum;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.data.converter.EncryptionConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.validation.constraints.NotNull;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerEntity {

    /**
     * Null on new objects; the database identity column assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A second row with the same server name fails the unique constraint.
     */
    @Column(unique = true)
    private String serverName;

    private ZonedDateTime createdOnDate;
    private String elasticHost;
    private String elasticPort;

    @NotNull
    private ProtocolType elasticProtocol;

    @NotNull
    private AuthenticationTypeEnum authenticationType;

    private String clusterHealth;

    @NotNull
    private ServerStatusEnum currentStatus;

    private String elasticVersion;
    private int numberOfIndices;
    private boolean local;
    private boolean useEnvironmentVariables;
    private boolean allowFailedNodes;
    /**
     * Stored by constant name, so renaming a constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ServerTypeEnum serverType;
    private String username;
    /**
     * Values pass through EncryptionConverter on each write and read.
     */
    @Convert(converter = EncryptionConverter.class)
    private String password;
    private boolean dynamicConfigurationEnabled;
}
