package fr.brarivan.ocp.license.validator.decisionvoters.server;

import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.token.common.XjdyqOdh;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OOOOOOOOOO;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OoooOooO;

import java.time.Duration;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Will never vote, but will use the token to shutdown the application
 * after the specified delay.
 */
@Service
public class ShutdownDelayDecisionVoter implements OoooOooO {

    @Override
    public OOOOOOOOOO o(Odkje token) {
        XjdyqOdh shutdown = token.getSkfhrSjq();
        if (shutdown != null) {
            Duration delay = shutdown.getDqjdrbgo();
            Mono.just("OOOO")//
                   .delayElement(delay)//
                   .subscribe(ignored -> System.exit(0));
        }
        return OOOOOOOOOO.Oo; // not our responsibility
    }

}
