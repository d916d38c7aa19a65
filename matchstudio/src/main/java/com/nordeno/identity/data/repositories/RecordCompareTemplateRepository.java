/*
 * Lists, checks and deletes record comparison templates, each scoped to a project.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.RecordCompareTemplateEntity;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface RecordCompareTemplateRepository extends CrudRepository<RecordCompareTemplateEntity, Long>
{
    List<RecordCompareTemplateEntity> findAllByProjectId(Long projectId);

    /**
     * Template names only need to be unique within one project.
     */
    boolean existsByTemplateNameAndProjectId(String templateName, Long projectId);

    void deleteAllByProjectId(Long projectId);
}
