/*
 * Validates a proposed owner name by normalizing it and then checking the normalized form in
 * order: already used as an account username, blank, a leading or trailing dash, then longer than
 * the cap. Each failure carries a message from the message service. A passing name succeeds with a
 * URL message, built from the original input when normalization left it unchanged and from the
 * normalized form otherwise.
 */
package fr.brarivan.ocp.domain.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.repositories.IAccountRepository;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;
import fr.brarivan.ocp.domain.services.api.IOwnerNameNormalizer;
import fr.brarivan.ocp.domain.services.api.IOwnerNameService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Service checking the name of an owner.
 *
 */
@Service
public class OwnerNameService implements IOwnerNameService {
    private final IOwnerNameNormalizer ownerNameNormalizer;
    private final IAccountRepository accountRepository;
    private final IOCPMessageService messageService;

    public OwnerNameService(IOwnerNameNormalizer ownerNameNormalizer, IAccountRepository accountRepository, IOCPMessageService messageService) {
        this.ownerNameNormalizer = Objects.requireNonNull(ownerNameNormalizer);
        this.accountRepository = Objects.requireNonNull(accountRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<String> checkOwnerName(String ownerName) {
        IResult<String> result = null;

        var normalized = this.ownerNameNormalizer.normalize(ownerName);

        // The account lookup runs before the blank check, so even a blank normalized name is
        // queried, and a taken name reports already-exists even when a later check would also
        // fail.
        var alreadyExists = this.accountRepository.existsByUsername(normalized);
        if (alreadyExists) {
            result = new Failure(this.messageService.alreadyExists());
        } else if (normalized.isBlank()) {
            result = new Failure(this.messageService.cannotBeBlank());
        } else if ("-".equals(normalized) || normalized.startsWith("-") || normalized.endsWith("-")) {
            result = new Failure(this.messageService.notValidOwnerName(ownerName));
        } else if (normalized.length() > IOwnerNameService.OWNER_NAME_LENGTH) {
            result = new Failure(this.messageService.tooLongName(IOwnerNameService.OWNER_NAME_LENGTH));
        } else if (normalized.equals(ownerName)) {
            result = new Success(this.messageService.urlResult(ownerName));
        } else {
            result = new Success(this.messageService.slightlyChangedUrlResult(normalized));
        }

        return result;
    }
}
