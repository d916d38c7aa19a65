/*
 * Sends pairwise comparison requests to the server that belongs to a project and returns its JSON
 * reply. The four pairwise entry points serialize their request bean with a mapper that skips null
 * properties and call getPairwiseCompareResponse with record matching off; the two data-pair
 * variants first turn an empty language into null. pairwiseRecordCompare instead checks the
 * project, fields, properties and records, rebuilds the input as a RecordMatchQuery, and sends it
 * with record matching on and no rni type. Every path ends in getPairwiseCompareResponse, which
 * resolves the project, then its server, then submits.
 */
package com.nordeno.identity.backend.services;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.common.beans.rest.PairwiseMatchRB;
import com.nordeno.identity.common.beans.rest.PairwiseMatchStringRB;
import com.nordeno.identity.common.beans.rest.RecordCompareQueryFieldRB;
import com.nordeno.identity.common.beans.rest.RecordCompareQueryRB;
import com.nordeno.identity.common.exceptions.PairwiseUnsupportedException;
import com.nordeno.identity.common.model.PairwiseParamUniverse;
import com.nordeno.identity.common.model.PairwiseStringParamUniverse;
import com.nordeno.identity.common.model.RecordCompareMatchField;
import com.nordeno.identity.common.model.RecordCompareProperties;
import com.nordeno.identity.common.model.RecordCompareRequest;
import com.nordeno.identity.common.model.RecordCompareTemplateField;
import com.nordeno.identity.common.model.RecordMatchQuery;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.compare.PairwiseCompareAction;
import com.nordeno.identity.data.entities.ProjectEntity;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CompareService {

    private static final String LANGUAGE = "language";
    /**
     * Shared across calls; NON_NULL keeps null bean properties out of every request body built
     * here.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    /**
     * Defaults applied by normalizeAndValidateProperties when the caller leaves a property out:
     * threshold 0.0 and explain info on.
     */
    private static final Float RECORD_MATCH_DEFAULT_THRESHOLD = 0.0f;
    private static final boolean RECORD_MATCH_DEFAULT_INCLUDE_EXPLAIN_INFO = true;

    private final RepositoryService repositoryService;
    private final DataClientService dataClientService;
    private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;

    @Autowired
    public CompareService(RepositoryService repositoryService, DataClientService dataClientService, MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) {
        this.repositoryService = repositoryService;
        this.dataClientService = dataClientService;
        this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
    }

    public JSONObject pairwiseMatch(String projectId, PairwiseMatchRB pairwiseMatchRB, String rniType) throws IOException {
        Map<String, String> data1 = pairwiseMatchRB.getDataPair().getData1();
        // The null-safe equals leaves a missing key absent and rewrites only an empty string, in
        // place on the caller's request bean, so it is sent as null rather than as an empty
        // language.
        if ("".equals(data1.get(LANGUAGE))) {
            data1.put(LANGUAGE, null);
        }
        Map<String, String> data2 = pairwiseMatchRB.getDataPair().getData2();
        if ("".equals(data2.get(LANGUAGE))) {
            data2.put(LANGUAGE, null);
        }
        String requestBody = OBJECT_MAPPER.writeValueAsString(pairwiseMatchRB).replace("\\\\", "\\");
        return getPairwiseCompareResponse(projectId, requestBody, rniType,false);
    }

    public JSONObject pairwiseMatchString(String projectId, PairwiseMatchStringRB pairwiseMatchStringRB, String rniType) throws IOException {
        String requestBody = OBJECT_MAPPER.writeValueAsString(pairwiseMatchStringRB);
        return getPairwiseCompareResponse(projectId, requestBody, rniType,false);
    }

    public JSONObject pairwiseMatchWithUniverse(String projectId, PairwiseParamUniverse pairwiseParamUniverse, String rniType) throws IOException {
        Map<String, String> data1 = pairwiseParamUniverse.getDataPair().getData1();
        if ("".equals(data1.get(LANGUAGE))) {
            data1.put(LANGUAGE, null);
        }
        Map<String, String> data2 = pairwiseParamUniverse.getDataPair().getData2();
        if ("".equals(data2.get(LANGUAGE))) {
            data2.put(LANGUAGE, null);
        }
        String requestBody = OBJECT_MAPPER.writeValueAsString(pairwiseParamUniverse);
        return getPairwiseCompareResponse(projectId, requestBody, rniType,false);
    }

    public JSONObject pairwiseMatchStringWithUniverse(String projectId, PairwiseStringParamUniverse pairwiseStringParamUniverse, String rniType) throws IOException {
        String requestBody = OBJECT_MAPPER.writeValueAsString(pairwiseStringParamUniverse);
        return getPairwiseCompareResponse(projectId, requestBody, rniType, false);
    }

    public JSONObject pairwiseRecordCompare(Long projectId, RecordCompareQueryRB recordCompareQueryRB) throws IOException {
        //The fields, RecordCompareProperties and the records variable of the RecordCompareQueryRB object.
        Objects.requireNonNull(recordCompareQueryRB.getFields(), "Fields cannot be null.");

        // Project existence is checked before any field work, so an unknown id is reported even
        // when the fields are also invalid.
        if(!repositoryService.checkProjectExistsById(projectId)) {
            throw new IllegalArgumentException("Project with ID " + projectId + " does not exist.");
        }

        // Each field is converted to a template field only so it can be validated against the
        // limited-mode setting; the converted objects are dropped, and the request's match fields
        // are built separately below.
        recordCompareQueryRB.getFields().forEach((fieldName, fieldRB) -> {
                RecordCompareTemplateField field = RecordCompareQueryFieldRB.toRecordCompareTemplateField(fieldName, fieldRB);
                field.validateFieldAttributes(matchStudioGlobalConfiguration.isInLimitedMode(), true);
        });

        // Must run before the query is built, since the builder copies whatever properties object
        // the request holds after defaults are filled in.
        normalizeAndValidateProperties(recordCompareQueryRB);

        validateRecordLists(recordCompareQueryRB.getRecords());

        RecordMatchQuery recordMatchQuery = RecordMatchQuery.builder()
                .properties(recordCompareQueryRB.getProperties())
                .records(recordCompareQueryRB.getRecords())
                .build();
        // Keys stay the caller's field names; only the values are converted.
        recordMatchQuery.setFields(getRecordMatchQueryFields(recordCompareQueryRB.getFields()));

        String requestBody = OBJECT_MAPPER.writeValueAsString(recordMatchQuery);
        // No rni type and record matching on, unlike the pairwise entry points.
        return getPairwiseCompareResponse(projectId.toString(), requestBody, null,true);
    }

    private void normalizeAndValidateProperties(RecordCompareQueryRB recordCompareQueryRB) {
        RecordCompareProperties properties = recordCompareQueryRB.getProperties();
        // With no properties a fresh default object is set; the conflict check runs only on
        // caller-supplied properties, after their missing values are filled.
        if (properties == null) {
            properties = RecordCompareProperties
                    .builder()
                    .includeExplainInfo(RECORD_MATCH_DEFAULT_INCLUDE_EXPLAIN_INFO)
                    .threshold(RECORD_MATCH_DEFAULT_THRESHOLD)
                    .build();
            recordCompareQueryRB.setProperties(properties);
        } else {
            if(properties.getIncludeExplainInfo() == null) {
                properties.setIncludeExplainInfo(RECORD_MATCH_DEFAULT_INCLUDE_EXPLAIN_INFO);
            }

            if(properties.getThreshold() == null) {
                properties.setThreshold(RECORD_MATCH_DEFAULT_THRESHOLD);
            }
            properties.validateParameterConflict();
        }
    }

    private void validateRecordLists(RecordCompareRequest records) {
        // A null records object fails here with IllegalArgumentException; otherwise the records
        // object validates itself.
        if (records == null) {
            throw new IllegalArgumentException("Records object cannot be null.");
        }
        records.validate();
    }

    private Map<String, RecordCompareMatchField> getRecordMatchQueryFields(Map<String, RecordCompareQueryFieldRB> fields) {
        Map<String, RecordCompareMatchField> recordMatchQueryFields = new HashMap<>();
        // Null or empty input yields an empty map, never null.
        if (fields != null && !fields.isEmpty()) {
            for (Map.Entry<String, RecordCompareQueryFieldRB> entry : fields.entrySet()) {
                RecordCompareQueryFieldRB f = entry.getValue();
                RecordCompareMatchField r = RecordCompareQueryFieldRB.toRecordCompareMatchField(f);
                recordMatchQueryFields.put(entry.getKey(), r);
            }
        }
        return recordMatchQueryFields;
    }

    public JSONObject getPairwiseCompareResponse(String projectId, String requestBody, String rniType, boolean isRecordMatch) throws IOException {
        // The id arrives as a string; a non-numeric value fails in Long.parseLong with
        // NumberFormatException before any request is sent.
        ProjectEntity project = repositoryService.findProjectById(Long.parseLong(projectId));
        Server server = repositoryService.findServerById(project.getServerId());
        PairwiseCompareAction response = PairwiseCompareAction.submit(dataClientService, server, requestBody, rniType, isRecordMatch);
        // Any status other than 200, including other 2xx codes, is logged and turned into
        // PairwiseUnsupportedException, so callers never see a failed response body.
        if (response.getStatusCode() != 200) {
            log.error("Error getting pairwise compare response. Status: {}", response.getStatusCode());
            throw new PairwiseUnsupportedException("Error performing pairwise comparison.");
        }
        return response.getPairwiseResponse();
    }
}
