/*
 * On application startup, when no organization exists yet, creates one default organization and
 * moves existing data under it. onApplicationEvent checks the organization count and looks up the
 * "system" account. Only if that account is found does it run initializeDefaultOrganization under
 * a system authentication, restoring the caller's security context in a finally block.
 * initializeDefaultOrganization first runs RolesMigrator, then stops unless an enabled,
 * non-reserved account holds the Administrator role. Otherwise it saves the organization and adds
 * non-reserved accounts as members, giving Administrator holders the "admin" organization role. It
 * then creates organization ownerships for every team and project and deletes all old project and
 * account-team ownership rows, all inside the @Transactional boundary of onApplicationEvent.
 */
package fr.brarivan.perseus.server.services.organization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.repositories.IAccountRepository;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountRole;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IAccountRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IAccountTeamOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationProjectOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationTeamOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.ITeamRepository;
import fr.brarivan.perseus.server.common.security.PerseusSystemUser;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.repositories.IProjectRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DefaultOrganizationInitializer {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultOrganizationInitializer.class);

    /**
     * Accounts with these exact, case-sensitive names are never made members and never satisfy the
     * administrator check, even if they hold the Administrator role.
     */
    private static final List<String> RESERVED_ACCOUNT_NAMES = List.of("admin", "system");

    private final IOrganizationRepository orgRepo;

    private final IOrganizationTeamOwnershipRepository orgTeamOwnershipRepo;

    private final IOrganizationProjectOwnershipRepository orgProjectOwnershipRepo;

    private final IProjectOwnershipRepository projectOwnershipRepo;

    private final IAccountTeamOwnershipRepository accountTeamOwnershipRepository;

    private final ITeamRepository teamRepo;

    private final IRoleRepository roleRepo;

    private final IProjectRepository projectRepo;

    private final IAccountSearchService accountSearchService;

    private final RolesMigrator rolesMigrator;

    private final IAccountRepository accountRepository;

    private final IAccountRoleRepository accountRoleRepository;

    /**
     * Name of the created organization, injected from the perseus.default.org.name property; the
     * constructor throws NullPointerException if it is null.
     */
    private final String defaultOrgName;

    public DefaultOrganizationInitializer(IOrganizationRepository orgRepo, IOrganizationTeamOwnershipRepository orgTeamOwnershipRepo,
            IOrganizationProjectOwnershipRepository orgProjectOwnershipRepo, IProjectOwnershipRepository projectOwnershipRepo,
            IAccountTeamOwnershipRepository accountTeamOwnershipRepository, ITeamRepository teamRepo, IRoleRepository roleRepo,
            IProjectRepository projectRepo, IAccountSearchService accountSearchService, RolesMigrator rolesMigrator,
            IAccountRepository accountRepository, IAccountRoleRepository accountRoleRepository, @Value("${perseus.default.org.name}") String defaultOrgName) {
        this.orgRepo = Objects.requireNonNull(orgRepo);
        this.orgTeamOwnershipRepo = Objects.requireNonNull(orgTeamOwnershipRepo);
        this.orgProjectOwnershipRepo = Objects.requireNonNull(orgProjectOwnershipRepo);
        this.projectOwnershipRepo = Objects.requireNonNull(projectOwnershipRepo);
        this.accountTeamOwnershipRepository = Objects.requireNonNull(accountTeamOwnershipRepository);
        this.teamRepo = Objects.requireNonNull(teamRepo);
        this.roleRepo = Objects.requireNonNull(roleRepo);
        this.projectRepo = Objects.requireNonNull(projectRepo);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.rolesMigrator = Objects.requireNonNull(rolesMigrator);
        this.accountRepository = Objects.requireNonNull(accountRepository);
        this.accountRoleRepository = Objects.requireNonNull(accountRoleRepository);
        this.defaultOrgName = Objects.requireNonNull(defaultOrgName);
    }

    @EventListener(ApplicationReadyEvent.class)
    @Transactional
    public void onApplicationEvent() {
        LOG.info("Checking default organization");
        // Any existing organization, whatever its name, skips the whole initialization, so once
        // one organization is saved, later startups do nothing here.
        if (this.orgRepo.count() == 0) {
            // We will security elevate thanks to the PerseusSystemUser
            // Ensure that the security context is set back to its initial status before returning.
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // The saved authentication is put back even if initialization throws, so the elevated
            // system identity does not stay on the startup thread.
            try {
                // If no account named "system" exists, nothing is created, no organization is
                // saved, and the next startup checks again.
                this.accountSearchService.findByUsername("system").ifPresent(systemAccount -> this.initializeDefaultOrganization(systemAccount));
            } finally {
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
        } else {
            LOG.info("Default organization exists");
        }
    }

    protected void initializeDefaultOrganization(Account systemAccount) {
        LOG.info("Default organization is missing, it will be created.");

        // The principal carries only the system account id, with empty credentials and no
        // authorities; this three-argument token is marked authenticated.
        Authentication systemAuthentication = new UsernamePasswordAuthenticationToken(new PerseusSystemUser(systemAccount.getId()), List.of(), List.of());
        SecurityContextHolder.getContext().setAuthentication(systemAuthentication);

        // First migrate Roles if required.
        this.rolesMigrator.migrateRoles();

        // Create default organization
        Role adminRole = this.roleRepo.findByName("Administrator")
                .orElseThrow(() -> new IllegalStateException(String.format("Illegal database state: Role '%s' is missing.", "Administrator")));

        // Because migrateRoles has already run, accounts it promoted from their tokens are seen as
        // Administrator holders by hasRole here and below.
        List<Account> accounts = this.accountRepository.findAll();
        // Needs at least one account that holds Administrator, is not reserved and is enabled. For
        // example, if only "admin" holds Administrator, the method logs an error and returns
        // without an organization, and the next startup retries because the count is still zero.
        // hasRole issues one repository query per account checked.
        if (accounts.stream().filter(account -> this.hasRole(account, adminRole) && !this.isReserved(account) && account.isEnabled()).findAny().isEmpty()) {
            // Do not create the default organization.
            LOG.error(String.format(
                    "No project administrator user account found, unable to create the default organization. Please assign the '%s' role to a user account and restart the server.",
                    "Administrator"));
            return;
        }

        // One random id serves as the cause for every build and update below, so all events of
        // this run share it.
        UUID trtId = UUID.randomUUID();
        ICause cause = () -> trtId;
        Organization defaultOrg = Organization.newOrganization().name(this.defaultOrgName).build(cause);
        this.orgRepo.save(defaultOrg);
        LOG.info("Default organization created.");

        // Reloaded by id so that membership changes apply to the stored instance; Optional.get
        // throws NoSuchElementException if the row is not found.
        Organization savedOrg = this.orgRepo.findById(defaultOrg.getId()).get();

        // We assign accounts as members
        List<UUID> accountIdsToAssign = accounts.stream().filter(account -> !this.isReserved(account)).map(Account::getId).toList();
        // Admins are non-reserved Administrator holders, whether enabled or not; they are also in
        // accountIdsToAssign.
        List<Account> adminAccountsToAssign = accounts.stream().filter(account -> !this.isReserved(account) && this.hasRole(account, adminRole)).toList();

        // Members are added before organization roles are set, so each admin id is already a
        // member when it is given the "admin" role.
        savedOrg.addMembers(cause, accountIdsToAssign);
        adminAccountsToAssign.forEach(adminAccount -> {
            savedOrg.updateOrganizationRole(cause, adminAccount.getId(), "admin");
        });
        final Organization savedDefault = this.orgRepo.save(savedOrg);
        // Admins are subtracted from the member count: 5 non-reserved accounts of which 2 hold
        // Administrator log 3 members and 2 admins.
        LOG.info(String.format("%d accounts assigned as members of default organization.", accountIdsToAssign.size() - adminAccountsToAssign.size()));
        LOG.info(String.format("%d accounts assigned as admins of default organization.", adminAccountsToAssign.size()));

        // We migrate team ownership
        List<Team> teams = this.teamRepo.findAll();
        // Creates one ownership per team, each owned by the id of the organization returned by
        // save.
        List<OrganizationTeamOwnership> teamOwnerships = teams.stream()
                .map(team -> OrganizationTeamOwnership.newOrganizationTeamOwnership().owner(AggregateReference.to(savedDefault.getId()))
                        .team(AggregateReference.to(team.getId())).build(cause))
                .toList();
        this.orgTeamOwnershipRepo.saveAll(teamOwnerships);
        LOG.info(String.format("%d team ownerships moved to default organization.", teams.size()));

        // We migrate projects
        List<Project> projects = this.projectRepo.findAll();
        List<OrganizationProjectOwnership> projectOwnerships = projects.stream()
                .map(project -> OrganizationProjectOwnership.newOrganizationProjectOwnership().owner(AggregateReference.to(savedDefault.getId()))
                        .project(AggregateReference.to(project.getId())).build(cause))
                .toList();
        this.orgProjectOwnershipRepo.saveAll(projectOwnerships);
        // Clears every old project ownership row, not only those of the projects just read, after
        // organization ownerships have been saved.
        this.projectOwnershipRepo.deleteAll();
        LOG.info(String.format("%d project ownerships moved to default organization.", projects.size()));

        // We migrate accounts' team ownership.
        this.accountTeamOwnershipRepository.deleteAll();
        // This logs the team count again; it is not the number of account team ownership rows
        // deleted.
        LOG.info(String.format("%d team ownerships moved to default organization.", teams.size()));

        LOG.info("Default organization initialization finished.");
    }

    /**
     * Compares role ids over all role rows of the account; an account with no role rows gives
     * false.
     */
    protected boolean hasRole(Account account, Role role) {
        return this.accountRoleRepository.findAllByAccountId(account.getId()).stream().anyMatch(accountRole -> accountRole.getRole().getId().equals(role.getId()));
    }

    private boolean isReserved(Account account) {
        return RESERVED_ACCOUNT_NAMES.contains(account.getName());
    }

}
