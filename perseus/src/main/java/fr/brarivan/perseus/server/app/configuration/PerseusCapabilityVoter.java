/*
 * Denies every capability on the Library type, and upload or download on any type; all other
 * requests abstain, which leaves the decision open.
 */
package fr.brarivan.perseus.server.app.configuration;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.stereotype.Service;

@Service
public class PerseusCapabilityVoter implements ICapabilityVoter {

	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		var result = CapabilityVote.ABSTAIN;
		if ("Library".equals(type) || "upload".equals(capability) || "download".equals(capability)) {
			result = CapabilityVote.DENIED;
		}
		return result;
	}
	
}
