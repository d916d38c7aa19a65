/*
 * Builds a report of the projects that use a given OAuth friend server. The key argument selects
 * the OSLC associations for that friend. Each association's project id is resolved through the
 * project repository, and the resulting project names are wrapped in an
 * OAuthFriendConnectionReport for the Viewer field. Nothing is written, so the report reflects the
 * repositories at query time.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;
import fr.brarivan.perseus.server.services.api.dto.OAuthFriendConnectionReport;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.domain.boundedcontexts.project.repositories.IProjectRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

@QueryDataFetcher(type = "Viewer", field = "oauthFriendConnectionReport")
public class OAuthFriendConnectionReportDataFetcher implements IDataFetcherWithFieldCoordinates<OAuthFriendConnectionReport> {
    private static final Logger LOG = LoggerFactory.getLogger(OAuthFriendConnectionReportDataFetcher.class);

    private final IProjectRepository projectRepository;
    private final IOslcAssociationRepository oslcAssociationRepository;

    public OAuthFriendConnectionReportDataFetcher(IProjectRepository projectRepository, IOslcAssociationRepository oslcAssociationRepository) {
        this.projectRepository = Objects.requireNonNull(projectRepository);
        this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
    }

    @Override
    public OAuthFriendConnectionReport get(DataFetchingEnvironment environment) throws Exception {

        // The friend key is used exactly as given; if the repository finds no associations for it,
        // the report simply lists no projects.
        String oauthFriendKey = environment.getArgument("key"); //$NON-NLS-1$

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - GraphQL Query %s issued for friend server '%s'", //$NON-NLS-1$
                    SecurityContextHolder.getContext().getAuthentication().getName(), "oauthFriendConnectionReport", oauthFriendKey)); //$NON-NLS-1$
        }
        // Names follow the order of the associations returned, and toList keeps repeats, so a
        // project with two associations appears twice. An association whose project is not found
        // makes orElseThrow raise NoSuchElementException, which fails the whole field.
        return new OAuthFriendConnectionReport(oslcAssociationRepository.getByFriendKey(oauthFriendKey).stream()
                .map(association -> projectRepository.findById(association.getProjectId()).orElseThrow().getName())
                .toList());
    }

}
