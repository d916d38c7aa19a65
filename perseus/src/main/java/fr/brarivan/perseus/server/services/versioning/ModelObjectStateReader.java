package fr.brarivan.perseus.server.services.versioning;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.services.api.dto.versioning.LinksByType;
import fr.brarivan.perseus.server.versioning.IState;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads states of Model Object versioned resources
 */
@Component
public class ModelObjectStateReader implements IModelObjectStateReader {

	private final Logger log = LoggerFactory.getLogger(ModelObjectStateReader.class);

	private final ObjectMapper om = new ObjectMapper();

	@Override
	public List<LinksByType> readLinksState(IState state) {
		// Only states of type "links" are accepted; other types fail fast instead of being parsed
		// as the wrong shape.
		if (!"links".equals(state.getType())) {
			throw new IllegalArgumentException(String.format("The given State '%s' is of type '%s' instead of expected '%s': ", //$NON-NLS-1$
					state.getHash(), state.getType(), "links")); //$NON-NLS-1$
		}
		List<LinksByType> result;
		try {
			result = om.readValue(state.getDataAsStream(), new TypeReference<List<LinksByType>>() {
			});
		} catch (IOException e) {
			log.error("Unable to read State {} as a List of LinksByType.", state.getHash(), e);
			// A parse failure is reported to the caller, so it cannot be taken for a state
			// with no links.
			throw new UncheckedIOException(String.format("Unable to read State '%s' as a List of LinksByType.", //$NON-NLS-1$
					state.getHash()), e);
		}
		return result;
	}
}
