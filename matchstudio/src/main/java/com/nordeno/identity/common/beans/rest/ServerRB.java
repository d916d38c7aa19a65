/*
 * Converts server records between the persistence model Server and this REST-facing bean, which
 * Lombok fills in with accessors, a builder and both constructors. fromServer builds the bean from
 * a model and copies every field except username and password. fromServerRB rebuilds a model from
 * a bean and does copy the credentials. A bean made by fromServer therefore has null credentials
 * unless a caller sets them afterwards.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.AuthenticationTypeEnum;
import com.nordeno.identity.common.enums.ProtocolType;
import com.nordeno.identity.common.enums.ServerStatusEnum;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for the package-private fields.
 * The builder needs the explicit all-args constructor, because declaring the no-args constructor
 * stops Lombok from generating one for it.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServerRB {

    Long id;
    String serverName;
    ZonedDateTime createdOnDate;
    String elasticHost;
    String elasticPort;
    ProtocolType elasticProtocol;
    AuthenticationTypeEnum authenticationType;
    String clusterHealth;
    ServerStatusEnum currentStatus;
    String elasticVersion;
    /**
     * These primitives default to 0 and false when left unset in the builder or the no-args
     * constructor, so an unset count reads as zero indices.
     */
    int numberOfIndices;
    boolean local;
    String username;
    String password;
    boolean useEnvironmentVariables;
    boolean allowFailedNodes;
    ServerTypeEnum serverType;

    // Credentials are deliberately not copied into the REST bean.
    public static ServerRB fromServer(Server server) {
        // A null server throws NullPointerException at the first getter. The username and password
        // builder fields are never set, so they stay null.
        return ServerRB.builder()
                .id(server.getId())
                .serverName(server.getServerName())
                .createdOnDate(server.getCreatedOnDate())
                .elasticHost(server.getElasticHost())
                .elasticPort(server.getElasticPort())
                .elasticProtocol(server.getElasticProtocol())
                .authenticationType(server.getAuthenticationType())
                .clusterHealth(server.getClusterHealth())
                .currentStatus(server.getCurrentStatus())
                .elasticVersion(server.getElasticVersion())
                .numberOfIndices(server.getNumberOfIndices())
                .local(server.isLocal())
                .useEnvironmentVariables(server.isUseEnvironmentVariables())
                .allowFailedNodes(server.isAllowFailedNodes())
                .serverType(server.getServerType())
                .build();
    }

    /**
     * For example, passing the result of fromServer back here yields a Server whose username and
     * password are null.
     */
    public static Server fromServerRB(ServerRB serverRB) {
        return Server.builder()
                .id(serverRB.getId())
                .serverName(serverRB.getServerName())
                .createdOnDate(serverRB.getCreatedOnDate())
                .elasticHost(serverRB.getElasticHost())
                .elasticPort(serverRB.getElasticPort())
                .elasticProtocol(serverRB.getElasticProtocol())
                .authenticationType(serverRB.getAuthenticationType())
                .clusterHealth(serverRB.getClusterHealth())
                .currentStatus(serverRB.getCurrentStatus())
                .elasticVersion(serverRB.getElasticVersion())
                .numberOfIndices(serverRB.getNumberOfIndices())
                .local(serverRB.isLocal())
                .username(serverRB.getUsername())
                .password(serverRB.getPassword())
                .useEnvironmentVariables(serverRB.isUseEnvironmentVariables())
                .allowFailedNodes(serverRB.isAllowFailedNodes())
                .serverType(serverRB.getServerType())
                .build();
    }
}
