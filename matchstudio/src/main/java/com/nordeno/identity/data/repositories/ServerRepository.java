/*
 * Spring Data repository for servers. It looks them up by name, lists all servers except one, and
 * keeps each server's index count through bulk updates.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.ServerEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ServerRepository extends CrudRepository<ServerEntity, Long>
{
    ServerEntity getServerEntityByServerName(String serverName);

    /**
     * Lists every server except the one with this id.
     */
    List<ServerEntity> findByIdNot(Long id);

    /**
     * Overwrites the stored index count with the given value.
     */
    @Modifying
    @Transactional
    @Query("update ServerEntity s set s.numberOfIndices=:indexCount where s.id=:id")
    void updateIndexCountById(@Param("indexCount") int indexCount, @Param("id") Long id);

    /**
     * The addition runs inside the SQL statement, so it does not rely on a count the caller read
     * earlier.
     */
    @Modifying
    @Transactional
    @Query("update ServerEntity s set s.numberOfIndices=s.numberOfIndices+1 where s.id=:id")
    void incrementIndexCountById(@Param("id") Long id);
}
