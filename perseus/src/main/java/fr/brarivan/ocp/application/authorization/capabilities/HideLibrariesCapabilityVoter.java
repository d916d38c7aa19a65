package fr.brarivan.ocp.application.authorization.capabilities;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.stereotype.Service;

/**
 * Denies every capability on libraries in order to hide them from the Web UI.
 */
@Service
public class HideLibrariesCapabilityVoter implements ICapabilityVoter {

    /**
     * Votes DENIED for every capability whenever the type is "Library", and GRANTED for anything
     * else.
     */
    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        CapabilityVote result = CapabilityVote.GRANTED;
        // Only the exact type string "Library" is matched; identifier and capability are ignored,
        // so every capability on every library is denied.
        if ("Library".equals(type)) {
            result = CapabilityVote.DENIED;
        }
        return result;
    }

}
