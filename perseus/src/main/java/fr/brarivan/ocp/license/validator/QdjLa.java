package fr.brarivan.ocp.license.validator;

import fr.brarivan.ocp.license.validator.api.OoOo;

import java.util.List;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.vote.UnanimousBased;

/**
 * Grants access only when no voter denies it, so the license voter's denial always counts.
 */
public class QdjLa extends UnanimousBased implements OoOo {

	public QdjLa(List<AccessDecisionVoter<?>> decisionVoters) {
		super(decisionVoters);
	}
}
