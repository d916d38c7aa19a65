/*
 * Loads users for Spring Security authentication: loadUserByUsername finds the entity by name in
 * MatchStudioUserRepository and wraps it, together with the repository, in MatchStudioUserDetails.
 */
package com.nordeno.identity.backend.services;

import com.nordeno.identity.backend.components.MatchStudioUserDetails;
import com.nordeno.identity.data.entities.MatchStudioUserEntity;
import com.nordeno.identity.data.repositories.MatchStudioUserRepository;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class MatchStudioUserDetailsService implements UserDetailsService {
    private final MatchStudioUserRepository matchStudioUserRepository;

    public MatchStudioUserDetailsService(MatchStudioUserRepository matchStudioUserRepository) {
        this.matchStudioUserRepository = matchStudioUserRepository;
    }

    public UserDetails loadUserByUsername(final String username) throws UsernameNotFoundException {
        // An unknown name raises UsernameNotFoundException with the name in its message instead of
        // returning null.
        MatchStudioUserEntity user = matchStudioUserRepository.findByUsername(username)
            .orElseThrow(() -> new UsernameNotFoundException("User not found: " + username));

        // A new details object is built on every call.
        return new MatchStudioUserDetails(user, matchStudioUserRepository);
    }
}
