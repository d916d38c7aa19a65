/*
 * Always votes ALLOW, but when the token carries a shutdown constraint it also schedules the end
 * of the process after that constraint's duration.
 */
package fr.brarivan.ocp.license.validator.decisionvoters;

import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.token.common.XjdyqOdh;
import fr.brarivan.ocp.license.validator.decisionvoters.api.VoteResult;
import fr.brarivan.ocp.license.validator.decisionvoters.api.DecisionVoter;

import java.time.Duration;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class ExpirationShutdownVoter implements DecisionVoter {

	@Override
	public VoteResult vote(Odkje token) {
		XjdyqOdh shutdownConstraint = token.getSkfhrSjq();
		if (shutdownConstraint != null) {
			// Reactor's delayElement waits on a timer thread, so vote returns ALLOW at once. Each
			// call that finds a constraint schedules one more System.exit(0), for example thirty
			// minutes after the call for a thirty-minute Duration.
			Duration delay = shutdownConstraint.getDqjdrbgo();
			// Terminate the JVM once the configured delay has elapsed
			Mono.just("OOOO").delayElement(delay).subscribe(e -> System.exit(0));
		}
		return VoteResult.ALLOW;
	}

}
