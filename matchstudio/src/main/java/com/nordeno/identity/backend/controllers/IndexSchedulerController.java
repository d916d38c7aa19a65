/*
 * Serves the REST endpoints under /rs/scheduler that create, update, read and delete the update
 * schedule of an index, each passing straight to IndexSchedulerService. Create and update check
 * permission against the request body, while read and delete check it against the index id. All
 * four require the Editor or Manager role. The index controller calls the same service to read a
 * schedule, but only for indices whose update-scheduled flag is set.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.services.IndexSchedulerService;
import com.nordeno.identity.common.beans.rest.IndexSchedulerRB;
import com.nordeno.identity.common.beans.rest.NewIndexSchedulerRB;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityIngestException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping("/rs/scheduler")
public class IndexSchedulerController {

    private final IndexSchedulerService indexSchedulerService;

    @Autowired
    public IndexSchedulerController(IndexSchedulerService indexSchedulerService) {
        this.indexSchedulerService = indexSchedulerService;
    }

    /**
     * The create body uses its own type and is converted to IndexSchedulerRB before the service
     * sees it.
     */
    @PostMapping(consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#newIndexSchedulerRB, 'Editor|Manager')")
    public IndexSchedulerRB createIndexScheduler(@RequestBody NewIndexSchedulerRB newIndexSchedulerRB) throws IdentityInvalidRequestException, IdentityIngestException {
        IndexSchedulerRB indexSchedulerRB = NewIndexSchedulerRB.toIndexSchedulerRB(newIndexSchedulerRB);
        return indexSchedulerService.createIndexScheduler(indexSchedulerRB);
    }

    @PutMapping(produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#indexSchedulerRB, 'Editor|Manager')")
    public IndexSchedulerRB updateIndexScheduler(@RequestBody IndexSchedulerRB indexSchedulerRB) throws IdentityException {
        // The target index id comes from the body rather than the path, so the object the
        // permission check examines is the same one that is updated.
        return indexSchedulerService.updateIndexScheduler(indexSchedulerRB.getIndexId(), indexSchedulerRB);
    }

    @GetMapping(value = "{indexId}", produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#indexId, 'index', 'Editor|Manager')")
    public IndexSchedulerRB getIndexScheduler(@PathVariable Long indexId) throws IdentityException {
        return indexSchedulerService.getIndexScheduler(indexId);
    }

    @DeleteMapping(value = "{indexId}", produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#indexId, 'index', 'Editor|Manager')")
    public void deleteIndexScheduler(@PathVariable Long indexId) throws IdentityException, IOException {
        indexSchedulerService.deleteIndexScheduler(indexId);
    }
}
