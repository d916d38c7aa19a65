/*
 * Wraps an OIDC user from the provider and adds the platform's account id. Every OidcUser method
 * forwards to the wrapped user. getAccountId and getDelegate return what the constructor stored,
 * and both are required to be non-null.
 */
package fr.brarivan.ocp.infrastructure.security;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;

import java.io.Serial;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

/**
 * A user logged in through an OpenID Connect provider, together with the id of its account.
 */
public class OCPOidcUser implements OidcUser, IOCPUser {

    /**
     * Fixes the version of the serialized form instead of letting Java derive it from the class's
     * members.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    private final UUID accountId;

    private final OidcUser delegate;

    public OCPOidcUser(UUID accountId, OidcUser delegate) {
        this.accountId = Objects.requireNonNull(accountId);
        this.delegate = Objects.requireNonNull(delegate);
    }

    @Override
    public UUID getAccountId() {
        return this.accountId;
    }

    @Override
    public OidcUser getDelegate() {
        return this.delegate;
    }

    /**
     * The username is the principal name given by the provider.
     */
    @Override
    public String getUsername() {
        return this.delegate.getName();
    }

    @Override
    public Map<String, Object> getClaims() {
        return this.delegate.getClaims();
    }

    @Override
    public OidcUserInfo getUserInfo() {
        return this.delegate.getUserInfo();
    }

    @Override
    public OidcIdToken getIdToken() {
        return this.delegate.getIdToken();
    }

    @Override
    public Map<String, Object> getAttributes() {
        return this.delegate.getAttributes();
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Authorities come unchanged from the provider-side user; the account id plays no part in
        // them.
        return this.delegate.getAuthorities();
    }

    @Override
    public String getName() {
        // getName and getUsername both return the provider's principal name, and toString repeats
        // it, so log lines show that name rather than claims or tokens.
        return this.delegate.getName();
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
