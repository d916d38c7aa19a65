package fr.brarivan.ocp.infrastructure.security.oidcmapping.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamUpdateService;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.configuration.OidcTeamMapperConfiguration;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.events.OidcUserTeamMappingEvent;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api.IOidcTeamMapperService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service responsible for mapping teams based on OIDC claims.
 *
 * <p>
 * This service extracts team information from OIDC user claims and:
 * <ul>
 * <li>Uses the claim values as regex patterns matched against the organization's team names</li>
 * <li>Creates teams in the organization if they don't already exist (when configured)</li>
 * <li>Adds the user to the identified teams if not already a member</li>
 * </ul>
 * </p>
 *
 * @see OidcTeamMapperConfiguration
 * @see Team
 */
@Service
public class OidcTeamMapperService implements IOidcTeamMapperService {

    private final OidcTeamMapperConfiguration oidcTeamMapperConfiguration;

    private final IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService;

    private final IOrganizationTeamOwnershipCreationService organizationTeamOwnershipCreationService;

    private final ITeamSearchService teamSearchService;

    private final ITeamCreationService teamCreationService;

    private final ITeamUpdateService teamUpdateService;

    private final ExecuteAsSystemUserService executeAsSystemUserService;

    private final Logger logger = LoggerFactory.getLogger(OidcTeamMapperService.class);

    public OidcTeamMapperService(OidcTeamMapperConfiguration oidcTeamMapperConfiguration,
            IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService,
            IOrganizationTeamOwnershipCreationService organizationTeamOwnershipCreationService,
            ITeamSearchService teamSearchService, ITeamCreationService teamCreationService,
            ITeamUpdateService teamUpdateService, ExecuteAsSystemUserService executeAsSystemUserService) {
        this.oidcTeamMapperConfiguration = Objects.requireNonNull(oidcTeamMapperConfiguration);
        this.organizationTeamOwnershipSearchService = Objects.requireNonNull(organizationTeamOwnershipSearchService);
        this.organizationTeamOwnershipCreationService = Objects.requireNonNull(organizationTeamOwnershipCreationService);
        this.teamSearchService = Objects.requireNonNull(teamSearchService);
        this.teamCreationService = Objects.requireNonNull(teamCreationService);
        this.teamUpdateService = Objects.requireNonNull(teamUpdateService);
        this.executeAsSystemUserService = Objects.requireNonNull(executeAsSystemUserService);
    }

    @Override
    @Transactional
    public IResult<List<Team>> findAndCreateMatchingOidcTeam(OidcMapperClaimResolver oidcMapperClaimResolver, Organization organisation, UUID userAccountId) {
        // 1. Résolution des noms d’équipe à partir des claims
        List<String> valuesMatcher = resolveTargetTeamNames(oidcMapperClaimResolver);
        if (logger.isTraceEnabled()) {
            logger.trace("Resolved {} team matcher(s) from OIDC claims: {}", valuesMatcher.size(), valuesMatcher);
        }

        // 2. Application du filtre éventuel
        if (this.oidcTeamMapperConfiguration.getTeamFilterPattern().isPresent()) {
            var pattern = this.oidcTeamMapperConfiguration.getTeamFilterPattern().get();
            valuesMatcher = valuesMatcher.stream().filter(s -> pattern.matcher(s).matches()).collect(Collectors.toList());
        }
        // 3. Recherche des équipes existantes
        List<Team> orgTeams = findExistingTeams(organisation, valuesMatcher);
        if (logger.isTraceEnabled()) {
            logger.trace("Found {} existing matching team(s) in organisationId={}: {}", orgTeams.size(), organisation.getId(),
                    orgTeams.stream().map(Team::getName).collect(Collectors.toList()));
        }

        // 4. Calcul des équipes manquantes
        List<String> teamsToCreate = valuesMatcher.stream().filter(name -> orgTeams.stream().noneMatch(t -> Pattern.matches(name, t.getName())))
                .collect(Collectors.toList());
        if (logger.isTraceEnabled()) {
            logger.trace("Computed {} team(s) to create: {}", teamsToCreate.size(), teamsToCreate);
        }

        // 5. Valeur par défaut si jamais aucune équipe
        addDefaultTeamIfNecessary(organisation, teamsToCreate, orgTeams);

        // 6. Création des équipes manquantes
        Failure<List<Team>> creationFailure = createMissingTeams(teamsToCreate, orgTeams, organisation);
        if (creationFailure != null) {
            return creationFailure;
        }

        // 7. Ajout de l’utilisateur aux équipes (si nécessaire)
        IResult<List<Team>> result = addUserToTeamsIfAbsent(orgTeams, userAccountId);

        if (orgTeams.isEmpty()) {
            if (logger.isTraceEnabled()) {
                logger.trace("No value matcher found for team mapping");
            }
        }

        if (result == null) {
            result = new Success<List<Team>>(orgTeams);
        }
        return result;

    }

    /**
     * Resolves the target team names from the OIDC claim.
     */
    private List<String> resolveTargetTeamNames(OidcMapperClaimResolver resolver) {
        return resolver.resolveClaim(this.oidcTeamMapperConfiguration.getClaimKey(), this.oidcTeamMapperConfiguration.getArrayDelimiter());
    }

