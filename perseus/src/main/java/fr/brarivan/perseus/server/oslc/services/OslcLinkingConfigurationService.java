/*
 * Chooses, stores and serves the OSLC Linking configuration of each project, falling back to a
 * server-wide default read from a resource. The default is loaded at construction and can be
 * reloaded by a server admin; its parsed helper and raw JSON are kept in two fields that all the
 * read methods share. In this class a project row is created only through
 * enableProjectConfiguration, seeded with a copy of the default JSON. updateProjectConfiguration
 * then replaces that JSON, and reads use it only while the row's enabled flag is true. Enabling
 * and updating first require ADMIN access on the project.
 */
package fr.brarivan.perseus.server.oslc.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import fr.brarivan.perseus.server.IOslcLinkingConfiguration;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.oslc.OslcLinkingConfigurationHelper;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationHelper;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;
import fr.brarivan.perseus.server.oslc.api.graphql.EnableProjectOslcLinkingConfigurationInput;
import fr.brarivan.perseus.server.oslc.api.graphql.EnableProjectOslcLinkingConfigurationSuccessPayload;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinking;
import fr.brarivan.perseus.server.oslc.api.graphql.ReloadDefaultOslcLinkingConfigurationInput;
import fr.brarivan.perseus.server.oslc.api.graphql.ReloadDefaultOslcLinkingConfigurationSuccessPayload;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateProjectOslcLinkingConfigurationInput;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateProjectOslcLinkingConfigurationSuccessPayload;
import fr.brarivan.perseus.server.repositories.IOslcLinkingConfigurationRepository;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.io.Resource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link IOslcLinkingConfigurationService} which persists a
 * project-specific OSLC Linking configuration through an
 * {@link IOslcLinkingConfigurationRepository}.
 */
@Service
public class OslcLinkingConfigurationService implements IOslcLinkingConfigurationService {
	
	private static final Logger LOG = LoggerFactory.getLogger(OslcLinkingConfigurationService.class);
	
	/**
	 * Resolved from the perseus.oslc.linking.default property, or oslc-linking.json when unset. It
	 * is read again on every reload, so edits to the file take effect without a restart.
	 */
	private final Resource defaultConfigurationResource;
	
	private IPerseusFactory perseusFactory;
	
	private IOslcLinkingConfigurationRepository oslcLinkingConfigurationRepository;

	/**
	 * Supplies the localized error text returned when an update targets a project that has no
	 * stored configuration.
	 */
	@Autowired
	private @Qualifier("oslcMessageSourceAccessor") MessageSourceAccessor oslcMessageSourceAccessor;
	
	/**
	 * Parsed form of defaultJsonConfiguration. A failed first load stops the construction, so
	 * it is set whenever the service exists.
	 */
	private OslcLinkingConfigurationHelper defaultConfiguration;
	
	/**
	 * Raw default JSON that is copied into each new project configuration. It is replaced only
	 * after the resource was read in full and parsed, so it always matches defaultConfiguration.
	 */
	private String defaultJsonConfiguration;
	
	/**
	 * Used to require the ADMIN access level on the project before its configuration is enabled or
	 * updated.
	 */
	private IProjectAccessLevelService projectAccessLevelService;

	/**
	 * Constructor.
	 * 
	 * @param oslcLinkingConfigurationRepository {@link IOslcLinkingConfigurationRepository}
	 * @param defaultConfigurationResource to load
	 * @param perseusFactory {@link IPerseusFactory}
	 * @param projectAccessLevelService {@link IProjectAccessLevelService}
	 */
	public OslcLinkingConfigurationService(
			IOslcLinkingConfigurationRepository oslcLinkingConfigurationRepository,
			@Value("${perseus.oslc.linking.default:oslc-linking.json}") Resource defaultConfigurationResource, 
			IPerseusFactory perseusFactory,
			IProjectAccessLevelService projectAccessLevelService) {
		this.oslcLinkingConfigurationRepository = Objects.requireNonNull(oslcLinkingConfigurationRepository);
		this.defaultConfigurationResource = Objects.requireNonNull(defaultConfigurationResource);
		this.perseusFactory = Objects.requireNonNull(perseusFactory);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
		// A missing or unreadable default stops the startup, as a parse failure of another kind
		// already does, so the default is never null.
		try {
			reloadDefaultConfiguration();
		} catch (IOException e) {
			LOG.error(String.format("Default OSLC Linking Configuration could not be loaded from '%s': %s", defaultConfigurationResource, e.getMessage()));
			// Wrapping in an unchecked exception lets the constructor fail without declaring
			// IOException, which aborts creation of the service.
			throw new UncheckedIOException(e);
		}
	}
	
