/*
 * Creates the default system and admin accounts once the Server Admin role has been created,
 * reacting to that role's creation event after its transaction commits. The system account gets no
 * credentials. The admin account gets its password from configuration, or from the password
 * generator when none is set. Each account is created only if no account with that username exists
 * yet, so later runs leave existing accounts alone.
 */
package fr.brarivan.ocp.application.initialization;

import fr.brarivan.ocp.application.initialization.api.IPasswordGenerator;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.RoleCreatedEvent;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Service used to create the {@code admin} and {@code system} default accounts.
 *
 */
@Service
public class DefaultAccountInitializer {

    private final Logger logger = LoggerFactory.getLogger(DefaultAccountInitializer.class);

    private final Environment environment;

    private final IPasswordGenerator passwordGenerator;

    private final IAccountSearchService accountSearchService;

    private final IAccountCreationService accountCreationService;

    public DefaultAccountInitializer(Environment environment, IPasswordGenerator passwordGenerator,
            IAccountSearchService accountSearchService, IAccountCreationService accountCreationService) {
        this.environment = Objects.requireNonNull(environment);
        this.passwordGenerator = Objects.requireNonNull(passwordGenerator);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.accountCreationService = Objects.requireNonNull(accountCreationService);
    }

    /**
     * A transactional event listener runs after the publishing transaction has committed, so
     * REQUIRES_NEW gives the account writes a transaction of their own instead of relying on the
     * finished one.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onServerAdminRoleCreatedEvent(RoleCreatedEvent event) {
        // Only a role named exactly Server Admin triggers account creation; events for other roles
        // are ignored. That role's id becomes the role of both accounts.
        if ("Server Admin".equals(event.role().getName())) {
            this.initializeDefaultAccounts(event.role().getId());
        }
    }

    private void initializeDefaultAccounts(UUID roleId) {
        // Both account creations share this cause, and each invocation gets a fresh random id.
        DefaultAccountCreationRequest cause = new DefaultAccountCreationRequest(UUID.randomUUID());

        // Create the system account if necessary
        if (this.accountSearchService.findByUsername("system").isEmpty()) {
            this.accountCreationService.createAccountWithoutCredentials(cause, "system", roleId);
        }

        // The property is read even when admin already exists; a null or blank value means no
        // password was configured.
        String adminPassword = this.environment.getProperty("obeocloudplatform.admin.password");
        if (this.accountSearchService.findByUsername("admin").isEmpty()) {
            // Generate the password if necessary
            boolean generatedPassword = false;
            // Example: if the property is unset (null) or set to spaces (blank), a generated
            // password is used and flagged so that it gets logged.
            if (adminPassword == null || adminPassword.isBlank()) {
                adminPassword = this.passwordGenerator.generatePassword();
                generatedPassword = true;
            }

            // The same password value is passed for both password arguments of the creation
            // service.
            IResult<Account> adminAccountCreationResult = this.accountCreationService.createPasswordBasedAccount(cause, "admin", roleId,
                    adminPassword, adminPassword);
            // A result other than Success produces no log line and no exception here.
            if (adminAccountCreationResult instanceof Success) {
                // Only a generated password is shown, since nobody else knows it
                if (generatedPassword) {
                    this.logger.info("The \"admin\" account has been created with the password {}", adminPassword);
                } else {
                    this.logger.info("The \"admin\" account has been created");
                }
            }
        }
    }
}
