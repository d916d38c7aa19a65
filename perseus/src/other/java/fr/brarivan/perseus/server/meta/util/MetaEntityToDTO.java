/*
 * Turns persisted meta-model entities into DTO trees. convert(IMetamodel) copies the metamodel's
 * own fields and mappings, loads its classifiers from the repository, and sends each one through
 * an MClassifierToDTO visitor bound to the metamodel's namespace URI. The visitor picks the DTO
 * subtype by double dispatch, loading structural features for metaclasses and literals for enums
 * from the injected repositories. It hands each feature to the stateless MStructuralFeatureToDTO.
 * Both visitors share the static copy overloads for common fields.
 */
package fr.brarivan.perseus.server.meta.util;

import fr.brarivan.perseus.server.dto.meta.MAttributeDTO;
import fr.brarivan.perseus.server.dto.meta.MClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.MDataTypeDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumLiteralDTO;
import fr.brarivan.perseus.server.dto.meta.MReferenceDTO;
import fr.brarivan.perseus.server.dto.meta.MStructuralFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.api.IMClassifierVisitor;
import fr.brarivan.perseus.server.meta.api.IMStructuralFeatureVisitor;
import fr.brarivan.perseus.server.meta.entities.IMAttribute;
import fr.brarivan.perseus.server.meta.entities.IMClassifier;
import fr.brarivan.perseus.server.meta.entities.IMDataType;
import fr.brarivan.perseus.server.meta.entities.IMEnum;
import fr.brarivan.perseus.server.meta.entities.IMEnumLiteral;
import fr.brarivan.perseus.server.meta.entities.IMReference;
import fr.brarivan.perseus.server.meta.entities.IMStructuralFeature;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.meta.entities.IMetamodel;
import fr.brarivan.perseus.server.meta.repositories.IMClassifierRepository;
import fr.brarivan.perseus.server.meta.repositories.IMEnumLiteralRepository;
import fr.brarivan.perseus.server.meta.repositories.IMStructuralFeatureRepository;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts Perseus model entities to DTOs.
 * 
 */
@Component
public class MetaEntityToDTO {
	
	/**
	 * The repositories are field-injected, so the instance methods work only on a Spring-managed
	 * bean, while the static helpers need none of them.
	 */
	@Autowired
	private IMClassifierRepository mClassifierRepo;
	@Autowired
	private IMStructuralFeatureRepository mSFRepo;
	@Autowired
	private IMEnumLiteralRepository mEnumLiteralRepo;

	/**
	 * Copies only the scalar metamodel fields; classifiers and mappings are added by convert, so a
	 * caller of this static form gets a DTO without them.
	 */
	public static void copy(IMetamodel metamodel, MetamodelDTO dto) {
		dto.setId(metamodel.getUid());
		dto.setName(metamodel.getName());
		dto.setNsPrefix(metamodel.getNsPrefix());
		dto.setUri(metamodel.getNsUri());
		dto.setHash(metamodel.getHash());
	}

	public MetamodelDTO convert(IMetamodel metamodel) {
		MetamodelDTO dto = new MetamodelDTO();
		copy(metamodel, dto);

		// Classifiers are keyed by name, and Collectors.toMap throws IllegalStateException if two
		// classifiers of one metamodel share a name.
		final List<IMClassifier> classifiers = this.mClassifierRepo.findAllByMetamodelUid(metamodel.getUid());
		// The namespace URI is parsed once and stamped on every metaclass DTO; a malformed nsUri
		// makes URI.create throw IllegalArgumentException before any classifier is converted.
		final MClassifierToDTO mcToDTO = this.getClassifierToDtoConverter(URI.create(metamodel.getNsUri()));
		final Map<String, MClassifierDTO> transformedMap = classifiers.stream()
				.collect(Collectors.toMap(IMClassifier::getName, mc -> mc.accept(mcToDTO)));

		// Null mappings are skipped, leaving the DTO's mapping map as it was created.
		if (metamodel.getMappings() != null) {
			dto.getMappings().putAll(metamodel.getMappings());
		}
		dto.getClassifiers().putAll(transformedMap);
		return dto;
	}

	/**
	 * Static so the enum visitor can use it as a method reference.
	 */
	public static MEnumLiteralDTO convert(IMEnumLiteral mEnumLiteral) {
		MEnumLiteralDTO mEnumLiteralDTO = new MEnumLiteralDTO();
		mEnumLiteralDTO.setLiteral(mEnumLiteral.getLiteral());
		mEnumLiteralDTO.setValue(mEnumLiteral.getValue());
		return mEnumLiteralDTO;
	}

	private static void copy(IMClassifier mClassifier, MClassifierDTO classifierDTO) {
		classifierDTO.setUid(mClassifier.getUid());
		classifierDTO.setName(mClassifier.getName());
		classifierDTO.setMetamodelUid(mClassifier.getMetamodelUid());
		classifierDTO.setDescription(mClassifier.getDescription());
	}

	private static void copy(IMDataType mDataType, MDataTypeDTO dataTypeDTO) {
		// The cast selects the classifier overload; without it this call would resolve to this
		// same method and recurse without end.
		copy((IMClassifier) mDataType, dataTypeDTO);
		dataTypeDTO.setSerializable(mDataType.isSerializable());
	}

