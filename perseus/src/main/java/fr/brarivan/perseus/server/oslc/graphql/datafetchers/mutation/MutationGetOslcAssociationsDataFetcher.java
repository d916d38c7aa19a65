/*
 * Handles the getOslcAssociations GraphQL mutation, which returns the OSLC associations of a
 * project, optionally narrowed to a domain and to resource types. get maps the input and runs
 * query inside the exception wrapper. An AuthenticationRequired becomes the payload built by the
 * authentication handler, and any other exception becomes an ErrorPayload. query splits
 * associations by whether a service provider is present, filters the reachable ones, and names the
 * friends of unreachable ones in a connection report carried by the success payload.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.oauth.api.IAuthenticationRequiredHandler;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationService;
import fr.brarivan.perseus.server.oslc.api.graphql.GetOslcAssociationsInput;
import fr.brarivan.perseus.server.oslc.api.graphql.GetOslcAssociationsSuccessPayload;
import fr.brarivan.perseus.server.oslc.dto.AbstractOslcAssociationDTO;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

@MutationDataFetcher(type = "Mutation", field = "getOslcAssociations")
public class MutationGetOslcAssociationsDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationGetOslcAssociationsDataFetcher.class);

    /**
     * Collaborators are field-injected by Spring after the no-argument constructor runs, so none
     * of them is set inside the constructor.
     */
    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private IExceptionWrapper exceptionWrapper;

    @Autowired
    private IOslcAssociationService oslcAssociationService;

    @Autowired
    private IAuthenticationRequiredHandler oauthExceptionHandler;

    public MutationGetOslcAssociationsDataFetcher() {
        super();
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) {
        Object argument = environment.getArgument("input");
        var input = this.objectMapper.convertValue(argument, GetOslcAssociationsInput.class);

        return this.exceptionWrapper.wrap(() -> {
            try {
                return query(input);
            } catch (AuthenticationRequired exception) {
                return this.oauthExceptionHandler.toPayload(exception, input.id());
            } catch (Exception e) {
                // When the exception has no message, String.valueOf(e) falls back to its toString,
                // so the error text still names the exception class.
                return e.getMessage() != null ? new ErrorPayload(input.id(), e.getMessage()) : new ErrorPayload(input.id(), String.valueOf(e));
            }
        }, input);

    }

    private IPayload query(GetOslcAssociationsInput input) throws AuthenticationRequired {
        List<OslcAssociationDTO> associations = new ArrayList<>();
        List<OslcAssociationDTO> unReachableAssociations = new ArrayList<>();

        if (LOG.isInfoEnabled()) {
            LOG.info("%s - Request '%s' in project '%s' to get OSLC Associations for domain '%s' submitted.".formatted(
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(),
                    input.projectId(),
                    input.domain()
            ));
        }

        // An association without a service provider is treated as unreachable. It is left out of
        // the returned list and only contributes its friend's name to the connection report.
        for (OslcAssociationDTO oslcAssociationDTO : this.oslcAssociationService.getOslcAssociations(input.projectId())) {
            if (oslcAssociationDTO.getServiceProvider() != null) {
                associations.add(oslcAssociationDTO);
            } else {
                unReachableAssociations.add(oslcAssociationDTO);
            }
        }
        // With a domain given, an association is kept when at least one of its services has a
        // domain whose toString equals it exactly; a null domain skips the filter. The provider
        // null check repeats what the split above already guarantees.
        if (input.domain() != null) {
            associations = associations.stream().filter(
                    association ->association.getServiceProvider() != null
                            && association.getServiceProvider().getServices().stream().anyMatch(
                                    service -> input.domain().equals(service.getDomain().toString()))).toList();
        }
        // A null list skips this filter. Otherwise an association stays when any selection or
        // creation dialog of any service declares a resource type whose string form is in the
        // list. An empty list keeps nothing: resourceTypeURIs [] turns five reachable associations
        // into zero.
        if (input.resourceTypeURIs() != null) {
            associations = associations.stream().filter(
                            association -> association.getServiceProvider() != null
                                    && association.getServiceProvider().getServices().stream()
                                    .anyMatch(service -> service.getSelectionDialogs().stream().anyMatch(
                                            dialog -> dialog.getResourceTypes().stream().anyMatch(
                                                    type -> input.resourceTypeURIs().contains(type.toString())))
                                            || service.getCreationDialogs().stream().anyMatch(
                                            dialog -> dialog.getResourceTypes().stream().anyMatch(
                                                    type -> input.resourceTypeURIs().contains(type.toString()))))
                    ).toList();
        }

        String connectionReport = null;
        if (!unReachableAssociations.isEmpty()) {
            // Names are collected into a set, so two unreachable associations of the same friend
            // count once. The set's iteration order is unspecified, so the joined names may appear
            // in any order.
            Set<String> unReachableFriends = unReachableAssociations.stream().map(AbstractOslcAssociationDTO::getOauthFriend).map(OAuthFriendDTO::getName).collect(Collectors.toSet());
            // The plural s is added only for more than one distinct friend. Friends alpha and beta
            // give 'Could not contact friends: ' followed by both names, while alpha alone gives
            // 'Could not contact friend: alpha'.
            connectionReport = "Could not contact friend%s: %s".formatted(unReachableFriends.size() > 1 ? 's' : "", unReachableFriends.stream().collect(Collectors.joining(", ")).toString());
        }

        // A non-null report makes the outcome log at warn level, even though a success payload is
        // still returned.
        if (connectionReport != null) {
            LOG.warn("%s - Request '%s' in project '%s' to get OSLC Associations for domain '%s' returns %d associations. %s".formatted(
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(),
                    input.projectId(),
                    input.domain(),
                    associations.size(),
                    connectionReport
            ));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("%s - Request '%s' in project '%s' to get OSLC Associations for domain '%s' returns %d associations.".formatted(
                        SecurityContextHolder.getContext().getAuthentication().getName(),
                        input.id(),
                        input.projectId(),
                        input.domain(),
                        associations.size()
                ));
            }
        }

		// The report stays null when every association had a service provider.
		return new GetOslcAssociationsSuccessPayload(input.id(), associations, connectionReport);
    }
}