    /**
     * Searches for existing teams and identifies matches among predefined values.
     *
     * @param organisation the organization to work in
     * @param valuesMatcher the list of matching strings derived from OIDC claims
     * @return a list of Team objects corresponding to existing matches
     */
    private List<Team> findExistingTeams(Organization organisation, List<String> valuesMatcher) {
        List<Team> matchingTeams = new ArrayList<>();

        List<OrganizationTeamOwnership> orgTeamIdList = organizationTeamOwnershipSearchService.findAllByOrganizationName(organisation.getName());
        List<UUID> teamIds = orgTeamIdList.stream().map(OrganizationTeamOwnership::getTeam).map(AggregateReference::getId).toList();

        List<Team> orgTeamList = teamSearchService.findAllByIds(teamIds);

        for (String matcher : valuesMatcher) {
            // keep the first organisation team whose name matches the claim value, if any
            orgTeamList.stream().filter(t -> Pattern.matches(matcher, t.getName())).findFirst().ifPresentOrElse(matchingTeams::add, () -> {
            });
        }
        return matchingTeams;
    }

    /**
     * Adds the default team name to the list of teams to create if no team could be identified from
     * OIDC claims.
     */
    private void addDefaultTeamIfNecessary(Organization organisation, List<String> teamsToCreate, List<Team> existingTeams) {
        if (teamsToCreate.isEmpty() && existingTeams.isEmpty() && this.oidcTeamMapperConfiguration.getDefaultValue().isPresent()) {
            String defaultTeamName = this.oidcTeamMapperConfiguration.getDefaultValue().get();
            // check if the default team already exists in the organisation
            List<Team> existingDefaultTeams = findExistingTeams(organisation, List.of(defaultTeamName));
            if (existingDefaultTeams.isEmpty()) {
                teamsToCreate.add(defaultTeamName);
            } else {
                // If it already exists, we consider it as an existing team
                existingTeams.add(existingDefaultTeams.get(0));
            }
            if (logger.isTraceEnabled()) {
                logger.trace("No matching value found, using the default value : {}", defaultTeamName);
            }
        }
    }

    /**
     * Creates teams that don't already exist, if configured to do so. Answers the first failure, or
     * null when every team was created.
     */
    private Failure<List<Team>> createMissingTeams(List<String> teamsToCreate, List<Team> teams, Organization organisation) {
        if (!this.oidcTeamMapperConfiguration.isCreateIfAbsent()) {
            return null;
        }
        Failure<List<Team>> firstFailure = null;
        for (String teamName : teamsToCreate) {
            Failure<List<Team>> teamFailure = this.executeAsSystemUserService.execute(() -> {
                IResult<Team> result = this.teamCreationService.createTeam(new OidcUserTeamMappingEvent(UUID.randomUUID()), teamName);
                if (result instanceof Failure<Team> failure) {
                    logger.error("Error creating the team {}: {}", teamName, failure.message());
                    return new Failure<>("Error creating the team " + teamName + ": " + failure.message());
                }
                if (result instanceof Success<Team> success) {
                    Team createdTeam = success.data();
                    if (logger.isTraceEnabled()) {
                        logger.trace("Successfully created team {} with ID {}", createdTeam.getName(), createdTeam.getId());
                    }
                    // Add organization ownership to the team
                    var ownershipResult = organizationTeamOwnershipCreationService.createOrganizationTeamOwnership(new OidcUserTeamMappingEvent(UUID.randomUUID()), createdTeam.getId(),
                            organisation.getId());
                    if (ownershipResult instanceof Failure<?> ownershipFailure) {
                        logger.error("Error linking the team {} to the organization: {}", teamName, ownershipFailure.message());
                        return new Failure<>("Error linking the team " + teamName + " to the organization: " + ownershipFailure.message());
                    }
                    teams.add(createdTeam);
                }
                return null;
            });
            if (firstFailure == null) {
                firstFailure = teamFailure;
            }
        }
        return firstFailure;
    }

    /**
     * Adds the user to the teams they're not already a member of.
     */
    private IResult<List<Team>> addUserToTeamsIfAbsent(List<Team> teams, UUID userAccountId) {
        return this.executeAsSystemUserService.execute(() -> {
            for (Team team : teams) {
                // Vérification de la présence de l'utilisateur dans l'équipe cible
                boolean isMember = team.getMemberships().stream().anyMatch(m -> m.getMember().getId().equals(userAccountId));
                if (!isMember) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("User {} is not a member of team {}", userAccountId, team.getName());
                    }
                    // Utilisation du service de modification d'équipe pour ajouter le membre
                    IResult<Void> result = this.teamUpdateService.addMember(new OidcUserTeamMappingEvent(UUID.randomUUID()), team.getId(), userAccountId);
                    if (result instanceof Failure<Void> failure) {
                        logger.error("Error adding member {} to team {}: {}", userAccountId, team.getName(), failure.message());
                        return new Failure<>("Error adding member " + userAccountId + " to team " + team.getName() + ": " + failure.message());
                    }
                    if (logger.isTraceEnabled()) {
                        logger.trace("User {} successfully added to team {}", userAccountId, team.getName());
                    }
                }
            }
            return null;
        });
    }

    @Override
    public boolean mapperConfigured() {
        return this.oidcTeamMapperConfiguration.getClaimKey() != null;
    }
}
