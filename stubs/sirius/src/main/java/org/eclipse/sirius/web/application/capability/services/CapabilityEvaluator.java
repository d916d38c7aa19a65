// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.capability.services;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.stereotype.Service;

/**
 * Asks every voter: one denial refuses the capability, otherwise it is granted (voters abstain on what they leave
 * to others).
 */
@Service
public class CapabilityEvaluator implements ICapabilityEvaluator {

    private final List<ICapabilityVoter> capabilityVoters;

    public CapabilityEvaluator(List<ICapabilityVoter> capabilityVoters) {
        this.capabilityVoters = Objects.requireNonNull(capabilityVoters);
    }

    @Override
    public boolean hasCapability(String type, String identifier, String capability) {
        return this.capabilityVoters.stream().map(voter -> voter.vote(type, identifier, capability)).noneMatch(CapabilityVote.DENIED::equals);
    }
}
