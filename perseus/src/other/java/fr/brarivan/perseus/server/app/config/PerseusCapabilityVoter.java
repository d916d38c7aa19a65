/*
 * Decides each Sirius Web capability check. It denies every capability on the "Library" type, and
 * it denies upload and download on any type.
 */
package fr.brarivan.perseus.server.app.config;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.stereotype.Service;

/**
 * Ensure "Library" references are not followed
 */
@Service
public class PerseusCapabilityVoter implements ICapabilityVoter {

	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {

		// Grant by default, so any type or capability not matched below is allowed.
		CapabilityVote result = CapabilityVote.GRANTED;
		// forbid library, upload and download
		if ("Library".equals(type)
		// @formatter:off
				|| "upload".equals(capability)
				|| "download".equals(capability)) {
			// @formatter:on
			result = CapabilityVote.DENIED;
		}

		// For example, ("Project", id, "upload") gives DENIED, and ("Project", id, "edit") gives
		// GRANTED.
		return result;
	}

}
