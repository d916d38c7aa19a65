/*
 * Creates one admin user through UserService, and only when the user repository is empty. Any
 * existing user, admin or not, prevents creation, so changing the password property after the
 * first user exists has no effect here.
 */
package com.nordeno.identity.backend.initializers;

import com.nordeno.identity.backend.services.UserService;
import com.nordeno.identity.common.beans.rest.NewUserRB;
import com.nordeno.identity.common.enums.MatchStudioRole;
import com.nordeno.identity.data.repositories.MatchStudioUserRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class UserDataInitializer {
    private final MatchStudioUserRepository matchStudioUserRepository;
    private final UserService userService;

    /** The first administrator's password, from matchstudio.admin.password ("admin" when unset). */
    @Value("${matchstudio.admin.password:admin}")
    private String adminPassword;

    public void persistDefaultUsers() {

        // This is a count check, not a lookup by username, so deleting only the admin user does
        // not cause it to be recreated.
        if (matchStudioUserRepository.count() != 0) {
            return;
        }

        // Create default admin
        NewUserRB user = NewUserRB.builder()
                .username("admin")
                .password(adminPassword)
                .displayName("Admin")
                .role(MatchStudioRole.ROLE_ADMIN)
                .build();
        // Creation goes through UserService rather than saving to the repository directly.
        userService.createMatchStudioUser(user);
    }
}
