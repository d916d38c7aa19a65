package com.nordeno.identity.backend.services;

import com.nordeno.identity.common.beans.rest.MatchStudioUserRB;
import com.nordeno.identity.common.beans.rest.NewUserRB;
import com.nordeno.identity.common.beans.rest.ProjectPermission;
import com.nordeno.identity.common.beans.rest.UserUpdateRB;
import com.nordeno.identity.common.enums.MatchStudioRole;
import com.nordeno.identity.common.enums.ProjectRole;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.data.entities.MatchStudioUserEntity;
import com.nordeno.identity.data.entities.ProjectEntity;
import com.nordeno.identity.data.entities.ProjectRoleEntity;
import com.nordeno.identity.data.repositories.MatchStudioUserRepository;
import com.nordeno.identity.data.repositories.ProjectRepository;
import com.nordeno.identity.data.utilities.UserUtil;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The user service for implementing business logic
 *
 */
@Service
public class UserService {
    /**
     * Reserved names that can't be used for new accounts; matching is exact and case-sensitive.
     */
    private static final Set<String> INVALID_USERNAMES = Set.of("current", "match_studio_auto_admin", "anonymousUser");
    private final ModelMapper modelMapper;
    private final MatchStudioUserRepository matchStudioUserRepository;
    private final ProjectRepository projectRepository;
    private PasswordEncoder passwordEncoder;


    /**
     * Constructor for UserService
     *
     * @param modelMapper            model mapper
     * @param matchStudioUserRepository matchStudioUser username repository
     * @param projectRepository         project repository
     * @param passwordEncoder           password encoder
     */
    @Autowired
    public UserService(ModelMapper modelMapper, MatchStudioUserRepository matchStudioUserRepository, ProjectRepository projectRepository,
            PasswordEncoder passwordEncoder) {
        this.modelMapper = modelMapper;
        this.matchStudioUserRepository = matchStudioUserRepository;
        this.projectRepository = projectRepository;
        this.passwordEncoder = passwordEncoder;
    }

    /**
     * Null, blank and reserved names are all rejected.
     */
    private boolean isValidUsername(String username) {
        return username != null && !username.isBlank() && (!INVALID_USERNAMES.contains(username));
    }

    /**
     * Get a List of all Users in Match Studio
     *
     * @return List of Users in Match Studio
     */
    public List<MatchStudioUserEntity> getAllUsers() {
        return matchStudioUserRepository.findAll();
    }

    /**
     * Get the user by username
     *
     * @param userName username string
     * @return matchStudioUser entity of user
     */
    public MatchStudioUserEntity getMatchStudioUser(String userName) {
        Optional<MatchStudioUserEntity> userEntity = matchStudioUserRepository.findByUsername(userName);
        if (userEntity.isEmpty()) {
            throw new IdentityInvalidRequestException("User not found");
        }
        return userEntity.get();
    }

    /**
     * Create a user in Match Studio
     *
     * @param newUser newUser to be created
     * @return created user entity
     */
    @Transactional
    public MatchStudioUserEntity createMatchStudioUser(NewUserRB newUser) {
        if (!isValidUsername(newUser.getUsername())) {
            throw new IdentityInvalidRequestException("The username " + newUser.getUsername() + " is not valid.");
        }
        // Replaces the plain password in the caller's request object with its encoded form before
        // conversion.
        newUser.setPassword(passwordEncoder.encode(newUser.getPassword()));
        MatchStudioUserRB user = NewUserRB.toMatchStudioUserRB(newUser);
        user.setWelcomeModalBeenSeen(false);
        user.setDisabled(false);
        // New accounts always start enabled, with the welcome modal unseen and a temporary
        // password.
        user.setTemporaryPassword(true);

        if (user.getRole() == null || "".equals(user.getRole())) {
            user.setRole(MatchStudioRole.ROLE_CONTRIBUTOR);
        }
        MatchStudioUserEntity userEntity = modelMapper.map(user, MatchStudioUserEntity.class);
        // Saved before granting project roles so the new roles point at a persisted user with an
        // id.
        userEntity = matchStudioUserRepository.save(userEntity);

        // Admins are made manager of every unlocked project at creation.
        if (user.getRole() == MatchStudioRole.ROLE_ADMIN) {
            addAsManagerToAllProjects(userEntity);
        }
        userEntity = matchStudioUserRepository.save(userEntity);
        return userEntity;
    }

