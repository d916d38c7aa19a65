/*
 * Lombok data bean that mirrors an Elasticsearch configuration model; its static factory copies
 * the model's six settings into a new bean through the builder.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.model.ElasticsearchConfiguration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ElasticsearchConfigurationRB {
    /**
     * Unset primitive fields default to 0, 0.0 or false, whether the bean is built or made by the
     * no-argument constructor.
     */
    private int windowSize;
    private int resultSize;
    private double scoreIfNull;
    private double matchThreshold;
    private double displayThreshold;
    private boolean enableExactMatch;

    /**
     * The argument must be non-null, since its getters are called directly.
     */
    public static ElasticsearchConfigurationRB fromElasticsearchConfiguration(ElasticsearchConfiguration elasticsearchConfiguration) {
        return ElasticsearchConfigurationRB.builder()
                .windowSize(elasticsearchConfiguration.getWindowSize())
                .resultSize(elasticsearchConfiguration.getResultSize())
                .scoreIfNull(elasticsearchConfiguration.getScoreIfNull())
                .matchThreshold(elasticsearchConfiguration.getMatchThreshold())
                .displayThreshold(elasticsearchConfiguration.getDisplayThreshold())
                .enableExactMatch(elasticsearchConfiguration.isEnableExactMatch())
                .build();
    }
}
