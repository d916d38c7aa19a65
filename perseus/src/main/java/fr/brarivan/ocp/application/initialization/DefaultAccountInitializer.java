/*
 * Creates the built-in "system" and "admin" accounts once the role named "Server Admin" has been
 * created, and links both to that role. onServerAdminRoleCreatedEvent receives each
 * RoleCreatedEvent after the publishing transaction commits, filters on the role name and hands
 * the role id to initializeDefaultAccounts, which runs in a fresh transaction. Each account is
 * created only when the owner-name check for its name returns Success. The admin password comes
 * from configuration or, when that is absent or blank, from the password generator.
 */
package fr.brarivan.ocp.application.initialization;

import fr.brarivan.ocp.application.initialization.api.IPasswordGenerator;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.RoleCreatedEvent;
import fr.brarivan.ocp.domain.services.api.IOwnerNameService;

import java.time.Instant;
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
 * Initializer for the default account of a server.
 *
 */
@Service
public class DefaultAccountInitializer {

    private final Logger logger = LoggerFactory.getLogger(DefaultAccountInitializer.class);
    private final Environment environment;
    private final IPasswordGenerator passwordGenerator;
    private final IOwnerNameService ownerNameService;
    private final IAccountCreationService accountCreationService;

    public DefaultAccountInitializer(Environment environment, IPasswordGenerator passwordGenerator, IOwnerNameService ownerNameService, IAccountCreationService accountCreationService) {
        this.environment = Objects.requireNonNull(environment);
        this.passwordGenerator = Objects.requireNonNull(passwordGenerator);
        this.ownerNameService = Objects.requireNonNull(ownerNameService);
        this.accountCreationService = Objects.requireNonNull(accountCreationService);
    }

    /**
     * A transactional event listener runs after the publishing transaction has committed by
     * default, so a new transaction is needed for the account writes to be persisted.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onServerAdminRoleCreatedEvent(RoleCreatedEvent event) {
        // Any other role creation is ignored; the name must match exactly, including case and the
        // space, as in the role list of DefaultRoleInitializer.
        if ("Server Admin".equals(event.role().getName())) {
            this.initializeDefaultAccounts(event.role().getId());
        }
    }

    private void initializeDefaultAccounts(UUID roleId) {
        Instant now = Instant.now();
        // One request, with a random id and the role id, is the cause for both account creations.
        DefaultAccountCreationRequest cause = new DefaultAccountCreationRequest(UUID.randomUUID(), roleId, now);

        // A result other than Success skips only the system account; the admin account is still
        // attempted.
        if (this.ownerNameService.checkOwnerName("system") instanceof Success) {
            this.accountCreationService.createAccountWithoutCredentials(cause, "system", roleId);
        }

        String adminPassword = this.environment.getProperty("obeocloudplatform.admin.password");
        if (this.ownerNameService.checkOwnerName("admin") instanceof Success) {
            boolean generatedPassword = false;
            // An empty or whitespace-only property counts as unset, so a value of "  " leads to a
            // generated password.
            if (adminPassword == null || adminPassword.isBlank()) {
                adminPassword = this.passwordGenerator.generatePassword();
                generatedPassword = true;
            }
            // The same value is given for both password arguments.
            IResult<Account> adminAccountCreationResult = this.accountCreationService.createPasswordBasedAccount(cause, "admin", roleId, adminPassword, adminPassword);

            // A failed creation logs nothing.
            if (adminAccountCreationResult instanceof Success) {
                // Only a generated password is logged, since it cannot be known otherwise
                if (generatedPassword) {
                    logger.info("The \"admin\" account has been created with the password {}", adminPassword);
                } else {
                    logger.info("The \"admin\" account has been created with the configured password");
                }
            }
        }
    }
}
