/*
 * Wraps a username-and-password user and adds the platform's account id. Every UserDetails method
 * forwards to the wrapped user. getAccountId and getDelegate return what the constructor stored,
 * and both are required to be non-null.
 */
package fr.brarivan.ocp.infrastructure.security;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;

import java.io.Serial;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A user logged in with a username and a password, together with the id of its account.
 */
public class OCPUser implements UserDetails, IOCPUser {

    @Serial
    private static final long serialVersionUID = 1L;

    private final UUID accountId;

    private final UserDetails delegate;

    public OCPUser(UUID accountId, UserDetails delegate) {
        this.accountId = Objects.requireNonNull(accountId);
        this.delegate = Objects.requireNonNull(delegate);
    }

    @Override
    public UUID getAccountId() {
        return this.accountId;
    }

    @Override
    public UserDetails getDelegate() {
        return this.delegate;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return this.delegate.getAuthorities();
    }

    @Override
    public String getPassword() {
        // Authentication reads the password and the four account-status flags below from the
        // delegate, so disabling or locking is decided by the wrapped user, not by this class.
        return this.delegate.getPassword();
    }

    @Override
    public String getUsername() {
        return this.delegate.getUsername();
    }

    @Override
    public boolean isAccountNonExpired() {
        return this.delegate.isAccountNonExpired();
    }

    @Override
    public boolean isAccountNonLocked() {
        return this.delegate.isAccountNonLocked();
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return this.delegate.isCredentialsNonExpired();
    }

    @Override
    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }

    @Override
    public String toString() {
        // toString gives only the username, keeping the password out of logs that print the user.
        return this.getUsername();
    }
}
