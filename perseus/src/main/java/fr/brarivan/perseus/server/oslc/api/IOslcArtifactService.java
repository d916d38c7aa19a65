/*
 * Contract for fetching, refreshing and updating OSLC artifacts and the external resources linked
 * to model objects. Fetch and update calls return IRdfRestClient results, while
 * refreshOslcArtifacts answers with a payload for the listed URLs of one project. Instances are
 * obtained per user token and optional external configuration through
 * IOslcArtifactServiceProvider.
 */
package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.oslc.api.graphql.AbstractOslcCompactResourceFetchResult;
import fr.brarivan.perseus.server.oslc.services.OslcArtifactFetcher;
import fr.brarivan.perseus.server.oslc.util.RdfModel;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.domain.services.IResult;

public interface IOslcArtifactService {

	/**
	 *
	 * @param artifactUrl    BASE64 encoded Resource URL.
	 * @param representation The representation to use to fetch the artifact URL.
	 * @return The result of the fetch.
	 */
	IRdfRestClient.IRdfResult fetchOslcArtifact(String artifactUrl, OslcArtifactFetcher.OslcArtifactRepresentation representation);

	Collection<AbstractOslcCompactResourceFetchResult> fetchCompactResources(List<String> artifactUrls);

	IRdfRestClient.IRdfResult updateOslcArtifact(RdfModel rdfModel, Optional<String> optConfigUri);

	IPayload refreshOslcArtifacts(UUID projectId, List<String> artifactUrls);

	Collection<SingleFriendArtifactSet> findOslcArtifactsByFriend(List<String> qnames);

	Map<UUID, IResult<IMOExtResource>> updateBacklinks(IModelOslcLinksInput input, List<IMOExtResource> extResources);

	List<IExtResource> updateExtResources(IModelOslcLinksInput input, Collection<IExtResource> rdfExtResources);

	/**
	 * Callers must handle the checked MalformedURLException this method declares.
	 */
	IRdfRestClient.IRdfResult updateSingleExtResource(IExtResource extResource) throws MalformedURLException;

}
