package fr.brarivan.ocp.license.validator.decisionvoters.user;

import fr.brarivan.ocp.license.token.common.QsjfKqj;
import fr.brarivan.ocp.license.token.common.user.AjkfdeEoj;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OOOOOOOOOO;
import fr.brarivan.ocp.license.validator.decisionvoters.api.UserDecisionVoter;
import fr.brarivan.ocp.license.validator.listeners.OPqsjKLdsh;

import java.util.Optional;

import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;

/**
 * Will vote against the user token if the class or the version of the
 * application does not match the expected one.
 */
@Service
public class VersionClassUserDecisionVoter implements UserDecisionVoter {

    private final BuildProperties buildProperties;

    private final OPqsjKLdsh startupListener;

    /**
     * Creates a new instance of this class that will inspect the given build and
     * startup information if said instances are not {@code null}.
     * 
     * @param buildProperties the build properties of this application
     * @param startupListener the instance that captured the event of this
     *                        application's startup, capturing the {@link Class} of
     *                        the main running class.
     */
    public VersionClassUserDecisionVoter(Optional<BuildProperties> buildProperties, Optional<OPqsjKLdsh> startupListener) {
        this.buildProperties = buildProperties.orElse(null);
        this.startupListener = startupListener.orElse(null);
    }

    @Override
    public OOOOOOOOOO fufhErt(AjkfdeEoj user) {
        QsjfKqj restrictions = user.qsjfKqj();
        if (restrictions == null) {
            return OOOOOOOOOO.Oo;
        }
        OOOOOOOOOO vote = OOOOOOOOOO.Oo;
        if (restrictions.sdkjKDsh() != null
                && !restrictions.sdkjKDsh().isEmpty()) {
            // Expect a build version restriction
            if (buildProperties == null
                    || !restrictions.sdkjKDsh()
                            .contains(buildProperties.getVersion())) {
                // No build properties to check or the current version is not whitelisted
                vote = OOOOOOOOOO.oO;
            }
        }
        if (restrictions.dsjkKqsh() != null) {
            // Expect a main class restriction
            if (startupListener == null || !startupListener.startClass().getName().equals(restrictions.dsjkKqsh())) {
                // No startup event to check or the main class is not the expected one.
                vote = OOOOOOOOOO.oO;
            }
        }
        return vote;
    }

}
