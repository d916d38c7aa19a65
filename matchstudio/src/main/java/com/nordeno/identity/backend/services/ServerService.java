/*
 * Keeps stored search-cluster server records and checks whether each cluster is reachable and
 * ready for matching. Each check calls a DataClientService action against the cluster, records a
 * FAILED status or a health value on the Server, persists it through saveServer and returns a
 * VerificationResponse. refreshServerById runs the checks in a fixed order and stops at the first
 * failure; a scheduled task repeats this for every stored server. Finishing or selecting a server
 * then creates builtin indices, creates or refreshes plugin data and sends warm-up queries, while
 * deleteServer removes the server with every record tied to it.
 */
package com.nordeno.identity.backend.services;

import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.common.beans.rest.EvaluateAccuracyRB;
import com.nordeno.identity.common.beans.rest.VerificationResponse;
import com.nordeno.identity.common.constants.MatchStudioConstants;
import com.nordeno.identity.common.enums.AuthenticationTypeEnum;
import com.nordeno.identity.common.enums.ServerStatusEnum;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityRuntimeException;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.compare.PairwiseCompareAction;
import com.nordeno.identity.data.actions.indices.CreateIndexAction;
import com.nordeno.identity.data.actions.indices.IndexExistsAction;
import com.nordeno.identity.data.actions.parameters.GetRNISettingsAction;
import com.nordeno.identity.data.actions.servers.GetClusterHealthAction;
import com.nordeno.identity.data.actions.servers.PingHostAction;
import com.nordeno.identity.data.actions.servers.PluginExistsAction;
import com.nordeno.identity.data.actions.servers.PostRNIEndpointAction;
import com.nordeno.identity.data.actions.servers.VerifyPermissionsAction;
import com.nordeno.identity.data.actions.servers.WarmUpAction;
import com.nordeno.identity.data.entities.ServerEntity;
import com.nordeno.identity.data.repositories.MatchConfigurationRepository;
import com.nordeno.identity.data.repositories.ServerRepository;

