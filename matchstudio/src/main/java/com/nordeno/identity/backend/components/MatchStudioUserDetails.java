package com.nordeno.identity.backend.components;

import com.nordeno.identity.data.entities.MatchStudioUserEntity;
import com.nordeno.identity.data.repositories.MatchStudioUserRepository;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The signed-in user. With a repository, getMatchStudioUser reads the user again, so role and
 * project permission changes apply to sessions already open.
 */
public class MatchStudioUserDetails implements UserDetails {

    private final MatchStudioUserEntity matchStudioUser;
    private final transient MatchStudioUserRepository matchStudioUserRepository;

    public MatchStudioUserDetails(final MatchStudioUserEntity matchStudioUser,
                                  final MatchStudioUserRepository matchStudioUserRepository) {
        this.matchStudioUser = matchStudioUser;
        this.matchStudioUserRepository = matchStudioUserRepository;
    }

    /**
     * The current state of the user; the entity held since sign-in when there is no repository or
     * the user is gone.
     */
    public MatchStudioUserEntity getMatchStudioUser() {
        if (matchStudioUserRepository == null || matchStudioUser.getId() == null) {
            return matchStudioUser;
        }
        return matchStudioUserRepository.findById(matchStudioUser.getId()).orElse(matchStudioUser);
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return List.of(new SimpleGrantedAuthority(matchStudioUser.getRole().name()));
    }

    @Override
    public String getPassword() {
        return matchStudioUser.getPassword();
    }

    @Override
    public String getUsername() {
        return matchStudioUser.getUsername();
    }

    @Override
    public boolean isEnabled() {
        return !matchStudioUser.isDisabled();
    }
}
