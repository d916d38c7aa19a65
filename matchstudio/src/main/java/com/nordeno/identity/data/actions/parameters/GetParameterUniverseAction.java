/*
 * Fetches a named parameter universe and turns it into a map from profile name to parameter group.
 * submit picks the client by server type, sends a GET, and passes status and entity to
 * parseResponse. That method reads the body only on status 200, parses it as a search response and
 * has getProfilesFromHits group the hits. On any other status the result carries only the code and
 * a null map.
 */
package com.nordeno.identity.data.actions.parameters;

import com.nordeno.identity.common.beans.rest.ParameterProfilesMapRB;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.ParameterGroup;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.SearchHitMS;
import com.nordeno.identity.data.actions.types.SearchResponseMS;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;

@Data
public class GetParameterUniverseAction {
    private int statusCode;
    /**
     * Stays null unless the reply status was exactly 200.
     */
    private ParameterProfilesMapRB parameterProfilesMap;

    public GetParameterUniverseAction(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public GetParameterUniverseAction(int statusCode, ParameterProfilesMapRB profiles)
    {
        this.statusCode = statusCode;
        this.parameterProfilesMap = profiles;
    }

    public static GetParameterUniverseAction submit(DataClientService dataClientService,
                                                    Server server, String parameterUniverseName) throws IOException
    {
        if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
            Response response = dataClientService.getESRestClient(server)
                    .performLowLevelRequest("GET", "/rni_plugin/_parameter_universe/" + parameterUniverseName);
            return parseResponse(dataClientService, response.getStatusLine().getStatusCode(), response.getEntity());
        }
        else // Opensearch
        {
            org.opensearch.client.Response response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("GET", "/rni_plugin/_parameter_universe/" + parameterUniverseName);
            return parseResponse(dataClientService, response.getStatusLine().getStatusCode(), response.getEntity());
        }
    }

    private static GetParameterUniverseAction parseResponse(DataClientService dataClientService,
                                                            int statusCode, HttpEntity entity) throws IOException
    {
        // Only 200 counts as success here; other 2xx codes such as 204 also skip parsing and
        // return no profiles.
        if (statusCode != 200) {
            return new GetParameterUniverseAction(statusCode);
        }
        String body = dataClientService.getStringBody(entity);

        SearchResponseMS searchResponse = dataClientService.parseJsonStringToObject(SearchResponseMS.class, body);
        // The body is read in search-response shape, and each hit's _source holds one parameter
        // row.
        ParameterProfilesMapRB profiles = getProfilesFromHits(searchResponse.hits.hits);
        return new GetParameterUniverseAction(statusCode, profiles);

    }

    private static ParameterProfilesMapRB getProfilesFromHits(List<SearchHitMS> hits)
    {
        ParameterProfilesMapRB resultProfiles = new ParameterProfilesMapRB();
        // Each hit adds one parameter: profile selects the group, param_name is the key and
        // param_value goes through ParameterGroup.parseString. Example: hits (p1,a), (p1,b),
        // (p2,a) yield p1 with two entries and p2 with one.
        for (SearchHitMS hit : hits) {
            Map<String, Object> source = hit._source;
            String profile = (String) source.get("profile");
            // A group is created on the first hit for a profile, so later hits of that profile add
            // to the same group.
            if (!resultProfiles.containsKey(profile)) {
                resultProfiles.put(profile, new ParameterGroup());
            }
            resultProfiles.get(profile).put((String) source.get("param_name"),
                    ParameterGroup.parseString((String) source.get("param_value")));
        }
        return resultProfiles;
    }

}
