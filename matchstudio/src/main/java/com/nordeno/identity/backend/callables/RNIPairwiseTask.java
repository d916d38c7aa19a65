/*
 * Scores one name or address pair from an accuracy-evaluation file against an Elasticsearch
 * plugin, then turns that score into one classification per threshold. call() picks a request body
 * shape from the item's entity type and parameter universe. It posts the body through
 * performRNIRequestAsync, reads finalScore from the JSON reply and classifies the score over the
 * configured threshold range. Many tasks can share one AtomicInteger and one EvaluateAccuracy, and
 * each task locks the EvaluateAccuracy while it records progress through the RepositoryService.
 * Connection details and credentials come from the Server passed in.
 */
package com.nordeno.identity.backend.callables;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordeno.identity.common.enums.AccuracyClassificationEnum;
import com.nordeno.identity.common.enums.AuthenticationTypeEnum;
import com.nordeno.identity.common.enums.EntityTypeEnum;
import com.nordeno.identity.common.exceptions.PairwiseUnsupportedException;
import com.nordeno.identity.common.model.DataPair;
import com.nordeno.identity.common.model.EvaluateAccuracy;
import com.nordeno.identity.common.model.EvaluateAccuracyClassification;
import com.nordeno.identity.common.model.EvaluateAccuracyClassificationItem;
import com.nordeno.identity.common.model.EvaluateAccuracyFileItems;
import com.nordeno.identity.common.model.PairwiseDataPair;
import com.nordeno.identity.common.model.PairwiseParamUniverse;
import com.nordeno.identity.common.model.PairwiseStringDataPair;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.model.StringDataPair;
import com.nordeno.identity.common.util.HttpUtils;
import com.nordeno.identity.data.services.RepositoryService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RNIPairwiseTask implements Callable<EvaluateAccuracyClassification> {

    private final EvaluateAccuracyFileItems fileItem;
    private final int fileSize;
    private final Server server;
    private final double thresholdStart;
    private final double thresholdEnd;
    private final double thresholdIncrement;
    private final String parameterUniverseName;
    /**
     * Shared by the tasks of one run; each call() takes one value from it as its processed-record
     * count.
     */
    private final AtomicInteger count;
    /**
     * Shared by the tasks of one run; it is also the lock that puts the progress writes in call()
     * in order.
     */
    private final EvaluateAccuracy evaluateAccuracy;
    private final RepositoryService repositoryService;

    /**
     * Serializes the request bodies; each task builds its own.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public RNIPairwiseTask(
            final EvaluateAccuracyFileItems fileItem,
            final int fileSize,
            final Server server,
            final double thresholdStart,
            final double thresholdEnd,
            final double thresholdIncrement,
            final String parameterUniverseName,
            final AtomicInteger count,
            final EvaluateAccuracy evaluateAccuracy,
            final RepositoryService repositoryService) {

        this.fileItem = fileItem;
        this.fileSize = fileSize;
        this.server = server;
        this.thresholdStart = thresholdStart;
        this.thresholdEnd = thresholdEnd;
        this.thresholdIncrement = thresholdIncrement;
        this.parameterUniverseName = parameterUniverseName;
        this.count = count;
        this.evaluateAccuracy = evaluateAccuracy;
        this.repositoryService = repositoryService;
    }

    @Override
    public EvaluateAccuracyClassification call() throws Exception {

        // The entity type name becomes the type query parameter of the match request, so the
        // entity type must be set here.
        final var rniType = fileItem.getEntityType().getName();

        final String body;
        // Order matters here. ADDRESS is checked first, so addresses always go as plain strings
        // whatever the parameter universe. Otherwise a universe named default, or any DATE item,
        // sends the pair without a universe, and every other case names the universe in the body.
        if (fileItem.getEntityType() == EntityTypeEnum.ADDRESS) {
            final PairwiseStringDataPair stringDataPair = populateAddressPairwiseObject(fileItem);
            body = objectMapper.writeValueAsString(stringDataPair);
        } else if ("default".equals(parameterUniverseName) || fileItem.getEntityType() == EntityTypeEnum.DATE) {
            final PairwiseDataPair pairwiseDataPair = populatePairwiseObject(fileItem);
            body = objectMapper.writeValueAsString(pairwiseDataPair);
        } else {
            final PairwiseParamUniverse pairwiseParamUniverse = populatePairwiseObjectWithParameterUniverse(fileItem);
            body = objectMapper.writeValueAsString(pairwiseParamUniverse);
        }

        final EvaluateAccuracyClassification classifications = EvaluateAccuracyClassification.builder().build();
        final String response = performRNIRequestAsync(body, rniType);
        final JSONObject json = new JSONObject(response);

        // The cast assumes the JSON parser produced a BigDecimal for finalScore. A missing key
        // throws JSONException and any other number type throws ClassCastException, so the task
        // fails before saving progress.
        final BigDecimal bdScore = (BigDecimal) json.get("finalScore");
        final double rniScore = bdScore.doubleValue();

        // Stored as a float, so the saved score can lose precision, while the classification below
        // uses the full double.
        classifications.setRniScore((float) rniScore);
        classifications.setClassificationItems(updateEvaluationClassifications(rniScore, fileItem.isMatch()));
        classifications.setFileItemId(fileItem.getId());

        // The shared counter starts at 1, so the saved count includes this item. Tasks store their
        // progress one at a time so saved counts only move forward.
        synchronized (evaluateAccuracy) {
            evaluateAccuracy.setRecordsProcessed(count.getAndIncrement());
            evaluateAccuracy.setTotalRecords(fileSize);
            // Saves the values just set on the shared object, keyed by its id, while still holding
            // the lock.
            repositoryService.updateRecordsById(evaluateAccuracy.getRecordsProcessed(), evaluateAccuracy.getTotalRecords(),evaluateAccuracy.getId());
        }
         return classifications;
    }

    private String performRNIRequestAsync(
            final String body, final String rniType) {

        final String url = getElasticUrl() + "/rni_plugin/_pair_match?type=" + rniType;

        final var response = getResponseEntityForUrlWithBody(url, body, HttpMethod.POST);

        // RestTemplate's default error handler already throws on 4xx and 5xx replies, so this
        // check covers the other non-2xx statuses, such as 3xx, and reports them as
        // PairwiseUnsupportedException.
        if (!response.getStatusCode().is2xxSuccessful()) {
            throw new PairwiseUnsupportedException("Unable to connect to Elasticsearch");
        }

        return response.getBody();
    }

    public ResponseEntity<String> getResponseEntityForUrlWithBody(
            final String url, final String body, final HttpMethod method) {
        // A new RestTemplate is built on every call, with an extra String converter added after
        // its defaults; nothing is kept between requests.
        final RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        final ResponseEntity<String> response;

        // Headers depend on the auth type. Basic auth uses the qualified username and password,
        // API auth uses only the qualified password, and any other type, including null, sends
        // just the content header.
        if (server.getAuthenticationType() == AuthenticationTypeEnum.BASIC_AUTH) {
            final HttpEntity<String> requestEntity =
                    new HttpEntity<>(
                            body,
                            HttpUtils.createHeaders(
                                    server.getQualifiedUsername(), server.getQualifiedPassword()));
            response = restTemplate.exchange(url, method, requestEntity, String.class);

        } else if (server.getAuthenticationType() == AuthenticationTypeEnum.API_AUTH) {
            final HttpEntity<String> requestEntity =
                    new HttpEntity<>(body, HttpUtils.createApiHeaders(server.getQualifiedPassword()));
            response = restTemplate.exchange(url, method, requestEntity, String.class);

        } else {
            final HttpEntity<String> requestEntity =
                    new HttpEntity<>(body, HttpUtils.createContentHeader());

            response = restTemplate.exchange(url, method, requestEntity, String.class);
        }

        return response;
    }

    public String getElasticUrl() {

        final String url;
        if (StringUtils.isEmpty(server.getElasticPort()) || "0".equals(server.getElasticPort())) {
            url = server.getElasticProtocol().getValue() + "://" + server.getElasticHost();

        } else {
            url =
                    server.getElasticProtocol().getValue()
                            + "://"
                            + server.getElasticHost()
                            + ":"
                            + server.getElasticPort();
        }

        return url;
    }

    /**
     * Addresses send only the two raw strings, with no language or entity type keys, unlike
     * getDataPairForRNI.
     */
    private static PairwiseStringDataPair populateAddressPairwiseObject(
            final EvaluateAccuracyFileItems fileItem) {
        PairwiseStringDataPair addressPair = new PairwiseStringDataPair();
        StringDataPair dataPair = new StringDataPair();

        dataPair.setData1(fileItem.getFirstName());
        dataPair.setData2(fileItem.getSecondName());

        addressPair.setDataPair(dataPair);
        return addressPair;
    }

    private PairwiseDataPair populatePairwiseObject(
            final EvaluateAccuracyFileItems fileItem) {
        PairwiseDataPair pairwiseDataPair = new PairwiseDataPair();
        pairwiseDataPair.setDataPair(getDataPairForRNI(fileItem));
        return pairwiseDataPair;
    }

    private PairwiseParamUniverse populatePairwiseObjectWithParameterUniverse(
            final EvaluateAccuracyFileItems fileItem) {
        PairwiseParamUniverse pairwiseDataPair = new PairwiseParamUniverse();
        pairwiseDataPair.setDataPair(getDataPairForRNI(fileItem));
        pairwiseDataPair.setParameterUniverse(parameterUniverseName);
        return pairwiseDataPair;
    }

    /**
     * Builds each side as a map. The data key is always put, even when the name is null, while the
     * language and entityType keys appear only when they are set. Languages are lowercased with
     * Locale.ROOT so the result does not depend on the server's default locale; for example, EN
     * becomes en.
     */
    private static DataPair getDataPairForRNI(
            final EvaluateAccuracyFileItems fileItem) {
        DataPair dataPair = new DataPair();

        Map<String, String> name1 = new HashMap<>();
        name1.put("data", fileItem.getFirstName());
        if (!StringUtils.isEmpty(fileItem.getFirstLang())) {
            name1.put("language", fileItem.getFirstLang().toLowerCase(Locale.ROOT));
        }

        if (fileItem.getEntityType() != null) {
            name1.put("entityType", fileItem.getEntityType().toString());
        }

        dataPair.setData1(name1);

        Map<String, String> name2 = new HashMap<>();
        name2.put("data", fileItem.getSecondName());
        if (!StringUtils.isEmpty(fileItem.getSecondLang())) {
            name2.put("language", fileItem.getSecondLang().toLowerCase(Locale.ROOT));
        }

        if (fileItem.getEntityType() != null) {
            name2.put("entityType", fileItem.getEntityType().toString());
        }

        dataPair.setData2(name2);

        return dataPair;
    }

    /**
     * Produces one item per threshold from thresholdStart up to thresholdEnd. A start above the
     * end gives an empty list, and the increment must be positive for the loop to end. A score at
     * or above the threshold counts as a predicted match: with score 0.72 and a matching pair,
     * threshold 0.70 gives TRUE_POSITIVE and 0.80 gives FALSE_NEGATIVE, while a non-matching pair
     * gives FALSE_POSITIVE and TRUE_NEGATIVE.
     */
    private List<EvaluateAccuracyClassificationItem> updateEvaluationClassifications(
            final double rniScore, final boolean isMatch) {

        List<EvaluateAccuracyClassificationItem> classificationItems = new ArrayList<>();

        // Each step rounds the previous threshold to two decimals before adding the increment, and
        // the body rounds again, so floating-point error does not build up across steps. The end
        // test uses the sum before that second rounding.
        for (double threshold = thresholdStart; threshold <= thresholdEnd; threshold = round(threshold) + thresholdIncrement) {
            threshold = round(threshold);
            EvaluateAccuracyClassificationItem item =
                    EvaluateAccuracyClassificationItem.builder().threshold(threshold).build();
            if (rniScore >= threshold) {
                if (isMatch) {
                    item.setClassification(AccuracyClassificationEnum.TRUE_POSITIVE);
                } else {
                    item.setClassification(AccuracyClassificationEnum.FALSE_POSITIVE);
                }
            } else {
                if (!isMatch) {
                    item.setClassification(AccuracyClassificationEnum.TRUE_NEGATIVE);
                } else {
                    item.setClassification(AccuracyClassificationEnum.FALSE_NEGATIVE);
                }
            }
            classificationItems.add(item);
        }

        return classificationItems;
    }

    /**
     * Rounds through the decimal text of the double, so 0.7000000000000001 becomes 0.7 and 0.125
     * becomes 0.13 under HALF_UP.
     */
    private static double round(double value) {
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

}
