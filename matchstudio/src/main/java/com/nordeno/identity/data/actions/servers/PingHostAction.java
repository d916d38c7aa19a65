/*
 * Checks whether a server can be reached and accepts the configured credentials, and reports its
 * distribution and version. The outcome is a PingHostAction holding three stage flags plus
 * details. submit sends one GET to the root path. A 200 answer goes to allChecksSucceeded, and
 * each failure goes to a factory that sets the flags for how far the check got.
 */
package com.nordeno.identity.data.actions.servers;

import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.PingHostMS;

import java.io.IOException;

import lombok.Builder;
import lombok.Data;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.springframework.http.HttpStatus;

@Data
@Builder
public class PingHostAction {
    private Exception exception;
    private String errorMessage;
    private boolean pingSuccessful;
    private boolean authenticationSuccessful;
    private boolean versionCheckSuccessful;
    private ServerTypeEnum serverType;
    private String serverVersion;

    /**
     * Newlines and double quotes are removed from the message, so `bad "key"\nhere` becomes `bad
     * keyhere`.
     */
    private static PingHostAction failedToPing(Exception exception) {
        return PingHostAction.builder()
                .pingSuccessful(false)
                .authenticationSuccessful(false)
                .versionCheckSuccessful(false)
                .exception(exception)
                .errorMessage(exception.getMessage()
                        .replace("\n", "")
                        .replace("\"", ""))
                .build();
    }

    /**
     * exception may be null, as for a non-200 answer that raised no error; then exception and
     * errorMessage both stay null.
     */
    private static PingHostAction failedToAuthenticate(Exception exception) {
        PingHostActionBuilder phab = PingHostAction.builder()
                .pingSuccessful(true)
                .authenticationSuccessful(false)
                .versionCheckSuccessful(false);
        if(exception != null) {
            phab.exception(exception)
                    .errorMessage(exception.getMessage()
                    .replace("\n", "")
                    .replace("\"", ""));
        }
        return phab.build();
    }

    private static PingHostAction failedToVerifyVersion(Exception exception) {
        return PingHostAction.builder()
                .pingSuccessful(true)
                .authenticationSuccessful(true)
                .versionCheckSuccessful(false)
                .exception(exception)
                .errorMessage(exception.getMessage()
                        .replace("\n", "")
                        .replace("\"", ""))
                .build();
    }

    private static PingHostAction allChecksSucceeded(ServerTypeEnum serverType, String serverVersion) {
        return PingHostAction.builder()
                .pingSuccessful(true)
                .authenticationSuccessful(true)
                .versionCheckSuccessful(true)
                .serverType(serverType)
                .serverVersion(serverVersion)
                .build();
    }

    public static PingHostAction submit(DataClientService dataClientService, Server server) {
        try {
            // The Elasticsearch client is used whatever the server's type, because the type is
            // read from this answer.
            Response response = dataClientService.getESRestClient(server).performLowLevelRequest("GET", "/");
            int status = response.getStatusLine().getStatusCode();
            if(status != HttpStatus.OK.value()) {
                return failedToAuthenticate(null);
            }

            PingHostMS entity = dataClientService.parseJsonStringToObject(PingHostMS.class,
                    dataClientService.getStringBody(response.getEntity()));
            // Only a distribution of exactly "opensearch" selects OPENSEARCH; any other value,
            // including a missing one, counts as Elasticsearch.
            ServerTypeEnum serverType = "opensearch".equals(entity.version.distribution) ?
                    ServerTypeEnum.OPENSEARCH : ServerTypeEnum.ELASTICSEARCH;

            return allChecksSucceeded(serverType, entity.version.number);
        } catch(ResponseException e) {
            if(e.getResponse() == null) {
                return failedToPing(e);
            }
            if(e.getResponse().getStatusLine().getStatusCode() == HttpStatus.UNAUTHORIZED.value() ||
                    e.getResponse().getStatusLine().getStatusCode() == HttpStatus.FORBIDDEN.value()) {
                return failedToAuthenticate(e);
            }
            // Any other error status counts as reached and authenticated; versionCheckSuccessful
            // keeps the builder default of false and errorMessage stays null.
            return PingHostAction.builder()
                    .pingSuccessful(true)
                    .authenticationSuccessful(true)
                    .exception(e)
                    .build();
        } catch(IOException e) {
            return failedToPing(e);
        } catch(RuntimeException e) {
            return failedToVerifyVersion(e);
        }
    }
}