    /**
     * Delete a user in Match Studio.  Deleting self will cause exception.
     *
     * @param userName The name of the user to be deleted.
     */
    @Transactional
   public void deleteMatchStudioUser(String userName) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // The comparison is against the authenticated principal's name and is case-sensitive.
        if (userName.equals(authentication.getName())) {
            throw new IdentityInvalidRequestException("Cannot delete current logged in user");
        }
        Optional<MatchStudioUserEntity> userEntity = matchStudioUserRepository.findByUsername(userName);
        if (userEntity.isPresent()) {
            matchStudioUserRepository.delete(userEntity.get());
        } else {
            throw new IdentityInvalidRequestException("User not found");
        }
    }

    /**
     * Update a user in Match Studio.  Display name, role and password are only updated when given; the disabled
     * and temporary password flags are always set.
     *
     * @param userName the current name of the user
     * @param userRB   the user parameter to be updated.
     */
    @Transactional
    public MatchStudioUserEntity updateMatchStudioUser(String userName, UserUpdateRB userRB) {
        Optional<MatchStudioUserEntity> userEntityOpt = matchStudioUserRepository.findByUsername(userName);
        if (userEntityOpt.isEmpty()) {
            throw new IdentityInvalidRequestException("User not found");
        }
        MatchStudioUserEntity userEntity = userEntityOpt.get();

        // Allow user to change display name without changing username.
        if (userRB.getDisplayName() != null) {
            userEntity.setDisplayName(userRB.getDisplayName().trim());
        }

        if (userRB.getRole() != null) {
            userEntity.setRole(userRB.getRole());
            if (userRB.getRole() == MatchStudioRole.ROLE_ADMIN) {
                addAsManagerToAllProjects(userEntity);
            }
        }

        //we always want to set the disabled flag
        userEntity.setDisabled(userRB.isDisabled());

        // Runs after the role change, so a disabled user ends up a contributor with every project
        // role it holds set to UNAUTHORIZED, even if this same request asked for admin.
        if (userRB.isDisabled()) {
            userEntity.getProjectRoles().forEach(role -> role.setRole(ProjectRole.UNAUTHORIZED));
            userEntity.setRole(MatchStudioRole.ROLE_CONTRIBUTOR);
        }

        // A null or blank password leaves the stored one unchanged.
        if (userRB.getPassword() != null && !userRB.getPassword().isBlank()) {
            userEntity.setPassword(passwordEncoder.encode(userRB.getPassword()));
        }
        userEntity.setTemporaryPassword(userRB.isTemporaryPassword());
        userEntity = matchStudioUserRepository.save(userEntity);
        return userEntity;
    }

    /**
     * Adds the admin user as a manager to all projects that are not locked
     *
     * @param userEntity the admin user
     */
    private void addAsManagerToAllProjects(MatchStudioUserEntity userEntity) {
        // Locked projects are skipped. An existing role is raised to MANAGER, otherwise a new
        // manager role is added; either way the project's last edited date is bumped and it is
        // saved, even when the user was already a manager.
        List<ProjectEntity> projects = projectRepository.findAll();
        for (ProjectEntity projectEntity : projects) {
            if (projectEntity.isLocked()) {
                continue;
            }
            final Optional<ProjectRoleEntity> matchingProjectEntity = projectEntity.getProjectRoles().stream()
                    .filter(p -> p.getUser().getId().equals(userEntity.getId())).findFirst();

            matchingProjectEntity.ifPresentOrElse(currentRole -> currentRole.setRole(ProjectRole.MANAGER), () -> {
                        //Add this new manager to the project as a manager
                        ProjectRoleEntity projectRole = new ProjectRoleEntity();
                        projectRole.setRole(ProjectRole.MANAGER);
                        projectEntity.addProjectRole(projectRole);

                        projectRole.setUser(userEntity);
                    }
            );

            projectEntity.setLastEditedDate(ZonedDateTime.now());
            projectRepository.save(projectEntity);
        }
    }

    /**
     * Update a user's password in Match Studio
     *
     * @param userName    user name
     * @param oldPassword user stated current password
     * @param newPassword New password to be saved.
     */
    @Transactional
    public void changePassword(String userName, String oldPassword, String newPassword) {
        // Checks run in order: empty new password, unknown user, then old password or admin
        // rights.
        if (newPassword != null && !newPassword.isBlank()) {
            MatchStudioUserEntity user = matchStudioUserRepository.findByUsername(userName)
                    .orElseThrow(() -> new IdentityInvalidRequestException("User not found"));
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // An admin changing someone else's password needn't know the old one; changing their
            // own, they must supply it like anyone else.
            boolean isAdmin = UserUtil.isAdmin(authentication) && !authentication.getName().equals(userName);
            if (passwordEncoder.matches(oldPassword, user.getPassword()) || isAdmin) {
                // Applies on the admin path too, where oldPassword is whatever the caller sent.
                if (newPassword.equals(oldPassword)) {
                    throw new IdentityInvalidRequestException("New password cannot be the same as the old password");
                }
                user.setPassword(passwordEncoder.encode(newPassword));
                // A successful change always clears the temporary-password flag.
                user.setTemporaryPassword(false);
                matchStudioUserRepository.save(user);
            } else {
                throw new IdentityInvalidRequestException("Old password is incorrect");
            }
        } else {
            throw new IdentityInvalidRequestException("New password cannot be empty");
        }
    }

    /**
     * Get the username associated with this id
     *
     * @param id the user id
     * @return the username, or null if no user has this id
     */
    public String getUsernameById(Long id) {
        MatchStudioUserEntity user = matchStudioUserRepository.findById(id).orElse(null);
        if (user != null) {
            return user.getUsername();
        }
        return null;
    }

    public boolean isCurrentUser(String userName) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication.getName().equals(userName);
    }

    public boolean isAdmin() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return UserUtil.isAdmin(authentication);
    }

    public MatchStudioUserRB entityToPasswordlessResponse(MatchStudioUserEntity userEntity) {
        List<ProjectPermission> permissions = new ArrayList<>();
        // Project permissions are shown only to the user themselves or an admin; anyone else gets
        // an empty list.
        if (userEntity.getProjectRoles() != null && (isCurrentUser(userEntity.getUsername()) || isAdmin())) {
            permissions = userEntity.getProjectRoles().stream()
                    .filter(projectRole -> projectRole.getRole() != ProjectRole.UNAUTHORIZED)
                    .map(projectRole -> ProjectPermission.builder().projectId(projectRole.getProject().getId()).role(projectRole.getRole()).build())
                    .toList();
        }
        return MatchStudioUserRB.builder()
                .id(userEntity.getId())
                .username(userEntity.getUsername())
                .role(userEntity.getRole())
                .disabled(userEntity.isDisabled())
                .displayName(userEntity.getDisplayName())
                .lastActive(userEntity.getLastActive())
                .isTemporaryPassword(userEntity.isTemporaryPassword())
                .welcomeModalBeenSeen(userEntity.isWelcomeModalBeenSeen())
                .projectPermissions(permissions)
                .password(null)
                .build();
    }
}
