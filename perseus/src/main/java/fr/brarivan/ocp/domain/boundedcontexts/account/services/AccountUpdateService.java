/*
 * Changes existing accounts looked up by exact username: adding an OAuth2 link, switching
 * enablement, or replacing the active password. Each method starts from a not-found Failure and
 * fetches the account. It then lets the account apply the change with the given cause, saves it
 * through the repository, and only then returns an empty Success. Nothing is written when the
 * username matches no account.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.OAuth2Metadata;
import fr.brarivan.ocp.domain.boundedcontexts.account.PasswordCredentials;
import fr.brarivan.ocp.domain.boundedcontexts.account.repositories.IAccountRepository;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link IAccountUpdateService}.
 *
 **/
@Service
public class AccountUpdateService implements IAccountUpdateService {

    /**
     * Loads accounts by username and saves them after each change.
     */
    private final IAccountRepository accountRepository;

    /**
     * Encodes the new password before it is stored.
     */
    private final PasswordEncoder passwordEncoder;

    /**
     * Supplies the not-found and bad-request messages.
     */
    private final IOCPMessageService messageService;

    public AccountUpdateService(IAccountRepository accountRepository, PasswordEncoder passwordEncoder, IOCPMessageService messageService) {
        this.accountRepository = Objects.requireNonNull(accountRepository);
        this.passwordEncoder = Objects.requireNonNull(passwordEncoder);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> addOAuth2Metadata(ICause cause, String username, String registrationId, String oauth2Id) {
        // This failure stays the answer when no account has this username.
        IResult<Void> result = new Failure<>(this.messageService.notFound());
        Optional<Account> optionalAccount = this.accountRepository.findByUsername(username);
        if (optionalAccount.isPresent()) {
            Account account = optionalAccount.get();
            OAuth2Metadata oAuth2Metadata = OAuth2Metadata.newOAuth2Metadata()
                    .registrationId(registrationId)
                    .oauth2Id(oauth2Id)
                    .build();
            // The link is added to the loaded account, and the whole account is then saved, so the
            // new link is stored along with it.
            account.addOAuth2Metadata(cause, oAuth2Metadata);
            this.accountRepository.save(account);
            result = new Success<>(null);
        }
        return result;
    }

    @Override
    public IResult<Void> editAccountEnablement(ICause cause, String username, boolean enabled) {
        IResult<Void> result = new Failure<>(this.messageService.notFound());
        Optional<Account> optionalAccount = this.accountRepository.findByUsername(username);
        if (optionalAccount.isPresent()) {
            Account account = optionalAccount.get();
            // The flag is applied and saved even when it already has this value; no comparison is
            // made here.
            account.updateEnablement(cause, enabled);
            this.accountRepository.save(account);
            result = new Success<>(null);
        }
        return result;
    }

    @Override
    public IResult<Void> resetAccountPassword(ICause cause, String username, String password, String passwordConfirmation) {
        // There are three failure outcomes. An unknown username gives not found, and differing
        // passwords give bad request. An account with no password credentials also gets the
        // not-found failure, since neither branch below replaces it.
        IResult<Void> result = new Failure<>(this.messageService.notFound());
        Optional<Account> optionalAccount = this.accountRepository.findByUsername(username);
        if (optionalAccount.isPresent()) {
            Account account = optionalAccount.get();
            if (!password.equals(passwordConfirmation)) {
                result = new Failure<>(this.messageService.badRequest());
            } else if (!account.getPasswordCredentials().isEmpty()) {
                Set<PasswordCredentials> updatedCredentials = new HashSet<>();
                Set<PasswordCredentials> existingPasswords = account.getPasswordCredentials();
                // Keeps the credentials whose isActive() is false and drops the rest, so an
                // account with one active and two inactive entries ends with those two plus the
                // new one.
                existingPasswords.stream()
                        .filter(credentials -> !credentials.isActive())
                        .forEach(updatedCredentials::add);
                String encodedPassword = this.passwordEncoder.encode(password);
                PasswordCredentials passwordCredentials = PasswordCredentials.newPasswordCredentials()
                        .password(encodedPassword)
                        .build();
                updatedCredentials.add(passwordCredentials);
                // The rebuilt set replaces the account's credentials as a whole.
                account.updatePasswordCredentials(cause, updatedCredentials);
                this.accountRepository.save(account);
                result = new Success<>(null);
            }
        }
        return result;
    }
}