	/**
	 * Holds the fields common to attributes and references; reference-only fields are set in the
	 * reference visit.
	 */
	private static void copy(IMStructuralFeature sf, MStructuralFeatureDTO dto) {
		dto.setDerived(sf.isDerived());
		dto.setDescription(sf.getDescription());
		dto.setLowerBound(sf.getLowerBound());
		dto.setMany(sf.isMany());
		dto.setName(sf.getName());
		dto.setOrdered(sf.isOrdered());
		dto.setRequired(sf.isRequired());
		dto.setType(sf.getType());
		dto.setUid(sf.getUid());
		dto.setUnique(sf.isUnique());
		dto.setUpperBound(sf.getUpperBound());
	}

	/**
	 * Each call builds a new visitor holding the URI and both repositories; its constructor
	 * rejects null for any of them.
	 */
	public MClassifierToDTO getClassifierToDtoConverter(URI metamodelNsUri) {
		return new MClassifierToDTO(metamodelNsUri, this.mSFRepo, this.mEnumLiteralRepo);
	}

	/**
	 * Convert {@link IMClassifier} to the appropriate {@link MClassifierDTO}.
	 * 
	 */
	public static final class MClassifierToDTO implements IMClassifierVisitor<MClassifierDTO> {

		/**
		 * One shared instance suffices because the feature visitor has no state.
		 */
		private final static MStructuralFeatureToDTO SF_TO_DTO = new MStructuralFeatureToDTO();

		private final URI metamodelURI;

		private final IMStructuralFeatureRepository mSFRepo;
		private final IMEnumLiteralRepository mEnumLiteralRepo;

		private MClassifierToDTO(URI metamodelURI, IMStructuralFeatureRepository mSFRepo,
				IMEnumLiteralRepository mEnumLiteralRepo) {
			this.metamodelURI = Objects.requireNonNull(metamodelURI);
			this.mSFRepo = Objects.requireNonNull(mSFRepo);
			this.mEnumLiteralRepo = Objects.requireNonNull(mEnumLiteralRepo);
		}

		@Override
		public MClassifierDTO visit(IMClassifier classifier) {
			return null;
		}

		@Override
		public MClassifierDTO visit(IMetaclass metaclass) {
			MetaclassDTO metaclassDTO = new MetaclassDTO();
			metaclassDTO.setAbstract(metaclass.isAbstract());
			metaclassDTO.setInterface(metaclass.isInterface());
			// The DTO gets its own ArrayList rather than the list object returned by the entity.
			metaclassDTO.setSuperClasses(new ArrayList<>(metaclass.getSuperClasses()));
			metaclassDTO.setMetamodelURI(this.metamodelURI);

			// Features are fetched per metaclass, so converting a metamodel runs one repository
			// query per metaclass; feature names must be unique within a metaclass or toMap
			// throws.
			final List<IMStructuralFeature> structuralFeatures = this.mSFRepo
					.findAllByMetaclassId(metaclass.getUid());
			final Map<String, MStructuralFeatureDTO> transformedSF = structuralFeatures.stream()
					.collect(Collectors.toMap(IMStructuralFeature::getName, sf -> sf.accept(SF_TO_DTO)));
			metaclassDTO.getStructuralFeatures().putAll(transformedSF);

			copy(metaclass, metaclassDTO);
			return metaclassDTO;
		}

		@Override
		public MClassifierDTO visit(IMDataType datatype) {
			MDataTypeDTO result = new MDataTypeDTO();
			copy(datatype, result);
			return result;
		}

		@Override
		public MClassifierDTO visit(IMEnum mEnum) {
			MEnumDTO mEnumDTO = new MEnumDTO();

			// Literals go into the DTO list in the order the repository returns them.
			final List<IMEnumLiteral> literals = this.mEnumLiteralRepo.findAllByEnumId(mEnum.getId());
			mEnumDTO.getLiterals().addAll(literals.stream().map(MetaEntityToDTO::convert).toList());

			copy(mEnum, mEnumDTO);
			return mEnumDTO;
		}
	}

	/**
	 * Convert {@link IMStructuralFeature} to the appropriate {@link MStructuralFeatureDTO}.
	 * 
	 */
	public static final class MStructuralFeatureToDTO implements IMStructuralFeatureVisitor<MStructuralFeatureDTO> {

		@Override
		public MStructuralFeatureDTO visit(IMStructuralFeature sf) {
			return null;
		}

		@Override
		public MStructuralFeatureDTO visit(IMAttribute sf) {
			MAttributeDTO dto = new MAttributeDTO();
			MetaEntityToDTO.copy(sf, dto);
			return dto;
		}

		@Override
		public MStructuralFeatureDTO visit(IMReference sf) {
			MReferenceDTO dto = new MReferenceDTO();
			MetaEntityToDTO.copy(sf, dto);
			// Containment, container and opposite exist only on references, so they are set after
			// the shared copy.
			dto.setContainment(sf.isContainment());
			dto.setContainer(sf.isContainer());
			dto.setOpposite(sf.getOpposite());
			return dto;
		}

	}

}
