/*
 * Supplies model contexts on demand through a function bean and caches one context per model id
 * for the application's lifetime. Each context is built from the injected registries and a mapping
 * resolver bound to that id. When a publish job reaches DONE, the cached entry is dropped, so the
 * next request builds a fresh context.
 */
package fr.brarivan.perseus.server.app.config;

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
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

/**
 * Factory for model contexts
 *
 */
@Configuration
public class ModelApplicationConfig {

	@Autowired
	private IModelRepository modelRepository;

	@Autowired
	private IMetamodelRegistry mmRegistry;

	@Autowired
	private IMetaclassRegistry mcRegistry;

	/**
	 * The key is the model id. It is read and filled by getModelContext and cleared by
	 * onJobStatusChanged.
	 */
	private Map<Long, IModelContext> modelContexts = Collections.synchronizedMap(new LinkedHashMap<>());

	@Bean
	Function<Long, IModelContext> modelContextProvider() {
		// The boxed Long is unboxed on the call, so a null id throws NullPointerException.
		return (modelId) -> getModelContext(modelId);
	}

	/**
	 * On the first call for id 42, this builds the context and stores it. Later calls return the
	 * same instance until it is removed. The synchronized wrapper runs computeIfAbsent while
	 * holding the map's lock.
	 */
	private IModelContext getModelContext(long modelId) {
		// XXX Should the map check and modified be handled by one thread only ?
		return this.modelContexts.computeIfAbsent(modelId,
				id -> new ModelContext(this.mmRegistry, this.mcRegistry,
						new ModelMappingResolver(id, this.modelRepository, this.mmRegistry)));
	}

	@EventListener
	public void onJobStatusChanged(JobStatusChangedEvent evt) {
		// Only the DONE transition of a PublishModelJob matters. Other statuses and job types
		// leave the cache untouched. The pattern binding gives typed access to getUid.
		if (JobStatus.DONE.equals(evt.newStatus()) && evt.job() instanceof PublishModelJob job) {
			// published or republished model context -> flush old value from cache
			this.modelContexts.remove(job.getUid());
		}
	}
}
