/*
 * Returns one page of projects picked by a list of ids, using the repository's own offset and
 * limit query instead of Spring Data paging. The Pageable becomes an offset and a limit for the
 * fetch, and a second query counts every match so the PageImpl can report total elements and
 * pages.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IRawProjectRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRawProjectSearchService;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link IRawProjectSearchService}.
 *
 */
@Service
public class RawProjectSearchService implements IRawProjectSearchService {

    private final IRawProjectRepository rawProjectRepository;

    public RawProjectSearchService(IRawProjectRepository rawProjectRepository) {
        this.rawProjectRepository = Objects.requireNonNull(rawProjectRepository);
    }

    @Override
    public Page<Project> findAllById(List<String> projectIds, Pageable pageable) {
        // The offset is page number times page size, so page 2 with size 20 skips 40 rows and
        // fetches at most 20.
        List<Project> projects = rawProjectRepository.findAllById(projectIds, pageable.getPageNumber() * pageable.getPageSize(),
                pageable.getPageSize());
        long count = this.rawProjectRepository.countAllById(projectIds);
        return new PageImpl<>(projects, pageable, count);
    }
}
