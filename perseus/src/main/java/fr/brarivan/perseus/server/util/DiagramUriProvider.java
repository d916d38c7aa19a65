/*
 * Maps a diagram image identifier to its URI, built from the project id, model id and image hash
 * under /image/, and canHandle reports the same accepted pair so callers can test before calling
 * getURI, which throws IllegalArgumentException for anything else.
 */
package fr.brarivan.perseus.server.util;

import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.services.api.modelobject.IDiagramImageID;

import java.net.URI;
import java.util.Objects;

import org.springframework.lang.NonNull;
import org.springframework.web.util.UriBuilderFactory;

public class DiagramUriProvider implements IUriProvider {

	@NonNull
	private final UriBuilderFactory oslcUriBuilderFactory;

	public DiagramUriProvider(UriBuilderFactory oslcUriBuilderFactory) {
		this.oslcUriBuilderFactory = Objects.requireNonNull(oslcUriBuilderFactory);
	}

	@Override
	public URI getURI(Object o, UriKind kind) {
		if (o instanceof IDiagramImageID) {
			IDiagramImageID id = (IDiagramImageID)o;
			// An image id paired with any kind other than DIAGRAM_IMAGE is rejected, matching what
			// canHandle reports.
			if (!UriKind.DIAGRAM_IMAGE.equals(kind)) {
				throw new IllegalArgumentException();
			}
			return oslcUriBuilderFactory.uriString("/image/{projectId}/{modelId}/{imageHash}")
					.build(id.getProjectId(), id.getModelId(), id.getImageHash());
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public boolean canHandle(Object o, UriKind kind) {
		return o instanceof IDiagramImageID &&
			UriKind.DIAGRAM_IMAGE.equals(kind);
	}

}
