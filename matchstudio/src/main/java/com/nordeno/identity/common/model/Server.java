package com.nordeno.identity.common.model;

import com.nordeno.identity.common.enums.AuthenticationTypeEnum;
import com.nordeno.identity.common.enums.ProtocolType;
import com.nordeno.identity.common.enums.ServerStatusEnum;
import com.nordeno.identity.common.enums.ServerTypeEnum;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Server {

    private Long id;
    private String serverName;
    private ZonedDateTime createdOnDate;
    /**
     * Host name of the Elasticsearch server
     */
    private String elasticHost;
    /**
     * This would be like 443 for example
     */
    private String elasticPort;
    private ProtocolType elasticProtocol;
    private AuthenticationTypeEnum authenticationType;
    private String clusterHealth;
    private ServerStatusEnum currentStatus;
    private String elasticVersion;
    private int numberOfIndices;
    private boolean local;
    /**
     * Username, or name of environmental variable that contains the username (if enabled)
     */
    private String username;
    /**
     * Password, or name of environmental variable that contains the password (if enabled)
     */
    private String password;
    /**
     * True if username/password fields should be read as names of environment variables, False if these values contain usernames/passwords
     */
    private boolean useEnvironmentVariables;
    private boolean allowFailedNodes;
    private ServerTypeEnum serverType;
    private boolean dynamicConfigurationEnabled;

    /**
     * When useEnvironmentVariables is set, username names an environment variable; an unset
     * variable yields an empty string rather than null. A null username then throws
     * NullPointerException from System.getenv.
     */
    public String getQualifiedUsername() {
        if (useEnvironmentVariables) {
            String qualifiedUsername = System.getenv(username);
            return qualifiedUsername != null ? qualifiedUsername : "";
        } else {
            // Returned exactly as stored, so this may be null.
            return username;
        }
    }

    /**
     * Same rule as getQualifiedUsername: an unset variable gives an empty string, and a null
     * password with the flag set throws.
     */
    public String getQualifiedPassword() {
        if (useEnvironmentVariables) {
            String qualifiedPassword = System.getenv(password);
            return qualifiedPassword != null ? qualifiedPassword : "";
        } else {
            return password;
        }
    }

}
