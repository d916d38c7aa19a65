/*
 * Caches one IModelContext per model id and hands them out through a Function bean, so all callers
 * share the context built for a model. Each context is built on first lookup from the two
 * registries and a ModelMappingResolver bound to that id. When a publish job reports DONE, the
 * entry under the job's uid is dropped, and the next lookup with that key rebuilds it.
 */
package fr.brarivan.perseus.server.app.configuration;

import fr.brarivan.perseus.server.jobs.JobStatus;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.IModelContext;
import fr.brarivan.perseus.server.services.ModelContext;
import fr.brarivan.perseus.server.services.ModelMappingResolver;
import fr.brarivan.perseus.server.services.jobs.JobStatusChangedEvent;
import fr.brarivan.perseus.server.services.jobs.PublishModelJob;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

/**
 * Defines the beans/services needed for the Model application.
 */
@Configuration
public class ModelApplicationConfig {
	private final IModelRepository modelRepository;
	private final IMetamodelRegistry mmRegistry;
	private final IMetaclassRegistry mcRegistry;
	/**
	 * Synchronized so that lookups and removals from different threads do not interleave; the
	 * insertion order is kept but never read here.
	 */
	private final Map<Long, IModelContext> modelContexts = Collections.synchronizedMap(new LinkedHashMap<>());

	/**
	 * Constructor.
	 * 
	 * @param modelRepository The {@link IModelRepository}
	 * @param mmRegistry      The {@link IMetamodelRegistry}
	 * @param mcRegistry      The {@link IMetaclassRegistry}
	 */
	public ModelApplicationConfig(IModelRepository modelRepository, IMetamodelRegistry mmRegistry, IMetaclassRegistry mcRegistry) {
		this.modelRepository = Objects.requireNonNull(modelRepository);
		this.mmRegistry = Objects.requireNonNull(mmRegistry);
		this.mcRegistry = Objects.requireNonNull(mcRegistry);
	}

	@Bean
	Function<Long, IModelContext> modelContextProvider() {
		// A null Long throws NullPointerException when it is unboxed into getModelContext's long
		// parameter.
		return this::getModelContext;
	}

	private IModelContext getModelContext(long modelId) {
		// The synchronized map runs computeIfAbsent under its lock, so two concurrent first
		// lookups for the same id get a single instance.
		return this.modelContexts.computeIfAbsent(modelId,
				id -> new ModelContext(this.mmRegistry, this.mcRegistry, new ModelMappingResolver(id, this.modelRepository, this.mmRegistry)));
	}

	@EventListener
	public void onJobStatusChanged(JobStatusChangedEvent evt) {
		// Other statuses and other job types leave the cache untouched.
		if (JobStatus.DONE.equals(evt.newStatus())) {
			if (evt.job() instanceof PublishModelJob job) {
				this.modelContexts.remove(job.getUid());
			}
		}
	}
}
