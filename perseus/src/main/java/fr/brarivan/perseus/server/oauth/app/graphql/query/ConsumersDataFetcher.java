/*
 * Resolves the consumers field of the Viewer GraphQL type by fetching every consumer from the
 * consumer service. Each one is mapped to an OAuthConsumerDTO in the collection's iteration order.
 * The call is logged at info under the current principal's name.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.query;

import fr.brarivan.perseus.server.oauth.dto.OAuthConsumerDTO;
import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;
import fr.brarivan.perseus.server.oauth.services.PerseusConsumerService;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthConsumerService;

import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

@QueryDataFetcher(type = "Viewer", field = "consumers")
public class ConsumersDataFetcher implements IDataFetcherWithFieldCoordinates<List<OAuthConsumerDTO>> {

	private static final Logger LOG = LoggerFactory.getLogger(ConsumersDataFetcher.class);
	
	private final IOAuthConsumerService consumerStore;

	public ConsumersDataFetcher(PerseusConsumerService consumerStore) {
		this.consumerStore = Objects.requireNonNull(consumerStore);
	}

	@Override
	public List<OAuthConsumerDTO> get(DataFetchingEnvironment environment) throws Exception {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - GraphQL Query consumers issued", SecurityContextHolder.getContext().getAuthentication().getName()));
		}
		
		Collection<PerseusOAuthConsumer> consumers = this.consumerStore.getAllConsumers();
		// A new list is built per call, so an empty store gives an empty list, not null.
		List<OAuthConsumerDTO> consumerDTOs = new ArrayList<>();
		for (PerseusOAuthConsumer consumer : consumers) {
			consumerDTOs.add(convertToDTO(consumer));
		}
		return consumerDTOs;
	}

	/**
	 * Same field-by-field copy as in ConsumerDataFetcher: the key from the public consumerKey
	 * field, then name, provisional and trusted; a change to the DTO shape must be made in both
	 * places.
	 */
	private OAuthConsumerDTO convertToDTO(PerseusOAuthConsumer consumer) {
		OAuthConsumerDTO dto = new OAuthConsumerDTO();
		dto.setKey(consumer.consumerKey);
		dto.setName(consumer.getName());
		dto.setProvisional(consumer.isProvisional());
		dto.setTrusted(consumer.isTrusted());
		return dto;
	}


}
