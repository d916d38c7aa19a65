package fr.brarivan.perseus.server.app.init;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.dto.digest.MetamodelDigest;
import fr.brarivan.perseus.server.dto.meta.MetaRegistrationDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.repositories.IMetamodelRepository;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * A initialization bean initializing database at startup.
 * 
 * @see InitProperties
 */
@Component
public class PerseusServerInitBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(PerseusServerInitBean.class);

	private final IMetamodelRepository mmRepo;
	private final InitProperties initProps;
	private final IMetamodelService mmService;

	/**
	 * Instantiate an {@link PerseusServerInitBean} with the needed {@link IMetamodelRepository}.
	 * 
	 * @param mmRepo
	 * @param initProps
	 * @param mmService
	 */
	public PerseusServerInitBean(IMetamodelRepository mmRepo, InitProperties initProps, IMetamodelService mmService) {
		this.mmRepo = Objects.requireNonNull(mmRepo);
		this.initProps = Objects.requireNonNull(initProps);
		this.mmService = Objects.requireNonNull(mmService);
	}

	/**
	 * Listen to the {ContextRefreshedEvent} event and register if needed all meta-models defined in the {InitProperties}.
	 * 
	 * @param event
	 *            The original {ContextRefreshedEvent} event.
	 * @throws IOException
	 *            Exception raised when a meta-model JSON file cannot be read.
	 */
	@EventListener
	public void onApplicationEvent(ContextRefreshedEvent event) throws IOException {
		// This is a two-pass process. First every file is checked and its hash computed, and only
		// then is anything stored, so a bad file fails startup before any registration is made.
		List<String> filesToInsert = new ArrayList<>();
		for (InitProperties.RequiredMetamodel rm : initProps.getMetamodels()) {
			final String fileName = rm.getFile().trim(); // The file name can contain
			// spaces
			MetaRegistrationDTO dto;
			// Files are resolved on the classpath.
			dto = load(fileName);

			// The digest maps each mapping key to the nsURI of its metamodel.
			MetamodelDigest md = new MetamodelDigest(
					dto.getMappings().entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> (e.getValue()).getNsURI())));

			// We need to instantiate the elements and compute the hash to know if the current element is already part of the database or not.
			if (dto.getMetamodels().size() != 1) {
				throw new IllegalArgumentException(
						String.format("Development error - Meta-model file '%s' must contain only one meta-model", fileName));
			}
			MetamodelDTO mmDTO = dto.getMetamodels().get(0);

			// The digest is reset before the metamodel is visited, and the hash is read only after
			// that visit.
			md.init();
			mmDTO.accept(md);

			// We check if the defined hash is the same
			if (mmDTO.getHash() != null && !mmDTO.getHash().equals(md.getHash())) {
				throw new IllegalArgumentException(String.format("Development error - Hash stored in meta-model file '%s' is incorrect, expected '%s'",
						fileName, md.getHash()));
			}

			// Now We can check if this meta-model should be inserted in the
			// database or not.
			if (mmRepo.findByHash(md.getHash()).isEmpty()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(
							String.format("DB Initialization - Adding file '%s' for registration of meta-model '%s' (hash = '%s')", fileName, rm.getUri(),
									md.getHash()));
				}
				filesToInsert.add(fileName);
			}
		}

		if (!filesToInsert.isEmpty()) {
			// At least one file has to be inserted
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%d meta-models to insert in the database.", filesToInsert.size()));
			}
			for (String fileToInsert : filesToInsert) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("DB Initialization - Storing '%s' in the database.", fileToInsert));
				}
				// The file is read a second time instead of reusing the DTO from the first pass.
				MetaRegistrationDTO dto = load(fileToInsert);

				// Each file is registered under a fresh random id.
				final IResult<Set<String>> registerMetamodelResult = mmService.register(UUID.randomUUID(), dto);

				if (registerMetamodelResult instanceof Failure<Set<String>> f) {
					LOGGER.error(f.message());
					// The first failure stops startup, and files already registered in this loop
					// stay stored.
					throw new IllegalStateException(String.format("Development error - Impossible to store meta-model '%s': %s", fileToInsert, f.message()));
				}
			}
		}

	}

	private MetaRegistrationDTO load(String file) throws IOException {
		// If the resource is not found, getResource returns null.
		return new ObjectMapper().readerFor(MetaRegistrationDTO.class).readValue(getClass().getClassLoader().getResource(file));
	}

}
