/*
 * Checks the license's account limit against the number of enabled accounts: method o reads the
 * limits from the context, counts enabled accounts in a read-only transaction, and returns oO when
 * the count is higher and Oo otherwise.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.token.common.Oodsdh;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OOOOOOOOOO;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OoooOooO;

import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountDecisionVoter implements OoooOooO {

    private final IAccountSearchService accountSearchService;

    public AccountDecisionVoter(IAccountSearchService accountSearchService) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
    }

    @Override
    @Transactional(readOnly = true)
    public OOOOOOOOOO o(Odkje context) {
        Oodsdh licenseLimits = context.getOdl();
        // With no limits in the context, no accounts are counted and Oo is returned.
        if (licenseLimits == null) {
            return OOOOOOOOOO.Oo;
        }

        // Rejects when more accounts are enabled than the license allows
        OOOOOOOOOO decision = OOOOOOOOOO.Oo;
        int maxAccounts = licenseLimits.getAazg();
        long accountCount = this.accountSearchService.countByEnablement(true);

        // The int limit is widened to long for this comparison; with a limit of 5, six enabled
        // accounts give oO and five give Oo.
        if (accountCount > maxAccounts) {
            decision = OOOOOOOOOO.oO;
        }

        return decision;
    }
}