	@Override
	public List<OslcLinking> getOslcLinkings(String projectId, MetaclassQName type)
			throws JsonMappingException, JsonProcessingException {
		Optional<IOslcLinkingConfiguration> optConf = this.oslcLinkingConfigurationRepository.getByProjectId(projectId);
		// A project row is used only when it is present and enabled. Its JSON is parsed anew on
		// each call, so stored JSON that does not parse throws to the caller instead of falling
		// back. With no row, or a disabled one, the shared default answers.
		if (!optConf.isEmpty() && optConf.get().isEnabled()) {
			return new OslcLinkingConfigurationHelper(optConf.get().getConfiguration()).getOslcLinkings(type);
		}
		return defaultConfiguration.getOslcLinkings(type);
	}

	/**
	 * The read decodes the file as UTF-8, whatever the JVM encoding.
	 * The stream is closed even when reading or parsing fails.
	 */
	private void reloadDefaultConfiguration() throws IOException {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Loading Default OSLC Linking Configuration from '%s'", defaultConfigurationResource));
		}
		try (InputStream fileAsStream = new BufferedInputStream(defaultConfigurationResource.getInputStream())) {
			String json = new String(fileAsStream.readAllBytes(), StandardCharsets.UTF_8);
			// Both fields are assigned only after the helper has parsed the JSON.
			// JsonProcessingException is an IOException, so a malformed file leaves the previous
			// default in place and reaches the caller the same way a read error does.
			defaultConfiguration = new OslcLinkingConfigurationHelper(json);
			defaultJsonConfiguration = json;
		}
	}

	@Override
	@PreAuthorize("isAuthenticated() && hasRole('Server Admin')")
	public IPayload reloadDefaultConfiguration(ReloadDefaultOslcLinkingConfigurationInput input) {
		try {
			reloadDefaultConfiguration();
		} catch (IOException e) {
			// The user name comes from the security context, which PreAuthorize has required to be
			// authenticated. The earlier default stays active, and the error text is returned to
			// the client.
			LOG.warn(String.format("%s - Default OSLC Linking Configuration could not be loaded from '%s': %s",
					SecurityContextHolder.getContext().getAuthentication().getName(), defaultConfigurationResource,
					e.getMessage()));
			return new ErrorPayload(input.id(), e.getMessage());
		}
		// Echoes the newly loaded JSON so the client can show what is now in force.
		return new ReloadDefaultOslcLinkingConfigurationSuccessPayload(input.id(), defaultJsonConfiguration);
	}
	
	@Override
	public Optional<String> getProjectJsonConfiguration(String projectId) {
		// Disabled rows are filtered out, so a stored but disabled configuration reads as empty
		// here and in the methods built on this one.
		return oslcLinkingConfigurationRepository.getByProjectId(projectId).filter(IOslcLinkingConfiguration::isEnabled)
				.map(IOslcLinkingConfiguration::getConfiguration);
	}

	@Override
	@PreAuthorize("isAuthenticated()")
	public IPayload enableProjectConfiguration(EnableProjectOslcLinkingConfigurationInput input) {
		this.projectAccessLevelService.checkAccessLevel(input.projectId(), "ADMIN");
		String oslcLinkingConfiguration = null;
		Optional<IOslcLinkingConfiguration> optConf = this.oslcLinkingConfigurationRepository
				.getByProjectId(input.projectId());
		// An existing row keeps its stored JSON and only its flag changes. The returned JSON is
		// that stored text, not the default.
		if (optConf.isPresent()) {
			IOslcLinkingConfiguration conf = optConf.get();
			conf.setEnabled(input.enabled());
			oslcLinkingConfiguration = conf.getConfiguration();
			this.oslcLinkingConfigurationRepository.save(conf);
		} else {
			// With no row, one is created even when input.enabled() is false. It is seeded with
			// the current default JSON under a fresh random id, and later default reloads don't
			// alter this copy.
			IOslcLinkingConfiguration conf = this.perseusFactory.newOslcLinkingConfiguration();
			conf.setId(UUID.randomUUID());
			conf.setConfiguration(this.defaultJsonConfiguration);
			conf.setProjectId(input.projectId());
			conf.setEnabled(input.enabled());
			this.oslcLinkingConfigurationRepository.save(conf);
			oslcLinkingConfiguration = this.defaultJsonConfiguration;
		}
		return new EnableProjectOslcLinkingConfigurationSuccessPayload(input.id(), oslcLinkingConfiguration);
	}

	@Override
	@PreAuthorize("isAuthenticated()")
	public IPayload updateProjectConfiguration(UpdateProjectOslcLinkingConfigurationInput input) {
		this.projectAccessLevelService.checkAccessLevel(input.projectId(), "ADMIN");
		// check the received configuration
		try {
			// Parsing into a throwaway helper validates the JSON. Any exception, not only a parse
			// error, is turned into an ErrorPayload, and nothing is saved.
			new OslcLinkingConfigurationHelper(input.oslcLinkingConfiguration());
		} catch (Exception e) {
			return new ErrorPayload(input.id(), e.getMessage());
		}
		Optional<IOslcLinkingConfiguration> optConf = this.oslcLinkingConfigurationRepository
				.getByProjectId(input.projectId());
		if (optConf.isPresent()) {
			IOslcLinkingConfiguration conf = optConf.get();
			// Only the JSON is replaced and the enabled flag is untouched, so updating a disabled
			// project stores the text without activating it.
			conf.setConfiguration(input.oslcLinkingConfiguration());
			this.oslcLinkingConfigurationRepository.save(conf);
			return new UpdateProjectOslcLinkingConfigurationSuccessPayload(input.id());
		}
		// Updating never creates a row: a project must first go through
		// enableProjectConfiguration, otherwise this message, filled with the project id, is
		// returned.
		return new ErrorPayload(input.id(), this.oslcMessageSourceAccessor.getMessage("oslclinking.no.project.config", new Object[] { input.projectId() }));
	}

	@Override
	public String getDefaultJsonConfiguration() {
		return this.defaultJsonConfiguration;
	}

	@Override
	public boolean isProjectConfigurationEnabled(String projectId) {
		// A project with no row counts as disabled.
		return oslcLinkingConfigurationRepository.getByProjectId(projectId)
				.map(IOslcLinkingConfiguration::isEnabled).orElse(false);
	}

	@Override
	public IOslcLinkingConfigurationHelper getDefaultOslcConfiguration() {
		return this.defaultConfiguration;
	}

	@Override
	public String getActiveJsonConfiguration(String projectId) {
		// Example: a project whose row exists but is disabled gets the default JSON, because
		// getProjectJsonConfiguration filtered that row out.
		return this.getProjectJsonConfiguration(projectId).orElse(this.defaultJsonConfiguration);
	}

	@Override
	public Optional<IOslcLinkingConfigurationHelper> findOslcConfiguration(String projectId) {
		return this.getProjectJsonConfiguration(projectId)
				.map(json -> {
					IOslcLinkingConfigurationHelper result;
					try {
						result = new OslcLinkingConfigurationHelper(json);
					} catch (JsonProcessingException e) {
						LOG.error(String.format("Invalid OSLC Linking Configuration for project '%s': %s", projectId, e.getMessage()));
						// Returning null from the map function makes Optional.map yield an empty
						// Optional. A project JSON that fails to parse therefore looks the same to
						// callers as having no enabled configuration, apart from the log line.
						result = null;
					}
					return result;
				});
	}
}
