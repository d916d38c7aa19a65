/*
 * Registers two Spring beans that both wrap the same injected OoOoO delegate. The access decision
 * bean hands QdjLa a list of voters that mixes Spring Security's web-expression, role and
 * authenticated voters with an Hdg voter built on that delegate. The authorization bean simply
 * wraps the delegate in IlIlIlIlIl.
 */
package fr.brarivan.ocp.license.validator.configuration;

import fr.brarivan.ocp.license.validator.Hdg;
import fr.brarivan.ocp.license.validator.IlIlIlIlIl;
import fr.brarivan.ocp.license.validator.QdjLa;
import fr.brarivan.ocp.license.validator.api.OoOo;
import fr.brarivan.ocp.license.validator.api.OoOoO;
import fr.brarivan.ocp.license.validator.api.OoOoOoOoOoOo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.vote.AuthenticatedVoter;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.web.access.expression.WebExpressionVoter;

@Configuration
public class SecurityConfiguration {

	@Bean
	public OoOo accessDecisionManager(OoOoO delegate) {
		// The list holds four voters, and the delegate-backed Hdg voter is added after the three
		// standard Spring Security voters.
		List<AccessDecisionVoter<?>> voters = new ArrayList<>();
		voters.add(new WebExpressionVoter());
		voters.add(new RoleVoter());
		voters.add(new AuthenticatedVoter());
		voters.add(new Hdg(delegate));
		return new QdjLa(voters);
	}

	@Bean
	public OoOoOoOoOoOo authorizationManager(OoOoO delegate) {
		return new IlIlIlIlIl(delegate);
	}
}
