/*
 * Creates accounts in three ways: linked to an OAuth2 identity, holding an encoded password, or
 * with no credentials. Each account is saved through the account repository and wrapped in a
 * Success. Every path trims the given username to form the display name, then passes the trimmed
 * text through the owner name normalizer to form the stored username. The password and
 * no-credential paths first validate the raw username with the owner name service and return its
 * failure message unchanged. The OAuth2 path skips that check and instead asks the repository for
 * a free variant of the normalized username.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.OAuth2Metadata;
import fr.brarivan.ocp.domain.boundedcontexts.account.PasswordCredentials;
import fr.brarivan.ocp.domain.boundedcontexts.account.repositories.IAccountRepository;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;
import fr.brarivan.ocp.domain.services.api.IOwnerNameNormalizer;
import fr.brarivan.ocp.domain.services.api.IOwnerNameService;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link IAccountCreationService}.
 *
 **/
@Service
public class AccountCreationService implements IAccountCreationService {

    /**
     * Saves accounts and, for OAuth2 accounts, supplies a username that is not yet taken.
     */
    private final IAccountRepository accountRepository;

    /**
     * Validates usernames, used only by the password and no-credential paths.
     */
    private final IOwnerNameService ownerNameService;

    /**
     * Hashes plain passwords before they go into password credentials.
     */
    private final PasswordEncoder passwordEncoder;

    /**
     * Turns the trimmed username into the stored username form.
     */
    private final IOwnerNameNormalizer ownerNameNormalizer;

    /**
     * Supplies the bad-request message used when a password and its confirmation differ.
     */
    private final IOCPMessageService messageService;

    /**
     * Every dependency is required; a null argument fails at construction with a
     * NullPointerException.
     */
    public AccountCreationService(IAccountRepository accountRepository, IOwnerNameService ownerNameService, PasswordEncoder passwordEncoder,
                                   IOwnerNameNormalizer ownerNameNormalizer, IOCPMessageService messageService) {
        this.accountRepository = Objects.requireNonNull(accountRepository);
        this.ownerNameService = Objects.requireNonNull(ownerNameService);
        this.passwordEncoder = Objects.requireNonNull(passwordEncoder);
        this.ownerNameNormalizer = Objects.requireNonNull(ownerNameNormalizer);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Account> createOAuthBasedAccount(ICause cause, String username, UUID roleId, String registrationId, String oauth2Id) {
        OAuth2Metadata oauth2Metadata = OAuth2Metadata.newOAuth2Metadata()
                .registrationId(registrationId)
                .oauth2Id(oauth2Id)
                .build();

        var sanitizedUsername = this.sanitize(username);
        var normalized = this.ownerNameNormalizer.normalize(sanitizedUsername);
        // The repository appends the first free numeric suffix, so "alice" becomes "alice_1" when
        // only "alice" exists, and this path does not reject a taken name.
        var uniqueUsername = this.accountRepository.getUniqueUsername(normalized);

        // The display name keeps the trimmed input while the username gets the unique normalized
        // form; a null roleId leaves the role unset, and the account starts with one OAuth2 link
        // and no password.
        Account account = Account.newAccount()
                .name(sanitizedUsername)
                .username(uniqueUsername)
                .role(roleId == null ? null : AggregateReference.to(roleId))
                .oAuth2Metadata(Set.of(oauth2Metadata))
                .passwordCredentials(Set.of())
                .build(cause);
        // The returned Success wraps the account built above, not the object that save returns.
        this.accountRepository.save(account);
        return new Success<>(account);
    }

    @Override
    public IResult<Account> createPasswordBasedAccount(ICause cause, String username, UUID roleId, String password, String passwordConfirmation) {
        IResult<Account> result = null;
        // The check runs on the untrimmed input, before sanitizing.
        IResult<String> checkOwnerNameResult = this.ownerNameService.checkOwnerName(username);
        if (checkOwnerNameResult instanceof Failure<String> failure) {
            result = new Failure<>(failure.message());
        } else if (!password.equals(passwordConfirmation)) {
            result = new Failure<>(this.messageService.badRequest());
        } else {
            // Only the encoded form reaches the credentials; the plain password is not stored.
            String encodedPassword = this.passwordEncoder.encode(password);

            PasswordCredentials passwordCredentials = PasswordCredentials.newPasswordCredentials()
                    .password(encodedPassword)
                    .build();

            var sanitizedUsername = this.sanitize(username);
            var normalized = this.ownerNameNormalizer.normalize(sanitizedUsername);
            // Unlike the OAuth2 path, the normalized username is used as is, with no suffix
            // search, and roleId is wrapped directly into a reference.
            Account account = Account.newAccount()
                    .name(sanitizedUsername)
                    .username(normalized)
                    .role(AggregateReference.to(roleId))
                    .oAuth2Metadata(Set.of())
                    .passwordCredentials(Set.of(passwordCredentials))
                    .build(cause);
            this.accountRepository.save(account);
            result = new Success<>(account);
        }
        return result;
    }

    @Override
    public IResult<Account> createAccountWithoutCredentials(ICause cause, String username, UUID roleId) {
        IResult<Account> result = null;
        // As in the password path, the owner name failure message is passed through unchanged.
        IResult<String> checkOwnerNameResult = this.ownerNameService.checkOwnerName(username);
        if (checkOwnerNameResult instanceof Failure<String> failure) {
            result = new Failure<>(failure.message());
        } else {
            var sanitizedUsername = this.sanitize(username);
            var normalized = this.ownerNameNormalizer.normalize(sanitizedUsername);
            // The account gets empty password and OAuth2 sets, so it holds neither a password nor
            // an OAuth2 link.
            Account account = Account.newAccount()
                    .name(sanitizedUsername)
                    .username(normalized)
                    .role(AggregateReference.to(roleId))
                    .passwordCredentials(Set.of())
                    .oAuth2Metadata(Set.of())
                    .build(cause);
            this.accountRepository.save(account);
            result = new Success<>(account);
        }
        return result;
    }

    /**
     * Removes only leading and trailing whitespace; inner spaces and case are left to the
     * normalizer.
     */
    private String sanitize(String name) {
        return name.trim();
    }
}
