/*
 * Shared static values: index names, plugin refresh and create paths, and field names for
 * parameter, override and stopword data, along with timeouts, auth header parts, client versions,
 * privileges, environment variable names and the limits for limited match mode. The abstract class
 * cannot be instantiated directly.
 */
package com.nordeno.identity.common.constants;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Constants used for Match Studio
 */

public abstract class MatchStudioConstants {
    /**
     * Separates levels in a nested field path, so a field b inside a is written "a>b".
     */
    public static final String INDEX_NESTED_FIELD_DELIMITER = ">";

    public static final int INDEX_WINDOW_SIZE_MIN = 1;
    public static final int INDEX_WINDOW_SIZE_MAX = 10_000; // elasticsearch limit is 10,000

    // Parameter Universe
    public static final String PARAMETER_UNIVERSE_INDEX_NAME = "basis_params";
    /**
     * Refresh and create endpoint paths under the plugin's _parameter_universe route; the override
     * and stopword resources below follow the same _refresh and _create pair.
     */
    public static final String PARAMETER_UNIVERSE_URL_REFRESH = "/rni_plugin/_parameter_universe/_refresh";
    public static final String PARAMETER_UNIVERSE_URL_CREATE = "/rni_plugin/_parameter_universe/_create";
    public static final String TOP_QUERIES = "top_queries";

    // Override
    public static final String OVERRIDE_INDEX_NAME = "basis_overrides";
    public static final String OVERRIDE_URL_REFRESH = "/rni_plugin/_overrides/_refresh";
    public static final String OVERRIDE_URL_CREATE = "/rni_plugin/_overrides/_create";
    /**
     * Field names of an override entry: two language and token pairs, plus the indicator stored
     * under "type".
     */
    public static final String OVERRIDE_LANG1 = "lang1";
    public static final String OVERRIDE_LANG2 = "lang2";
    public static final String OVERRIDE_TOKEN1 = "token1";
    public static final String OVERRIDE_TOKEN2 = "token2";
    public static final String OVERRIDE_INDICATOR = "type";
    public static final String OVERRIDE_DEFAULT_INDICATOR = "nickname";
    public static final String ENTITY_TYPE = "entity_type";

    // Stopwords
    public static final String STOP_WORDS_INDEX_NAME = "basis_stopwords";
    public static final String STOP_WORDS_URL_REFRESH = "/rni_plugin/_stopwords/_refresh";
    public static final String STOP_WORDS_URL_CREATE = "/rni_plugin/_stopwords/_create";
    /**
     * Field names of a stopword entry; STOP_WORD_TYPE_PREFIXES is one value the stopword_type
     * field can hold.
     */
    public static final String STOP_WORDS_LANG = "lang";
    public static final String STOP_WORD = "stopword";
    public static final String STOP_WORD_TYPE = "stopword_type";
    public static final String STOP_WORD_TYPE_PREFIXES = "prefixes";

    // cluster and request config
    public static final int SESSION_TIMEOUT_SECONDS = 30 * 60; // 30 mins
    /**
     * Given in milliseconds, 50 * 1,000 = 50,000 ms, unlike SESSION_TIMEOUT_SECONDS, which counts
     * seconds.
     */
    public static final int CONNECT_TIMEOUT = 50 * 1_000; // 50 seconds
    /**
     * Also in milliseconds: 15 * 60 * 1000 = 900,000 ms.
     */
    public static final int SOCKET_TIMEOUT = 15 * 60 * 1000; // 15 minutes

    // authorization
    public static final String AUTH_HEADER = "Authorization";
    /**
     * Prefix of the Authorization header value; the trailing space separates it from the key
     * appended after it, giving "ApiKey <key>".
     */
    public static final String API_KEY_HEADER = "ApiKey ";

    // clients
    public static final String ELASTICSEARCH_VERSION = "9.4.2";
    public static final String OPEN_SEARCH_VERSION = "2.19.0";

    // privileges
    public static final Set<String> CLUSTER_PERMISSIONS = Sets.newHashSet(
            "monitor",
            "manage",
            "all");

    // elasticsearch env variables
    public static final String ELASTICSEARCH_USER_VARIABLE = "RMS_ES_USER";
    public static final String ELASTICSEARCH_PWD_VARIABLE = "RMS_ES_PWD";

    // index health
    public static final String ELASTICSEARCH_GREEN = "green";
    public static final String ELASTICSEARCH_YELLOW = "yellow";
    public static final String ELASTICSEARCH_RED = "red";

    public static final String PLUGIN_NAME = "babel-street-match";
    public static final String DYNAMIC_PARAMETER = "enableDynamicConfigurationEndpoints";

    public static final String DEFAULT_SERVER = "Match Studio Elasticsearch Server";

    /**
     * Keys for the limited match expiry date, the daily remaining-search counter and the date that
     * counter applies to.
     */
    public static final String EXPIRATION_DATE_TYPE = "limited_match_expiration_date";
    public static final String DAILY_SEARCHES_REMAINING = "limited_match_searches_remaining";
    public static final String DAILY_SEARCHES_DATE = "limited_match_searches_date";
    /**
     * Caps for limited match mode: 500 searches a day, 5 results per search, expiry after 5 days,
     * 10,000 records per index and 3 indexes.
     */
    public static final int LIMITED_MATCH_DAILY_SEARCH_LIMIT = 500;
    public static final int LIMITED_MATCH_SINGLE_SEARCH_RESULT_LIMIT = 5;
    public static final int LIMITED_MATCH_EXPIRATION_PERIOD_DAYS = 5;
    public static final int LIMITED_MATCH_INDEX_RECORDS_LIMIT = 10_000;
    public static final int LIMITED_MATCH_INDEX_LIMIT = 3;
    /**
     * Narrower window range for limited match, 25 to 100, inside the general range of 1 to 10,000.
     */
    public static final int LIMITED_MATCH_INDEX_WINDOW_SIZE_MIN = 25;
    public static final int LIMITED_MATCH_INDEX_WINDOW_SIZE_MAX = 100;

    public static final String BATCH_SEARCH_JOB_ID_FOR_TOUR_TYPE = "batch_search_job_id_for_tour";

    public static final String DEFAULT_ADMIN_USERNAME = "admin";
    public static final String DEFAULT_ADMIN_PASSWORD = "admin";
}
