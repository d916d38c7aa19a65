/*
 * Resolves the GraphQL inUse field of an OAuthFriend by logging who asked about which friend
 * server, then answering true when the association repository holds at least one association for
 * that friend's key.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * GraphQL data fetcher for the {@code OAuthFriend.inUse} field.
 *
 */
@QueryDataFetcher(type = "OAuthFriend", field = "inUse")
public class OAuthFriendInUseDataFetcher  implements IDataFetcherWithFieldCoordinates<Boolean>  {

    private static final Logger LOG = LoggerFactory.getLogger(OAuthFriendInUseDataFetcher.class);
    
    private final IOslcAssociationRepository oslcAssociationRepository;

    public OAuthFriendInUseDataFetcher(IOslcAssociationRepository oslcAssociationRepository) {
    	// Rejecting a null repository here makes a missing dependency fail at construction rather
    	// than on the first query.
    	this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
    }
    
    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // The source is the parent OAuthFriend object already resolved, so it must be an
        // OAuthFriendDTO.
        OAuthFriendDTO friendDTO = environment.getSource();
        String rootServicesURI = friendDTO.getRootServicesURI();
        // The guard skips formatting and reading the security context when info logging is off.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - GraphQL Query inUse issued for friend server at '%s'",  //$NON-NLS-1$
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    rootServicesURI));
        }
        
        // An empty result gives false; one or more associations gives true.
        return !this.oslcAssociationRepository.getByFriendKey(friendDTO.getKey()).isEmpty();
    }

}
