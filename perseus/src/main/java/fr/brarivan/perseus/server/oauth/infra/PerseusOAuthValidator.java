/*
 * Extends the library's standard OAuth message validation with one rule. A consumer of this
 * program's own type that is flagged provisional is refused with consumer_key_refused before the
 * standard checks run.
 */
package fr.brarivan.perseus.server.oauth.infra;

import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;

import java.io.IOException;
import java.net.URISyntaxException;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.SimpleOAuthValidator;

/**
 * A validator that additionally refuses messages from provisional consumers.
 *
 */
public class PerseusOAuthValidator extends SimpleOAuthValidator {

	@Override
	public void validateMessage(OAuthMessage message, OAuthAccessor accessor)
			throws OAuthException, URISyntaxException, IOException {
		// Consumers of any other type skip the provisional check and go straight to the standard
		// validation.
		if (accessor.consumer instanceof PerseusOAuthConsumer) {
			if (((PerseusOAuthConsumer) accessor.consumer).isProvisional()) {
				throw new OAuthProblemException("consumer_key_refused");
			}
		}
		super.validateMessage(message, accessor);
	}

}
