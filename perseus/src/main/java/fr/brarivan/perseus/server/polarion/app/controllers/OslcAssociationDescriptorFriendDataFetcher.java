/*
 * Resolves the friend field of an OSLC association descriptor by matching its root services URI
 * against the stored OAuth friends and exposing the match as a DTO.
 */
package fr.brarivan.perseus.server.polarion.app.controllers;

import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Resolve the friend corresponding to the given oslc association descriptor.
 * 
 */
@QueryDataFetcher(type = "OslcAssociationDescriptor", field = "friend")
public class OslcAssociationDescriptorFriendDataFetcher implements IDataFetcherWithFieldCoordinates<OAuthFriendDTO> {

	private final IOAuthFriendRepository oauthFriendRepository;

	public OslcAssociationDescriptorFriendDataFetcher(IOAuthFriendRepository oauthFriendRepository) {
		this.oauthFriendRepository = Objects.requireNonNull(oauthFriendRepository);
	}

	@Override
	public OAuthFriendDTO get(DataFetchingEnvironment environment) {
		OslcAssociationDescriptorDTO oslcAssociationDescriptorDTO = environment.getSource();
		// The root services URI is the only link between descriptor and friend; when no friend has
		// that exact URI, the field resolves to null instead of failing.
		return this.oauthFriendRepository.findByRootServicesUri(oslcAssociationDescriptorDTO.getRootServicesURI()).map(OAuthFriendDTO::fromEntity).orElse(null);
	}
}
