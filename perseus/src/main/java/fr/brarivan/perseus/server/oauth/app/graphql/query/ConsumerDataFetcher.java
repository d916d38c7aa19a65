/*
 * Resolves the consumer field of the Viewer GraphQL type. It looks up one consumer by the "key"
 * argument in the consumer service and returns it as an OAuthConsumerDTO, or null when no consumer
 * has that key. The lookup is logged at info under the current principal's name.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.query;

import fr.brarivan.perseus.server.oauth.dto.OAuthConsumerDTO;
import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;
import fr.brarivan.perseus.server.oauth.services.PerseusConsumerService;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthConsumerService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

@QueryDataFetcher(type = "Viewer", field = "consumer")
public class ConsumerDataFetcher implements IDataFetcherWithFieldCoordinates<OAuthConsumerDTO> {

	private static final Logger LOG = LoggerFactory.getLogger(ConsumerDataFetcher.class);
	
	private final IOAuthConsumerService consumerStore;

	public ConsumerDataFetcher(PerseusConsumerService consumerStore) {
		this.consumerStore = Objects.requireNonNull(consumerStore);
	}

	@Override
	public OAuthConsumerDTO get(DataFetchingEnvironment environment) throws Exception {
		String consumerKey = environment.getArgument("key");
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - GraphQL Query consumer issued for consumer key='%s'", SecurityContextHolder.getContext().getAuthentication().getName(), consumerKey));
		}
		
		PerseusOAuthConsumer consumer = this.consumerStore.getConsumer(consumerKey);
		// A null from getConsumer becomes a null field value rather than an error.
		return consumer == null ? null : convertToDTO(consumer);
	}

	/**
	 * Copies the key from the consumer's consumerKey field, plus the name and the provisional and
	 * trusted flags; ConsumersDataFetcher uses the same mapping.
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
