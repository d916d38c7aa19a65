/*
 * Spring component that picks and builds Jama RDF clients: test accepts a friend only when its
 * type equals "JAMA" exactly (case-sensitive, and a null type fails), and createRdfRestClient then
 * builds a JamaRdfRestClient from the injected factory and services.
 */
package fr.brarivan.perseus.server.jama.oslc.services;

import fr.brarivan.perseus.server.jama.domain.api.IJamaClientFactory;
import fr.brarivan.perseus.server.jama.domain.api.IJamaLinkService;
import fr.brarivan.perseus.server.jama.domain.api.IJamaTypeMappingSearchService;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClientFactoryDelegate;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class JamaRdfRestClientFactoryDelegate implements IRdfRestClientFactoryDelegate {

	private final IJamaClientFactory jamaClientFactory;

	private final IJamaTypeMappingSearchService jamaTypeMappingSearchService;

	private final IJamaLinkService jamaLinkService;

	public JamaRdfRestClientFactoryDelegate(IJamaClientFactory jamaClientFactory, IJamaTypeMappingSearchService jamaTypeMappingSearchService, IJamaLinkService jamaLinkService) {
		this.jamaClientFactory = Objects.requireNonNull(jamaClientFactory);
		this.jamaTypeMappingSearchService = Objects.requireNonNull(jamaTypeMappingSearchService);
		this.jamaLinkService = Objects.requireNonNull(jamaLinkService);
	}
	
	@Override
	public boolean test(IOAuthFriend friend) {
		return "JAMA".equals(friend.getType());
	}

	@Override
	public IRdfRestClient createRdfRestClient(IOAuthFriend friend) {
		// Each call returns a new client that holds its own Jama client, which the caller releases
		// through close.
		return new JamaRdfRestClient(jamaClientFactory, friend, jamaTypeMappingSearchService, jamaLinkService);
	}
	
}
