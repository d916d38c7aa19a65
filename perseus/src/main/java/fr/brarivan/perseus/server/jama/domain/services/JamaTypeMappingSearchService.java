/*
 * Serves type information for a Jama server reached through an OAuth friend. It covers the live
 * list of types fetched from that server, and the stored mappings from Jama type ids to OSLC type
 * URIs read from the repository. Only getAvailableJamaTypes talks to the remote server: it
 * resolves the friend by key, opens a client for that friend and releases it after one call. The
 * other two methods read only the repository. All three collaborators must be non-null when the
 * service is built.
 */
package fr.brarivan.perseus.server.jama.domain.services;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClient;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClientFactory;
import fr.brarivan.perseus.server.jama.domain.api.IJamaTypeMappingSearchService;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.JamaTypeMapping;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.repository.IJamaTypeMappingRepository;
import fr.brarivan.perseus.server.jama.dto.JamaTypeDTO;
import fr.brarivan.perseus.server.jama.dto.JamaTypeMappingDTO;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public final class JamaTypeMappingSearchService implements IJamaTypeMappingSearchService {
	private final IOAuthFriendService friendService;
	private final IJamaTypeMappingRepository jamaTypeMappingRepository;
	private final IJamaClientFactory jamaClientFactory;

	public JamaTypeMappingSearchService(IOAuthFriendService friendService, IJamaTypeMappingRepository jamaTypeMappingRepository,
			IJamaClientFactory jamaClientFactory) {
		this.friendService = Objects.requireNonNull(friendService);
		this.jamaTypeMappingRepository = Objects.requireNonNull(jamaTypeMappingRepository);
		this.jamaClientFactory = Objects.requireNonNull(jamaClientFactory);
	}

	@Override
	public List<JamaTypeDTO> getAvailableJamaTypes(String oauthFriendKey) throws IOException, AuthenticationRequired {
		// When no friend matches the key, the bare orElseThrow throws NoSuchElementException, not
		// AuthenticationRequired.
		IOAuthFriend friend = friendService.findFriendByKey(oauthFriendKey).orElseThrow();
		// Try-with-resources closes the client even when getTypes throws, so each request opens
		// and releases its own client.
		try (IJamaClient jamaClient = jamaClientFactory.createJamaClient(friend)) {
			return jamaClient.getTypes();
		}
	}

	@Override
	public List<JamaTypeMappingDTO> getJamaTypeMappings(final String friendUri) {
		final List<JamaTypeMappingDTO> res = new ArrayList<>();
		// Each entity is copied field by field into a DTO; a friend with no mappings gives an
		// empty, mutable list rather than null.
		jamaTypeMappingRepository.findAllByFriendUri(friendUri)
				.forEach(jtm -> res.add(
						new JamaTypeMappingDTO(jtm.getId(), jtm.getFriendUri(), jtm.getJamaTypeId(), jtm.getJamaTypeLabel(), jtm.getOslcTypeUri())));
		return res;
	}

	@Override
	public Optional<String> getOslcTypeURI(String friendUri, JamaTypeDTO jamaType) {
		// Only the type's id is used in the lookup, so key, display and image play no part; the
		// result is empty when no mapping exists for that friend and id.
		return jamaTypeMappingRepository.findByFriendUriAndJamaTypeId(friendUri, jamaType.id()).map(JamaTypeMapping::getOslcTypeUri);
	}
}
