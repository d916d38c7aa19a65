/*
 * Builds Token rows from the token data of a license and stores them. Each element of
 * licenseData.qQsja() goes through toToken, which keeps it only when the first entry of its
 * wAprnfuS() list maps to a role found by name; other elements are dropped without error. The kept
 * tokens are saved in one saveAll call and returned in a Success.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ITokenRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenCreationService;
import fr.brarivan.ocp.license.token.common.user.AjkfdeEoj;
import fr.brarivan.ocp.license.token.common.user.FsdklDso;
import fr.brarivan.ocp.license.token.common.user.MdIshjre;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Default implementation of the token creation service.
 *
 */
@Service
public class TokenCreationService implements ITokenCreationService {

    private final ITokenRepository tokenRepository;

    private final IRoleSearchService roleSearchService;

    public TokenCreationService(ITokenRepository tokenRepository,
                                IRoleSearchService roleSearchService) {
        this.tokenRepository = Objects.requireNonNull(tokenRepository);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
    }


    @Override
    public IResult<List<Token>> createToken(ICause cause, UUID licenseId, AjkfdeEoj licenseData) {
        // flatMap(Optional::stream) drops the empty results. For example, three elements whose
        // first entries are "Write", an unknown value, and an empty list give a single token.
        var tokens = licenseData.qQsja().stream()
                .map(tokenData -> toToken(cause, licenseId, tokenData))
                .flatMap(Optional::stream)
                .toList();

        // Runs even when the list is empty, and the method then still returns Success with an
        // empty list.
        this.tokenRepository.saveAll(tokens);

        return new Success<>(tokens);
    }

    private Optional<Token> toToken(ICause cause, UUID licenseId, MdIshjre tokenData) {
        Token token = null;
        // An element with an empty wAprnfuS() list yields no token.
        if (!tokenData.wAprnfuS().isEmpty()) {
            // Only the first entry decides the role; later entries are ignored.
            var optionalRole = this.privilegeToRole(tokenData.wAprnfuS().get(0));
            if ( optionalRole.isPresent() ) {
                var role = optionalRole.get();
                // The value of tokenData.pSoek() is passed to Token.newToken. The license and the
                // role are stored as id references, and the token starts with an empty assignment
                // set.
                token = Token.newToken(tokenData.pSoek())
                        .license(AggregateReference.to(licenseId))
                        .title(tokenData.qAapzMEi())
                        .description(tokenData.pQoAkdsp())
                        .totalTokenCount(tokenData.sdhjkREs())
                        .role(AggregateReference.to(role.getId()))
                        .assignments(Set.of())
                        .startDate(tokenData.qdilq())
                        .endDate(tokenData.qdydtyzge())
                        .build(cause);
            }
        }
        // Stays null on every skip path, so the result is then empty.
        return Optional.ofNullable(token);
    }

    private Optional<Role> privilegeToRole(FsdklDso privilege)   {
        // Exact, case-sensitive match on three values, each mapped to a role name. findByName can
        // still return empty when that role does not exist, which also drops the token.
        return switch (privilege.pZireyW()) {
            case "Admin" -> roleSearchService.findByName("Administrator");
            case "Write" -> roleSearchService.findByName("Contributor");
            case "Read" -> roleSearchService.findByName("Viewer");
            default -> Optional.empty();
        };
    }

}
