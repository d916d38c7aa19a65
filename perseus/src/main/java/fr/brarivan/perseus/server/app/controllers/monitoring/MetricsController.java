/*
 * Serves a GET endpoint at /api/metrics/global that returns server-wide counts, and only after the
 * server-admin check has run. The handler fills one GlobalMetricsResponse from five repositories:
 * accounts, projects, models, model objects and moExtResources. Each repository is queried on its
 * own, with no shared state between the queries. Models, objects and moExtResources each give two
 * numbers: a total from count() and a maximum from a dedicated query.
 */
package fr.brarivan.perseus.server.app.controllers.monitoring;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.repositories.IAccountRepository;
import fr.brarivan.perseus.server.app.data.GlobalMetricsResponse;
import fr.brarivan.perseus.server.common.services.api.IAccountRoleService;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.repositories.IModelRepository;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.project.repositories.IProjectRepository;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/metrics")
public class MetricsController {

    private final IAccountRepository accountRepository;

    private final IProjectRepository projectRepository;

    private final IModelRepository modelRepository;

    private final IModelObjectRepository modelObjectRepository;

    private final IMOExtResourceRepository moExtResourceRepository;

    private final IAccountRoleService accountRoleService;

    /**
     * Each dependency must be non-null. A missing one fails with a NullPointerException when the
     * bean is created, not on the first request.
     */
    public MetricsController(final IAccountRepository accountRepository, final IProjectRepository projectRepository, final IModelRepository modelRepository, final IModelObjectRepository modelObjectRepository, final IMOExtResourceRepository imoExtResourceRepository, IAccountRoleService accountRoleService) {
        this.accountRepository = Objects.requireNonNull(accountRepository);
        this.projectRepository = Objects.requireNonNull(projectRepository);
        this.modelRepository = Objects.requireNonNull(modelRepository);
        this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
        this.moExtResourceRepository = Objects.requireNonNull(imoExtResourceRepository);
        this.accountRoleService = Objects.requireNonNull(accountRoleService);
    }

    @GetMapping("/global")
    public GlobalMetricsResponse info() {
        // The check runs before any repository is read. Its result is not used, so only an
        // exception thrown from it can stop the metrics from being computed.
        accountRoleService.checkServerAdmin();
        var result = new GlobalMetricsResponse();

        // Every account is loaded into memory so it can be split on its enabled flag. The inactive
        // count is the difference, so the two counts always add up to the total: for example, 10
        // accounts with 7 enabled gives 7 active and 3 inactive.
        List<Account> accounts = this.accountRepository.findAll();
        long activeAccountCount = accounts.stream().filter(u -> u.isEnabled()).count();
        long inactiveAccountCount = accounts.size() - activeAccountCount;
        result.setNbActiveAccount(activeAccountCount);
        result.setNbInactiveAccount(inactiveAccountCount);

        long nbProject = this.projectRepository.count();
        result.setNbProject(nbProject);

        result.setSumModel(this.modelRepository.count());
        // The maximum comes back as an Optional. An empty result, such as when there are no
        // models, is reported as 0 rather than left unset.
        result.setNbMaxModel(this.modelRepository.getMaxNumberOfModel().orElse(0L));

        result.setSumObject(this.modelObjectRepository.count());
        // The empty-to-zero rule for the maximum is the same as for models.
        result.setNbMaxObject(this.modelObjectRepository.getMaxNumberOfObject().orElse(0L));

        result.setSumImoExtResources(this.moExtResourceRepository.count());
        // The moExtResources pair follows the same pattern: a plain total, and a maximum that
        // falls back to 0 when empty.
        result.setNbMaxImoExtResources(this.moExtResourceRepository.getMaxNumberOfMOExtResource().orElse(0L));

        return result;
    }
}