import jakarta.transaction.Transactional;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.io.Streams;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ServerService {

  /**
   * Both mappings are read once, when the class is initialized; a missing or unreadable resource
   * makes copyToStringFromClasspath throw there, so the service cannot be loaded at all rather
   * than failing later at index creation.
   */
  private static final String DOCUMENT_MAPPING = copyToStringFromClasspath("/mapping/document_mapping.json");
  private static final String CLASSIFICATION_MAPPING = copyToStringFromClasspath("/mapping/classification_mapping.json");

  /**
   * Sorts by ascending id for getAllServers; a server with a null id would make this comparator
   * throw.
   */
  private static final Comparator<Server> SORT_BY_ID = Comparator.comparing(Server::getId);

  /**
   * Collaborators are set once in the constructor and never reassigned.
   */
  private final ModelMapper modelMapper;
  private final IndexService indexService;
  private final BatchSearchService batchSearchService;
  private final EvaluateAccuracyService evaluateAccuracyService;
  private final IngestJobService ingestJobService;
  /**
   * Handed to every action's submit call, and told to removeFromCache by server id when
   * credentials are edited or the server is deleted.
   */
  private final DataClientService dataClientService;
  /**
   * Its configuration lock flag decides whether plugin settings are checked and plugin data
   * indices are managed; its limited-mode flag skips the address warm-up.
   */
  private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;
  private final ServerRepository serverRepository;
  private final MatchConfigurationRepository matchConfigurationRepository;
  private final ProjectService projectService;

  @Autowired
  public ServerService(ModelMapper modelMapper,
                       IndexService indexService,
                       BatchSearchService batchSearchService,
                       EvaluateAccuracyService evaluateAccuracyService,
                       IngestJobService ingestJobService,
                       ServerRepository serverRepository,
                       MatchConfigurationRepository matchConfigurationRepository,
                       DataClientService dataClientService,
                       MatchStudioGlobalConfiguration matchStudioGlobalConfiguration,
                       ProjectService projectService) {
    this.modelMapper = modelMapper;
    this.indexService = indexService;
    this.batchSearchService = batchSearchService;
    this.evaluateAccuracyService = evaluateAccuracyService;
    this.ingestJobService = ingestJobService;
    this.serverRepository = serverRepository;
    this.matchConfigurationRepository = matchConfigurationRepository;
    this.dataClientService = dataClientService;
    this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
    this.projectService = projectService;
  }

  public Server saveServer(Server server) {
    // Host and port are trimmed before mapping, so a null host or port throws NullPointerException
    // here.
    server.setElasticHost(server.getElasticHost().trim());
    server.setElasticPort(server.getElasticPort().trim());
    try {
      // The model is mapped to an entity, saved and mapped back, so the caller receives
      // repository-assigned values such as a new id.
      ServerEntity serverEntity = serverRepository.save(modelMapper.map(server, ServerEntity.class));
      return modelMapper.map(serverEntity, Server.class);
    } catch (OptimisticLockingFailureException e) {
      // On an optimistic locking conflict nothing is written and the caller's own object comes
      // back unchanged, so a check's status update can be lost when another update won the race.
      return server;
    }
  }

  /**
   * Maps every stored entity to the model; an empty repository yields an empty list.
   */
  public List<Server> getAllServers() {
    List<Server> servers = new ArrayList<>();
    serverRepository.findAll().forEach(serverEntity -> {
      Server server = modelMapper.map(serverEntity, Server.class);
      servers.add(server);
    });
    servers.sort(SORT_BY_ID);
    return servers;
  }

  public Server getServerById(Long serverId) throws IdentityException {
    try {
      // The bare exception from orElseThrow is caught at once and wrapped, so an unknown id always
      // surfaces as "Incorrect Server ID".
      ServerEntity server = serverRepository.findById(serverId).orElseThrow(IdentityException::new);
      return modelMapper.map(server, Server.class);
    } catch (IdentityException exception) {
      throw new IdentityException("Incorrect Server ID", exception);
    }
  }

  /**
   * On success only the response says SUCCESS and the stored status is left as it was; on failure
   * the server is marked FAILED with health red and the action's error message becomes the reason.
   * The server is saved on both branches.
   */
  public VerificationResponse pingHost(Server server) {
    PingHostAction response = PingHostAction.submit(dataClientService, server);
    VerificationResponse.VerificationResponseBuilder verificationResponseBuilder =
        VerificationResponse.builder();
    if (response.isPingSuccessful()) {
      log.debug("Successfully pinged host");
      verificationResponseBuilder.status(ServerStatusEnum.SUCCESS);
    } else {
      log.warn("Failed to ping host", response.getException());
      server.setCurrentStatus(ServerStatusEnum.FAILED);
      server.setClusterHealth("red");
      verificationResponseBuilder.status(ServerStatusEnum.FAILED)
          .reason(response.getErrorMessage());
    }
    saveServer(server);
    return verificationResponseBuilder.build();
  }

  /**
   * Repeats the ping and reads its authentication flag instead of its reachability flag.
   */
  public VerificationResponse checkAuthentication(Server server) {
    PingHostAction response = PingHostAction.submit(dataClientService, server);
    VerificationResponse.VerificationResponseBuilder verificationResponseBuilder =
        VerificationResponse.builder();

    if (response.isAuthenticationSuccessful()) {
      verificationResponseBuilder.status(ServerStatusEnum.SUCCESS).build();
    } else {
      log.warn("Failed to authenticate server", response.getException());
      server.setCurrentStatus(ServerStatusEnum.FAILED);
      // A failure with no captured exception is reported with the fixed reason "Incorrect
      // response." instead of the action's error message.
      verificationResponseBuilder.status(ServerStatusEnum.FAILED)
          .reason(response.getException() != null ? response.getErrorMessage() : "Incorrect response.");
    }
    saveServer(server);
    return verificationResponseBuilder.build();
  }

  public VerificationResponse verifyElasticVersion(Server server) {
    PingHostAction response = PingHostAction.submit(dataClientService, server);
    VerificationResponse.VerificationResponseBuilder verificationResponseBuilder =
        VerificationResponse.builder();

    if (!response.isVersionCheckSuccessful()) {
      log.warn("Failed to verify elasticsearch version", response.getException());
      server.setCurrentStatus(ServerStatusEnum.FAILED);
      verificationResponseBuilder.status(ServerStatusEnum.FAILED)
              .reason(response.getErrorMessage());
    } else {
      // Anything other than OPENSEARCH, including a null type, is treated as Elasticsearch.
      boolean isOpensearch = (response.getServerType() == ServerTypeEnum.OPENSEARCH);
      String versionNum = response.getServerVersion();
      ServerTypeEnum serverType = (isOpensearch) ? ServerTypeEnum.OPENSEARCH : ServerTypeEnum.ELASTICSEARCH;
      server.setServerType(serverType);
      // The reported version must equal the one supported constant exactly; for example "X.Y.1"
      // against a constant "X.Y.0" fails, since no range or prefix is accepted.
      String supportedVersion = isOpensearch ? MatchStudioConstants.OPEN_SEARCH_VERSION : MatchStudioConstants.ELASTICSEARCH_VERSION;
      if (supportedVersion.equals(versionNum)) {
        // The version is stored only when it matches, while serverType is stored on both branches.
        server.setElasticVersion(versionNum);
        verificationResponseBuilder.status(ServerStatusEnum.SUCCESS)
                .value(versionNum)
                .data(Map.of("serverType", serverType.toString()));
      } else {
        server.setCurrentStatus(ServerStatusEnum.FAILED);
        // The failure data carries supportedVersion next to the reported value so both can be
        // shown together.
        verificationResponseBuilder.status(ServerStatusEnum.FAILED)
                .value(versionNum)
                .data(Map.of("serverType", serverType.toString(), "supportedVersion", supportedVersion))
                .reason("Incompatible " + (isOpensearch ? "OpenSearch" : "Elasticsearch") + " version.");
      }
    }
    saveServer(server);
    return verificationResponseBuilder.build();
  }

  public VerificationResponse verifyClusterHealth(Server server) {
    String elasticSearchRed = "red";
    String elasticSearchYellow = "yellow";
    GetClusterHealthAction response = null;
    String health = null;
    try {
      // Any IOException or RuntimeException from the health call marks the server FAILED and red,
      // saves it and returns at once with the exception message stripped of newlines and double
      // quotes.
      response = GetClusterHealthAction.submit(dataClientService, server);
    } catch (IOException | RuntimeException e) {
      log.warn("Failed to verify cluster health", e);
      server.setCurrentStatus(ServerStatusEnum.FAILED);
      server.setClusterHealth("red");
      saveServer(server);
      return VerificationResponse.builder()
          .status(ServerStatusEnum.FAILED)
          .reason(e.getMessage().replace("\n", "").replace("\"", "")).build();
    }

    // check for cluster health status
    VerificationResponse verificationResponse = null;
    health = response.getClusterHealth();
    ServerStatusEnum serverStatusEnum;
    String message;
    // For a red cluster, allowFailedNodes hands the decision to verifyShardHealth, which can
    // downgrade red to a successful yellow; without it red always fails.
    if (elasticSearchRed.equals(health)) {
      // if cluster is red, check if user indexes are unavailable
      if (server.isAllowFailedNodes()) {
        verificationResponse = verifyShardHealth(server, response.getIndexToHealth());
        health = verificationResponse.getValue();
        serverStatusEnum = verificationResponse.getStatus();
        message = verificationResponse.getReason();
      } else {
        message = "Cluster health is Red.";
        serverStatusEnum = ServerStatusEnum.FAILED;
      }
    } else if (elasticSearchYellow.equals(health)) {
      // Yellow still counts as success, with the unassigned shard count as reason.
      message = "The cluster has " + response.getUnassignedShards() + " unassigned shards";
      serverStatusEnum = ServerStatusEnum.SUCCESS;
    } else {
      message = "Cluster health is green";
      serverStatusEnum = ServerStatusEnum.SUCCESS;
    }
    // verificationResponse is non-null only when verifyShardHealth ran; it is then returned as
    // built there.
    if (verificationResponse == null)
      verificationResponse =
          VerificationResponse.builder()
              .status(serverStatusEnum)
              .value(health)
              .reason(message)
              .build();
    // The stored health is the possibly downgraded value, e.g. a red cluster with allowFailedNodes
    // and all needed data reachable is saved as yellow.
    server.setClusterHealth(health);
    server.setCurrentStatus(serverStatusEnum);
    saveServer(server);
    return verificationResponse;
  }

  /**
   * Decides whether a red cluster can still serve: builtin indices and this server's user indices
   * are checked against the per-index health map, and any failure keeps the result red and FAILED.
   */
  private VerificationResponse verifyShardHealth(Server server, Map<String, GetClusterHealthAction.IndexHealth> indexHealths) {
    String message = null;
    VerificationResponse.VerificationResponseBuilder verificationResponseBuilder =
        VerificationResponse.builder();
    String elasticSearchRed = "red";
    String elasticSearchYellow = "yellow";
    String elasticSearchGreen = "green";

    // check builtin data
    List<String> necessaryBuiltins =
        List.of(
            "classifications",
            "documentindex",
            "basis_stopwords",
            "basis_overrides",
            "basis_params");
    // A builtin index fails only when it is present in the map with status red; a builtin absent
    // from the map is not counted as failed.
    List<String> failedBuiltins =
        necessaryBuiltins.stream()
            .filter(builtin -> indexHealths.get(builtin) != null && elasticSearchRed.equals(indexHealths.get(builtin).getStatus()))
            .collect(Collectors.toList());
    if (!failedBuiltins.isEmpty())
      message = "The cluster is unable to connect to necessary builtin data";

    // check user indexes
    List<Index> userIndexes = indexService.getIndicesByServer(server.getId());
    List<String> failedIndexNames =
        userIndexes.stream()
            .filter(
                index -> {
                  // User indices follow the opposite rule: one missing from the map fails. A red
                  // index passes if at least one shard is green, e.g. shards {0:"green", 1:"red"}
                  // pass while {0:"red"} or a null shard map fail.
                  GetClusterHealthAction.IndexHealth health = indexHealths.get(index.getElasticIndexName());
                  if (health == null)
                    return true;
                  if (!elasticSearchRed.equals(health.getStatus()))
                    return false;
                  Map<Integer, String> shardStatuses = health.getShardToStatus();
                  return shardStatuses == null || shardStatuses.values().stream().noneMatch(shardStatus -> elasticSearchGreen.equals(shardStatus));
                })
            .map(Index::getIndexName)
            .collect(Collectors.toList());
    if (!failedIndexNames.isEmpty()) {
      // With both kinds failing and indices a and b listed, the reason reads "...builtin data and
      // the following user created indices: [a, b]", using the list's own string form.
      message =
          message != null
              ? message + " and the following user created indices: "
              : "The cluster is unable to connect to the following user created indices: ";
      message += failedIndexNames;
    }

    // return verification response
    if (message == null)
      verificationResponseBuilder
          .status(ServerStatusEnum.SUCCESS)
          .value(elasticSearchYellow)
          .reason("Some nodes are disconnected.");
    else
      verificationResponseBuilder
          .status(ServerStatusEnum.FAILED)
          .value(elasticSearchRed)
          .reason(message);
    return verificationResponseBuilder.build();
  }

  public VerificationResponse checkRniPlugin(Server server) {
    // Plugin name looked up on the server by PluginExistsAction.
    String rniPluginName = "babel-street-match";
    VerificationResponse.VerificationResponseBuilder verificationResponseBuilder = VerificationResponse
        .builder();

    try {
      PluginExistsAction response = PluginExistsAction.submit(dataClientService, server, rniPluginName);
      if (!response.isPluginExists()) {
        server.setCurrentStatus(ServerStatusEnum.FAILED);
        verificationResponseBuilder.status(ServerStatusEnum.FAILED)
            .reason("Match for ES plugin has not been installed on the server.");
      } else {
        // With the configuration lock off, the plugin must also report
        // enableDynamicConfigurationEndpoints as true; with the lock on, presence alone passes.
        if (!matchStudioGlobalConfiguration.getConfigurationLockStatus().isEnabled() && !checkParameterDependency(server)) {
          server.setCurrentStatus(ServerStatusEnum.FAILED);
          verificationResponseBuilder.status(ServerStatusEnum.FAILED)
              .reason("Match for ES plugin is installed but the enableDynamicConfigurationEndpoints is set to false. " +
                  "Kindly set it to true and retry.");
        } else {
          verificationResponseBuilder.status(ServerStatusEnum.SUCCESS);
        }
      }
    } catch (IOException | RuntimeException e) {
      // Only the exception path sets health to red; a missing plugin or disabled setting leaves
      // the stored health unchanged.
      log.warn("Failed to verify Match plugin", e);
      server.setCurrentStatus(ServerStatusEnum.FAILED);
      server.setClusterHealth("red");
      verificationResponseBuilder.status(ServerStatusEnum.FAILED)
            .reason(e.getMessage().replace("\n", "").replace("\"", ""));
    }
    saveServer(server);
    return verificationResponseBuilder.build();
  }

  public VerificationResponse checkPermissionsUtil(Server server) {

    VerificationResponse.VerificationResponseBuilder verificationResponseBuilder = VerificationResponse
        .builder();
    // Servers without authentication skip the permission query and pass.
    if (server.getAuthenticationType() == AuthenticationTypeEnum.NO_AUTH) {
      verificationResponseBuilder.status(ServerStatusEnum.SUCCESS);
    } else {
      Set<String> clusterPerm = MatchStudioConstants.CLUSTER_PERMISSIONS;
      // Asks for maintenance, all and manage on the wildcard index pattern together with the
      // cluster permissions constant; only a permitted result passes.
      Map<String, Set<String>> indexPerm = Map.of("*", Set.of("maintenance", "all", "manage"));
      try {
        VerifyPermissionsAction response = VerifyPermissionsAction.submit(dataClientService, server, clusterPerm, indexPerm);
        if (response.isPermitted()) {
          verificationResponseBuilder.status(ServerStatusEnum.SUCCESS);
        } else {
          server.setCurrentStatus(ServerStatusEnum.FAILED);
          verificationResponseBuilder.status(ServerStatusEnum.FAILED)
                  .reason("Insufficient permissions to run Match Studio");
        }
      } catch (IOException | RuntimeException e) {
        log.warn("Failed to verify permissions", e);
        server.setCurrentStatus(ServerStatusEnum.FAILED);
        verificationResponseBuilder.status(ServerStatusEnum.FAILED)
                .reason(e.getMessage().replace("\n", "").replace("\"", ""));
      }
    }
    saveServer(server);
    return verificationResponseBuilder.build();
  }

  /**
   * Delegates unchanged to checkPermissionsUtil.
   */
  public VerificationResponse checkPermissions(Server server) {
    return checkPermissionsUtil(server);
  }

  /**
   * Only non-null values that differ from the stored record are copied: the name for every type,
   * username and password for BASIC_AUTH, password alone for API_AUTH; any other authentication
   * type can change only its name.
   */
  public Server updateServer(Long serverId, Server server) throws IdentityException, IOException {
    Server existingServer = getServerById(serverId);

    if (server.getServerName() != null && !server.getServerName().equals(existingServer.getServerName()))
      existingServer.setServerName(server.getServerName());

    if (existingServer.getAuthenticationType() == AuthenticationTypeEnum.BASIC_AUTH) {
      if (server.getUsername() != null && !server.getUsername().equals(existingServer.getUsername()))
        existingServer.setUsername(server.getUsername());
      if (server.getPassword() != null && !server.getPassword().equals(existingServer.getPassword()))
        existingServer.setPassword(server.getPassword());
    }

    if (existingServer.getAuthenticationType() == AuthenticationTypeEnum.API_AUTH) {
      if (server.getPassword() != null && !server.getPassword().equals(existingServer.getPassword()))
        existingServer.setPassword(server.getPassword());
    }

    // The cached entry for this id is dropped before pinging with the edited values, and dropped
    // again on failure before the stored record is pinged.
    dataClientService.removeFromCache(existingServer.getId());
    PingHostAction pingServer = PingHostAction.submit(dataClientService, existingServer);
    if (pingServer.isAuthenticationSuccessful()) {
      existingServer.setCurrentStatus(ServerStatusEnum.SUCCESS);
      // The edited record goes straight to the repository, then refreshServerById runs every check
      // on it and its result is returned.
      serverRepository.save(modelMapper.map(existingServer, ServerEntity.class));
      return refreshServerById(serverId);
    }

    // Reverting changes in case wrong credentials are entered
    dataClientService.removeFromCache(existingServer.getId());
    // Nothing edited has been saved on this path, so reading by id yields the stored values; this
    // path always ends by throwing.
    Server originalServer = getServerById(serverId);
    pingServer = PingHostAction.submit(dataClientService, originalServer);
    if (pingServer.isAuthenticationSuccessful()) {
      originalServer.setCurrentStatus(ServerStatusEnum.SUCCESS);
    }
    throw new IdentityException("Server authentication failed. Reverting updates.");
  }

  public Server verifyServerAndConnect(Long serverId) throws IdentityException {
    Server server = getServerById(serverId);
    // Both values are written by verifyElasticVersion and verifyClusterHealth, so those checks
    // must have run and saved first; null or empty values are rejected.
    if (StringUtils.isEmpty(server.getClusterHealth()) || StringUtils.isEmpty(server.getElasticVersion()))
      throw new IdentityException("Make sure Cluster Health check and Elasticsearch version checks are completed before server addition completion.");
    else {
      // Records whether the plugin reports dynamic configuration endpoints, read from the cluster.
      server.setDynamicConfigurationEnabled(checkParameterDependency(server));
      server.setCurrentStatus(ServerStatusEnum.SUCCESS);
      try {
        setUpServerForRms(server);
        warmUpCompare(server);
      } catch (IOException exception) {
        log.error("IOException when setting up server", exception);
      }
      return saveServer(server);
    }
  }

  /**
   * Runs 30 seconds after the previous run finishes, refreshing servers one after another; a
   * server deleted between findAll and its refresh makes getServerById throw and ends that run.
   */
  @Scheduled(fixedDelay = 30000)
  public List<Server> refreshAllServers() throws IdentityException, IOException {
    List<Server> refreshedServers = new ArrayList<>();
    Iterable<ServerEntity> servers = serverRepository.findAll();
    for (ServerEntity server : servers) {
      refreshedServers.add(refreshServerById(server.getId()));
    }
    return refreshedServers;
  }

  /**
   * Each check saves the server as it goes and the first FAILED response stops the chain, so later
   * checks do not run; on success the record is read again to pick up everything those checks
   * stored before marking it SUCCESS.
   */
  public Server refreshServerById(Long serverId) throws IdentityException, IOException {
    Server server = getServerById(serverId);

    try {
      assertVerificationResponse(pingHost(server), "Unable to connect to server");
      assertVerificationResponse(checkAuthentication(server), "Unable to authenticate server");
      assertVerificationResponse(checkPermissions(server), "Insufficient elasticsearch permissions");
      assertVerificationResponse(verifyElasticVersion(server), "Unable to verify Elasticsearch version");
      assertVerificationResponse(verifyClusterHealth(server), "Unable to verify Elasticsearch cluster health");
      assertVerificationResponse(checkRniPlugin(server), "Unable to verify Match for Es plugin");
      Server afterUpdateServer = getServerById(serverId);
      afterUpdateServer.setCurrentStatus(ServerStatusEnum.SUCCESS);
      saveServer(afterUpdateServer);
      return afterUpdateServer;
    } catch (RuntimeException e) {
      // The catch returns the record as the failing check saved it, which carries FAILED unless
      // that save lost an optimistic locking race.
      log.error(e.getMessage(), e);
      return getServerById(serverId);
    }
  }

  // If verification status is failed, a RuntimeException with the given message is thrown
  private void assertVerificationResponse(VerificationResponse verificationResponse, String errorMsg) {
    if (verificationResponse.getStatus() == ServerStatusEnum.FAILED)
      throw new RuntimeException(errorMsg);
  }

  /**
   * The early returns for a failed refresh do not save; the QUEUED check and the setup run only
   * after a successful refresh.
   */
  public VerificationResponse selectServer(Long serverId) {
    VerificationResponse.VerificationResponseBuilder verificationResponseBuilder =
        VerificationResponse.builder();
    Server server;
    try {
      server = refreshServerById(serverId);
      if (server.getCurrentStatus() == ServerStatusEnum.FAILED) {
        return verificationResponseBuilder.status(ServerStatusEnum.FAILED)
            .reason("Error refreshing the server, check your server and authentication details for connection.").build();
      }
    } catch (IOException | IdentityException exception) {
      log.error("Exception refreshing server", exception);
      return verificationResponseBuilder
          .status(ServerStatusEnum.FAILED)
          .reason(exception.getMessage().replace("\n", "").replace("\"", "")).build();
    }

    if (server.getCurrentStatus() == ServerStatusEnum.QUEUED)
      verificationResponseBuilder.status(ServerStatusEnum.FAILED).reason("Server addition is not complete");
    else {
      // create indexes if not already there
      try {
        // Creates missing indices and plugin data, then warms up; runtime exceptions from setup
        // propagate out of this method.
        setUpServerForRms(server);
        verificationResponseBuilder.status(ServerStatusEnum.SUCCESS);
      } catch (IOException exception) {
        log.error("IOException when setting up server", exception);
        verificationResponseBuilder.status(ServerStatusEnum.FAILED).reason("Failed setting up the server");
      }
    }
    saveServer(server);
    return verificationResponseBuilder.build();
  }

  /**
   * Children go before their parent: each index's batch searches before the index, then
   * evaluations, ingest items, match configurations, the server row, its cache entry and its
   * projects. Under the jakarta Transactional annotation, a RuntimeException rolls back this
   * transaction's database deletes, while the checked IOException and IdentityException do not by
   * default.
   */
  @Transactional
  public void deleteServer(Long serverId) throws IdentityException, IOException {
    // delete indices
    List<Index> indexes = indexService.getIndicesByServer(serverId);
    for (Index index : indexes) {
      // delete all associated batch searches
      batchSearchService.deleteAllBatchSearchForIndex(index.getId());
      // delete index
      indexService.deleteIndexById(index.getId());
    }
    // delete all accuracy evaluations for given server
    List<EvaluateAccuracyRB> evaluateAccuracies = evaluateAccuracyService.getAllEvaluationsByServerId(serverId);
    // Evaluations are deleted by their file id in string form, one call per evaluation.
    evaluateAccuracies.forEach(evaluateAccuracy -> evaluateAccuracyService
        .deleteEvaluateAccuracyByFile(evaluateAccuracy.getFileId().toString()));
    ingestJobService.deleteAllIngestJobItemsForServer(serverId);
    matchConfigurationRepository.deleteAllByServerId(serverId);
    serverRepository.deleteById(serverId);
    dataClientService.removeFromCache(serverId);
    projectService.deleteProjectsByServerId(serverId);
  }

  /**
   * Builtin indices are always ensured first, so later steps and the warm-up can address them.
   */
  private void setUpServerForRms(Server server) throws IOException {
    // create a document index
    createIndex("documentindex", DOCUMENT_MAPPING, server);
    // create classification index
    createIndex("classifications", CLASSIFICATION_MAPPING, server);
    // Plugin data indices are created or refreshed only while the configuration lock is off.
    if (!matchStudioGlobalConfiguration.getConfigurationLockStatus().isEnabled()) {
      // create or refresh the param index
      createParamIndexOrRefresh(server, "basis_params");
      // create or refresh the overrides index
      createOverrideStopwordIndexOrRefresh(server, "basis_overrides", "/rni_plugin/_overrides/_refresh", "/rni_plugin/_overrides/_create");
      // create or refresh the stopwords index
      createOverrideStopwordIndexOrRefresh(server, "basis_stopwords", "/rni_plugin/_stopwords/_refresh", "/rni_plugin/_stopwords/_create");
    }
    // always warm up the server
    warmupQuery(server);
  }

  /**
   * An existing index is left untouched, so a changed mapping is never applied to an index created
   * earlier; a create that reports failure throws IdentityRuntimeException.
   */
  private void createIndex(String indexName, String mapping, Server server) throws IOException {
    IndexExistsAction indexExistsAction = IndexExistsAction.submit(dataClientService, server, indexName);
    if (!indexExistsAction.isExists()) {
      CreateIndexAction createIndexAction = CreateIndexAction.submit(dataClientService, server, mapping, indexName, 1, 0);
        if (!createIndexAction.isCreated())
          throw new IdentityRuntimeException("Failed to create index " + indexName + " ");
    }
  }

  private boolean checkParameterDependency(Server server) {
    try {
      GetRNISettingsAction response = GetRNISettingsAction.submit(dataClientService, server);
      // Reads the setting from the "any" parameter profile; an absent or non-Boolean value counts
      // as false, and an IOException also gives false while runtime exceptions propagate.
      Object dynEndEnabled = response.getParameterProfilesMap().get("any").get("enableDynamicConfigurationEndpoints");
      return dynEndEnabled instanceof Boolean ? (Boolean) dynEndEnabled : false;
    } catch (IOException e) {
      log.error("Unexpected error encountered when verifying the dynamicConfigurationEndpoint setting.", e);
      return false;
    }
  }

  private static String copyToStringFromClasspath(String path) {
    // The path is absolute, so it resolves from the classpath root regardless of the Streams
    // class's package; a null stream becomes FileNotFoundException and is then wrapped with the
    // IOException case.
    InputStream is = Streams.class.getResourceAsStream(path);
    try {
      if (is == null) {
        throw new FileNotFoundException("Resource [" + path + "] not found in classpath");
      }
      return Streams.copyToString(new InputStreamReader(is, StandardCharsets.UTF_8));
    } catch (IOException ex) {
      throw new IdentityRuntimeException("Failed to initialize IdentityResolver", ex);
    }
  }


  private void createParamIndexOrRefresh(Server server, String indexName) throws IOException {
    // An existing index is refreshed, otherwise created; this existence check is outside the try,
    // so its IOException reaches the caller unwrapped.
    IndexExistsAction indexExistsAction = IndexExistsAction.submit(dataClientService, server, indexName);
    String endpoint = indexExistsAction.isExists() ? "/rni_plugin/_parameter_universe/_refresh" :
        "/rni_plugin/_parameter_universe/_create";
    try {
      PostRNIEndpointAction response = PostRNIEndpointAction.submit(dataClientService, server,
          endpoint);
      // Any status other than 200 counts as failure, including other 2xx codes.
      if (response.getStatusCode() != 200)
        throw new IdentityRuntimeException("Failed to create param index.");
    } catch (IOException | RuntimeException e) {
      throw new IdentityRuntimeException("Failed to create param index.", e);
    }
  }

  private void createOverrideStopwordIndexOrRefresh(Server server, String indexName,
      String refreshUrl, String createUrl) {
    // Unlike the parameter variant, the existence check is inside the try, so every failure here
    // reaches the caller as IdentityRuntimeException.
    try {
      IndexExistsAction indexExistsAction = IndexExistsAction.submit(dataClientService, server,
          indexName);
      boolean exists = indexExistsAction.isExists();
      String endpoint = exists ? refreshUrl : createUrl;
      PostRNIEndpointAction response = PostRNIEndpointAction.submit(dataClientService, server, endpoint);
      if (response.getStatusCode() != 200) {
        throw new IdentityRuntimeException("Failed to create overrides or stop words index.");
      }
    } catch (IOException | RuntimeException e) {
      throw new IdentityRuntimeException("Failed to create overrides or stop words index.", e);
    }
  }

  private void warmupQuery(Server server) throws IOException {
    String indexName = "documentindex";
    String fieldName = "data";
    try {
      // Runtime errors from the warm-up are only logged, while IOException propagates to the setup
      // callers.
      WarmUpAction.submit(dataClientService, server, indexName, fieldName, "John");
    } catch (RuntimeException ex) {
      log.error("Error encountered running the warm-up query.", ex);
    }
  }

  /**
   * The name comparison always runs; the address comparison is skipped in limited mode. Results
   * are discarded, an IOException is only logged as a warning, and runtime exceptions propagate to
   * the caller.
   */
  public void warmUpCompare(Server server) {
    try {
      String nameBody = "{\"dataPair\":{\"data1\":{\"data\":\"WarmUp\",\"language\":null,\"entityType\":\"person\"},\"data2\":{\"data\":\"warm up\",\"language\":null,\"entityType\":\"person\"}}}";
      PairwiseCompareAction.submit(dataClientService, server, nameBody, "rni_name", false);
      if (!matchStudioGlobalConfiguration.isInLimitedMode()) {
        String addressBody = "{\"dataPair\":{\"data1\":\"WarmUp\",\"data2\":\"warm up\"}}";
        PairwiseCompareAction.submit(dataClientService, server, addressBody, "rni_address", false);
      }
    } catch (IOException e) {
      log.warn("Error encountered running the warm-up query.", e);
    }
  }

}
