/*
 * Resolves the application's user-facing texts by fixed message keys through a Spring
 * MessageSourceAccessor, with one method per key. Each method is a single lookup, and some pass
 * positional arguments that fill the placeholders of the stored text. Which bundle and locale
 * apply depend on how the ocpMessageSourceAccessor bean is configured.
 */
package fr.brarivan.ocp.infrastructure.i18n;

import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;

@Service
public class OCPMessageService implements IOCPMessageService {

	private final MessageSourceAccessor messageSourceAccessor;

	/**
	 * The qualifier selects that specific accessor bean, so any other MessageSourceAccessor in the
	 * context is not injected here by type.
	 */
	public OCPMessageService(@Qualifier("ocpMessageSourceAccessor") MessageSourceAccessor messageSourceAccessor) {
		this.messageSourceAccessor = Objects.requireNonNull(messageSourceAccessor);
	}

    public String alreadyExists() {
        // getMessage without a default text throws Spring's NoSuchMessageException when the key is
        // missing, and this holds for every lookup here. The locale is the accessor's default,
        // taken from LocaleContextHolder when none was configured.
        return this.messageSourceAccessor.getMessage("ALREADY_EXISTS");
    }

    public String notFound() {
        return this.messageSourceAccessor.getMessage("NOT_FOUND");
    }

    public String badRequest() {
        return this.messageSourceAccessor.getMessage("BAD_REQUEST");
    }

    @Override
    public String unexpectedError() {
        return this.messageSourceAccessor.getMessage("UNEXPECTED_ERROR");
    }

    @Override
    public String unauthorized() {
        return this.messageSourceAccessor.getMessage("UNAUTHORIZED");
    }

    @Override
    public String forbidden() {
        return this.messageSourceAccessor.getMessage("FORBIDDEN");
    }

	public String cannotBeBlank() {
		return this.messageSourceAccessor.getMessage("CANNOT_BE_BLANK");
	}

	public String roleCannotBeEmpty() {
		return this.messageSourceAccessor.getMessage("ROLE_CANNOT_BE_EMPTY");
	}

    public String roleNotFound() {
        return this.messageSourceAccessor.getMessage("ROLE_NOT_FOUND");
    }

    public String accountNotFound() {
        return this.messageSourceAccessor.getMessage("ACCOUNT_NOT_FOUND");
    }

	public String latestRevisionNotDeletable() {
		return this.messageSourceAccessor.getMessage("LATEST_REVISION_NOT_DELETABLE");
	}

	public String tooLongName(int maxNameLength) {
		// The limit is the single positional argument, so it fills placeholder {0} of the
		// TOO_LONG_NAME text; passing 64 puts 64 in that slot.
		return this.messageSourceAccessor.getMessage("TOO_LONG_NAME", new Object[]{ maxNameLength });
	}

	public String ownerNameAvailable() {
		// The key is NAME_AVAILABLE, not one matching the method name, and an empty argument array
		// is passed, so the text gets no substitutions.
		return this.messageSourceAccessor.getMessage("NAME_AVAILABLE", new Object[] {});
	}

	public String cannotRemoveTheLastOrganizationAdmin() {
		return this.messageSourceAccessor.getMessage("CANNOT_REMOVE_THE_LAST_ORGANIZATION_ADMIN");
	}

	public String cannotAddNonOrganizationMemberInTeam() {
		return this.messageSourceAccessor.getMessage("CANNOT_ADD_NON_ORGANIZATION_MEMBER_IN_TEAM");
	}

    public String cannotChangeTheLastOrganizationAdminRole() {
        return this.messageSourceAccessor.getMessage("CANNOT_CHANGE_THE_LAST_ORGANIZATION_ADMIN_ROLE");
    }

    public String cannotChangeOurOwnRole() {
        return this.messageSourceAccessor.getMessage("CANNOT_CHANGE_OUR_OWN_ROLE");
    }

    @Override
    public String credentialsLoginSystem() {
        return this.messageSourceAccessor.getMessage("USE_CREDENTIALS_LOGIN_SYSTEM");
    }

    @Override
    public String credentials() {
        return this.messageSourceAccessor.getMessage("CREDENTIALS");
    }

    @Override
    public String redirectToIdentityProvider() {
        return this.messageSourceAccessor.getMessage("REDIRECT_TO_IDENTITY_PROVIDER");
    }

    @Override
    public String signinWith(String clientId) {
        // The given client id fills placeholder {0} of the SIGN_IN_WITH text.
        return this.messageSourceAccessor.getMessage("SIGN_IN_WITH", new Object[] { clientId });
    }

    @Override
    public String signin() {
        return this.messageSourceAccessor.getMessage("SIGN_IN");
    }

    public String notEnoughTokensForRole(String roleName) {
        // The role name is argument {0}; alreadyHaveTokenInTargetForRole below formats its text
        // the same way.
        return this.messageSourceAccessor.getMessage("NOT_ENOUGH_TOKENS_FOR_ROLE", new Object[] { roleName });
    }

    public String alreadyHaveTokenInTargetForRole(String roleName) {
        return this.messageSourceAccessor.getMessage("ALREADY_HAVE_TOKEN_IN_TARGET_FOR_ROLE", new Object[] { roleName });
    }

    public String invalidLicense() {
        return this.messageSourceAccessor.getMessage("INVALID_LICENSE");
    }
}
