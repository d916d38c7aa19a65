/*
 * Reads Match Studio users, either all of them, filtered by role, or one looked up by username.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.common.enums.MatchStudioRole;
import com.nordeno.identity.data.entities.MatchStudioUserEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

public interface MatchStudioUserRepository extends CrudRepository<MatchStudioUserEntity, Long>
{
    @Override
    List<MatchStudioUserEntity> findAll();

    List<MatchStudioUserEntity> findByRole(MatchStudioRole role);

    /**
     * Returns an empty Optional instead of null when no user has this username.
     */
    Optional<MatchStudioUserEntity> findByUsername(String username);
}
