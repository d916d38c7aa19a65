/*
 * Exposes REST endpoints under /rs/server to register, list, check, update, refresh and delete
 * server records, converting between the ServerRB request bean and the Server model and handing
 * all work to ServerService. Creation fills in server-side fields and validates the port and
 * credentials before saving. Each check endpoint follows one pattern: load the server by id, run
 * one check on it (connection, authentication, version, cluster health, plugin or permissions) and
 * return its VerificationResponse. Every handler except getAllServers and refreshServerById
 * requires the ADMIN role through Spring Security's PreAuthorize.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.services.ServerService;
import com.nordeno.identity.common.beans.rest.ServerRB;
import com.nordeno.identity.common.beans.rest.ServerResponse;
import com.nordeno.identity.common.beans.rest.VerificationResponse;
import com.nordeno.identity.common.enums.AuthenticationTypeEnum;
import com.nordeno.identity.common.enums.ServerStatusEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.common.model.Server;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rs/server")
public class ServerController {
  private final ServerService serverService;

  @Autowired
  public ServerController(ServerService serverService) {
    this.serverService = serverService;
  }

  @PostMapping(produces = "application/json")
  @PreAuthorize("hasRole('ADMIN')")
  public ResponseEntity<ServerRB> createServer(@RequestBody ServerRB serverRB) {
    // The creation date and QUEUED status are always set here, overwriting whatever the client
    // sent, so a client cannot create a server with its own date or with a later status.
    serverRB.setCreatedOnDate(ZonedDateTime.now());
    serverRB.setCurrentStatus(ServerStatusEnum.QUEUED);
    // Commons Lang isNumeric accepts only digit characters, so null, "92a0", "-1" or "9200 " all
    // fail here and raise an invalid-request error before anything is saved.
    if (!StringUtils.isNumeric(serverRB.getElasticPort())) {
      throw new IdentityInvalidRequestException("Port can only be numeric");
    }
    // BASIC_AUTH needs both a username and a password; isEmpty treats null and "" as missing but
    // lets a whitespace-only value through.
    if (serverRB.getAuthenticationType() == AuthenticationTypeEnum.BASIC_AUTH
        && (StringUtils.isEmpty(serverRB.getUsername())
        || StringUtils.isEmpty(serverRB.getPassword()))) {
      throw new IdentityInvalidRequestException("Missing username and password");
    }
    // For API_AUTH the password field carries the API key, so only the password is required and
    // the username is not checked.
    if (serverRB.getAuthenticationType() == AuthenticationTypeEnum.API_AUTH
        && StringUtils.isEmpty(serverRB.getPassword())) {
      throw new IdentityInvalidRequestException("Missing API key");
    }

    // The bean is converted to the model for saving and the saved result is converted back, so the
    // response reflects what the service stored, including any values it set.
    Server server = serverService.saveServer(ServerRB.fromServerRB(serverRB));
    return ResponseEntity.ok(ServerRB.fromServer(server));
  }

  /**
   * Has no ADMIN check; every server the service returns is converted to ServerRB in the service's
   * order and wrapped in a ServerResponse.
   */
  @GetMapping()
  public ResponseEntity<ServerResponse> getAllServers() {
    List<Server> servers = serverService.getAllServers();
    List<ServerRB> response = new ArrayList<>();
    servers.forEach(
        server ->
            response.add(ServerRB.fromServer(server)));

    return ResponseEntity.ok(ServerResponse.builder().servers(response).build());
  }

  /**
   * Each check endpoint resolves the server through getServerById first, so an unknown id fails
   * there before any check runs; this one wraps the result in a 200 ResponseEntity, while the
   * others return the bean directly, which Spring also sends with status 200.
   */
  @GetMapping(value = "check-connection/{serverId}", produces = "application/json")
  @PreAuthorize("hasRole('ADMIN')")
  public ResponseEntity<VerificationResponse> checkConnectionForServer(@PathVariable Long serverId)
      throws IdentityException, IOException {
    return ResponseEntity.ok(serverService.pingHost(serverService.getServerById(serverId)));
  }

  @GetMapping(value = "check-authentication/{serverId}", produces = "application/json")
  @PreAuthorize("hasRole('ADMIN')")
  public VerificationResponse checkAuthenticationForElastic(@PathVariable Long serverId)
      throws IdentityException {
    return serverService.checkAuthentication(serverService.getServerById(serverId));
  }

  @GetMapping(value = "verify-elastic/{serverId}", produces = "application/json")
  @PreAuthorize("hasRole('ADMIN')")
  public VerificationResponse checkElasticsearchCompatibleVersion(@PathVariable Long serverId)
      throws IdentityException {
    return serverService.verifyElasticVersion(serverService.getServerById(serverId));
  }

  @GetMapping(value = "check-cluster-health/{serverId}", produces = "application/json")
  @PreAuthorize("hasRole('ADMIN')")
  public VerificationResponse checkElasticsearchClusterHealth(@PathVariable Long serverId)
      throws IdentityException {
    return serverService.verifyClusterHealth(serverService.getServerById(serverId));
  }

  @GetMapping(value = "verify-rni-plugin/{serverId}", produces = "application/json")
  @PreAuthorize("hasRole('ADMIN')")
  public VerificationResponse checkRniPlugin(@PathVariable Long serverId)
      throws IdentityException {
    return serverService.checkRniPlugin(serverService.getServerById(serverId));
  }

  @GetMapping(value = "verify-permissions/{serverId}", produces = "application/json")
  @PreAuthorize("hasRole('ADMIN')")
  public VerificationResponse checkPermissions(@PathVariable Long serverId)
      throws IdentityException {
    return serverService.checkPermissions(serverService.getServerById(serverId));
  }

  /**
   * The id is read from the body rather than the path and passed separately from the converted
   * model, so the id in the body selects which server is updated.
   */
  @PutMapping(produces = "application/json")
  @PreAuthorize("hasRole('ADMIN')")
  public ServerRB updateServer(@RequestBody ServerRB server) throws IOException,
      IdentityException {

    return ServerRB.fromServer(
        serverService.updateServer(server.getId(), ServerRB.fromServerRB(server)));
  }

  /**
   * Takes only the id; finishing verification and connecting is left entirely to the service, and
   * the server it returns is converted back to ServerRB.
   */
  @PutMapping(value = "complete/{serverId}", produces = "application/json")
  @PreAuthorize("hasRole('ADMIN')")
  public ServerRB completeVerification(@PathVariable Long serverId)
      throws IdentityException {
    return ServerRB.fromServer(serverService.verifyServerAndConnect(serverId));
  }

  /**
   * Has no PreAuthorize role check, unlike the other PUT endpoints.
   */
  @PutMapping(value = "refresh/{serverId}", produces = "application/json")
  public ServerRB refreshServerById(@PathVariable Long serverId)
      throws IdentityException, IOException {

    return ServerRB.fromServer(
        serverService.refreshServerById(serverId));
  }

  /**
   * Returns nothing, so a successful delete yields an empty 200 response; service failures
   * propagate as the declared exceptions.
   */
  @DeleteMapping(value = "{serverId}", produces = "application/json")
  @PreAuthorize("hasRole('ADMIN')")
  public void deleteServer(@PathVariable Long serverId) throws IdentityException, IOException {
    serverService.deleteServer(serverId);
  }
}
