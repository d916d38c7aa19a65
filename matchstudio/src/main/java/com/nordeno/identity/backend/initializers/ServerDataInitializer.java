/*
 * Seeds the default search server from a YAML resource, then brings it into use through
 * ServerService in loadLocalElastic. persistLocalElasticServer replaces host and port with values
 * from Spring properties. When es-security.enabled is on, it also applies HTTPS basic-auth
 * settings. It saves a server only while none carries the default name. loadLocalElastic scans all
 * servers for that name and refreshes, selects and warms up each one that matches. Any exception
 * there is logged, not thrown.
 */
package com.nordeno.identity.backend.initializers;

import com.nordeno.identity.backend.services.ServerService;
import com.nordeno.identity.common.enums.AuthenticationTypeEnum;
import com.nordeno.identity.common.enums.ProtocolType;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.exceptions.IdentityRuntimeException;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.entities.ServerEntity;
import com.nordeno.identity.data.repositories.ServerRepository;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.yaml.snakeyaml.Yaml;

@Slf4j
@Component
@RequiredArgsConstructor
public class ServerDataInitializer {
    private final static ModelMapper MODEL_MAPPER = new ModelMapper();
    /**
     * This is the same name ProjectDataInitializer looks up to get the server id for the sample
     * project.
     */
    private static final String DEFAULT_SERVER_NAME = "Match Studio Elasticsearch Server";
    private final ServerRepository serverRepository;
    private final ServerService serverService;

    @Value("${app.elasticsearch.host}") private String elasticsearchHost;
    @Value("${app.elasticsearch.port}") private String elasticsearchPort;
    /**
     * This flag is false when the property is absent, and in that case the YAML's own type,
     * protocol and credential values stay as they are.
     */
    @Value("${es-security.enabled:false}") private boolean isElasticSecure;

    public void persistLocalElasticServer(Yaml yaml) throws IOException {
        List<Server> servers = new ArrayList<>();

        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("data/localhost-server.yml")) {
            for (Object object : yaml.loadAll(inputStream)) {
                // The Yaml passed in must produce Server objects; any other type makes the cast
                // throw ClassCastException.
                servers.add((Server) object);
            }
        }

        if (servers.isEmpty()) {
            throw new IdentityRuntimeException("Failed to load default Server");
        }

        for (Server server : servers) {
            // The lookup uses the fixed default name, not the YAML server's own name, and runs on
            // every pass. Once a saved server carries that name, the remaining documents are
            // skipped.
            ServerEntity serverEntity = serverRepository.getServerEntityByServerName(DEFAULT_SERVER_NAME);
            if (serverEntity == null) {
                server.setElasticHost(elasticsearchHost);
                server.setElasticPort(elasticsearchPort);
                // The creation time is stamped in the system default zone.
                server.setCreatedOnDate(ZonedDateTime.now());
                server.setDynamicConfigurationEnabled(true);

                if (isElasticSecure) {
                    server.setServerType(ServerTypeEnum.ELASTICSEARCH);
                    server.setAuthenticationType(AuthenticationTypeEnum.BASIC_AUTH);
                    server.setElasticProtocol(ProtocolType.HTTPS);
                    server.setUseEnvironmentVariables(true);
                    server.setUsername("RMS_ES_USER");
                    // These fields get the literal strings RMS_ES_USER and RMS_ES_PWD, with the
                    // environment-variable flag set alongside them.
                    server.setPassword("RMS_ES_PWD");
                }

                RestTemplate rest = new RestTemplate();
                rest.getMessageConverters().add(new StringHttpMessageConverter());

                // Only the mapped entity is persisted; the Server model was changed in place
                // before mapping.
                serverRepository.save(MODEL_MAPPER.map(server, ServerEntity.class));
            }
        }
    }

    public void loadLocalElastic() {
        try {
            Iterable<ServerEntity> servers = serverRepository.findAll();
            for (ServerEntity server : servers) {
                // Calling equals on the constant means a server with a null name is simply passed
                // over.
                if (DEFAULT_SERVER_NAME.equals(server.getServerName())) {
                    log.info("Calling local refresh");
                    // For each match, the refresh, select and warm-up run in that order, all by
                    // this entity's id.
                    serverService.refreshServerById(server.getId());
                    log.info("Calling local select");
                    serverService.selectServer(server.getId());
                    serverService.warmUpCompare(MODEL_MAPPER.map(server, Server.class));
                }
            }
        } catch (Exception exception) {
            // A failure at any step ends the whole loop, so later steps and any remaining servers
            // are skipped.
            log.error("Exception updating the server", exception);
        }
    }
}
