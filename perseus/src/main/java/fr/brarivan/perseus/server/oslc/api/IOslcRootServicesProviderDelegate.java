package fr.brarivan.perseus.server.oslc.api;

import java.io.IOException;
import java.net.URL;
import java.util.function.Predicate;

/**
 * A delegate capable of providing root services information for a subset of
 * possible URLs.
 * 
 * <p>
 * As per the OSLC specification, the root services document
 * is an RDF document in an known format and requires specific additional data
 * for some aspects like authentication (see the OAuth supporting specification).
 * Authentication itself is closely related to
 * {@link URL}s: an OAuth configuration can be made valid only for a given set of
 * OSLC service providers (see the concept of OAuth context URI in the
 * specification referenced above: an OAuth configuration is closely related to
 * one or a set of URIs in the sense that the same credentials can be used for
 * all these URIs).
 * </p>
 * 
 * <p>
 * As a consequence, the {@link URL}s themselves may already define the nature
 * of OSLC root services regarding specifics of orchestration:
 * <ul>
 * <li>Format of the map of services.</li>
 * <li>Format of Quality Management descriptors.</li>
 * <li>Custom service providers.</li>
 * <li>Documentation.</li>
 * <li>Authentication schemes.</li>
 * <li>Reference links to other URLs: backlinks to reconcile, rules to determine
 * what are the "friends", etc.</li>
 * <li>Etc.</li>
 * </ul>
 * </p>
 * 
 * <p>
 * This kind of service provides access to implementations for specific
 * {@link URL}s, to handle such specific aspects.
 * </p>
 */
public interface IOslcRootServicesProviderDelegate extends Predicate<URL> {
	/**
	 * Attempts to get {@link IOslcRootServices} for the provided {@link URL} of the
	 * OSLC root services doc.
	 * 
	 * @param url The {@link URL} of the OSLC root services doc.
	 * @return An {@link IOslcRootServices} instance if this delegate can handle the
	 *         provided {@link URL}, <code>null</code> otherwise.
	 * @throws IOException In case of I/O error.
	 */
	IOslcRootServices getRootServices(URL url) throws IOException;
}
