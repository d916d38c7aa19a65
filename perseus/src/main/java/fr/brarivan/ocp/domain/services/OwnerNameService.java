/*
 * Decides whether a candidate owner name can be used, returning a Failure carrying a message or a
 * Success carrying the availability message. The name is first checked against both account
 * usernames and organization names, then tested locally for blankness, length and membership in a
 * reserved list. Checks run in a fixed order and the first one that matches picks the message.
 */
package fr.brarivan.ocp.domain.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.repositories.IAccountRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationRepository;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;
import fr.brarivan.ocp.domain.services.api.IOwnerNameService;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

@Service
public class OwnerNameService implements IOwnerNameService {

    /**
     * Matched exactly and case-sensitively by List.contains, so "Settings" is not caught by
     * "settings".
     */
    private static final List<String> RESERVED_NAMES = List.of(
        "projects",
        "organizations",
        "project",
        "organization",
        "settings",
        "help",
        "terms",
        "login",
        "logout",
        "new",
        "upload",
        "oauth2",
        "teams",
        "accounts",
        "licenses",
        "account",
        "license",
        "ai"
    );

    private final IAccountRepository accountRepository;

    private final IOrganizationRepository organizationRepository;

    private final IOCPMessageService messageService;

    public OwnerNameService(IAccountRepository accountRepository, IOrganizationRepository organizationRepository, IOCPMessageService messageService) {
        this.accountRepository = Objects.requireNonNull(accountRepository);
        this.organizationRepository = Objects.requireNonNull(organizationRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<String> checkOwnerName(String ownerName) {
        IResult<String> result = null;
        // Both stores are queried before any local check, so even a blank name costs two lookups.
        var accountAlreadyExists = this.accountRepository.existsByUsername(ownerName);
        var organizationAlreadyExists = this.organizationRepository.existsByName(ownerName);
        // Existence wins over later checks, so a taken name that is also too long reports
        // alreadyExists rather than tooLongName.
        if (accountAlreadyExists || organizationAlreadyExists) {
            result = new Failure<>(this.messageService.alreadyExists());
        } else if (ownerName.isBlank()) {
            result = new Failure<>(this.messageService.cannotBeBlank());
        } else if (ownerName.length() > IOwnerNameService.OWNER_NAME_LENGTH) {
            result = new Failure<>(this.messageService.tooLongName(IOwnerNameService.OWNER_NAME_LENGTH));
        } else if (RESERVED_NAMES.contains(ownerName)) {
            result = new Failure<>(this.messageService.alreadyExists());
        } else {
            result = new Success<>(this.messageService.ownerNameAvailable());
        }
        return result;
    }
}
