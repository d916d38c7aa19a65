/*
 * Converts metamodel entities read from repositories into DTOs and builds a nested tree: a
 * metamodel DTO holds its classifiers keyed by name, and each metaclass DTO holds its structural
 * features keyed by name. The instance method convert loads the metamodel's classifiers and hands
 * each one to a per-metamodel classifier visitor, whose double dispatch picks the metaclass, data
 * type or enum branch. Those branches query the feature and enum literal repositories themselves.
 * Feature entities go through one shared, stateless feature visitor. The static copy overloads
 * hold the field-by-field transfers that the branches share.
 */
package fr.brarivan.perseus.server.meta.util;

import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMStructuralFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MAttributeDTO;
import fr.brarivan.perseus.server.dto.meta.MDataTypeDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumLiteralDTO;
import fr.brarivan.perseus.server.dto.meta.MReferenceDTO;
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

import org.springframework.stereotype.Component;

/**
 * Service providing converter to transform {@link IMetamodel}, {@link IMClassifier},
 * {@link IMStructuralFeature} etc entities to corresponding DTOs.
 *
 */
@Component
public class MetaEntityToDTO {

  /**
   * Used only by convert(IMetamodel) to load every classifier of a metamodel.
   */
  private final IMClassifierRepository mClassifierRepo;

  /**
   * Not queried by this class directly; it is handed to every classifier visitor built by
   * getClassifierToDtoConverter, which loads metaclass features through it.
   */
  private final IMStructuralFeatureRepository mSFRepo;

  /**
   * Not queried here either; each classifier visitor uses it to load the literals of enums.
   */
  private final IMEnumLiteralRepository mEnumLiteralRepo;

  /**
   * Creates a new instance the service.
   *
   * @param mClassifierRepo  mclassifiers repository.
   * @param mSFRepo          mstructural features repository.
   * @param mEnumLiteralRepo mEnumLiteral repository.
   */
  public MetaEntityToDTO(IMClassifierRepository mClassifierRepo, IMStructuralFeatureRepository mSFRepo,
      IMEnumLiteralRepository mEnumLiteralRepo) {
    // Null dependencies fail at construction rather than on the first conversion.
    this.mClassifierRepo = Objects.requireNonNull(mClassifierRepo);
    this.mSFRepo = Objects.requireNonNull(mSFRepo);
    this.mEnumLiteralRepo = Objects.requireNonNull(mEnumLiteralRepo);
  }

  /**
   * Copy all metamodel attributes into the given DTO.
   *
   * @param metamodel the metamodel to copy
   * @param dto       the DTO receiving the copied attributes.
   */
  public static void copy(IMetamodel metamodel, MetamodelDTO dto) {
    // Copies only scalar identity and namespace fields; classifiers and mappings are added by
    // convert, so a caller using copy alone gets a DTO without them.
    dto.setId(metamodel.getUid());
    dto.setName(metamodel.getName());
    dto.setNsPrefix(metamodel.getNsPrefix());
    dto.setUri(metamodel.getNsUri());
    dto.setHash(metamodel.getHash());
  }

  /**
   * Converts a metamodel entity to its DTO representation.
   *
   * @param metamodel the metamodel to convert.
   * @return the DTO representation of the given metamodel.
   */
  public MetamodelDTO convert(IMetamodel metamodel) {
    MetamodelDTO dto = new MetamodelDTO();
    copy(metamodel, dto);
    // One repository query per metamodel conversion; the metaclass and enum branches issue further
    // queries per classifier.
    List<IMClassifier> classifiers = mClassifierRepo.findAllByMetamodelUid(metamodel.getUid());
    // URI.create throws IllegalArgumentException if the namespace URI is not a valid URI, so a
    // malformed nsUri aborts the whole conversion before any classifier is visited.
    MClassifierToDTO mcToDTO = getClassifierToDtoConverter(URI.create(metamodel.getNsUri()));
    // Keys are classifier names, so two classifiers with the same name in one metamodel make
    // Collectors.toMap throw IllegalStateException; accept dispatches back to the matching visit
    // overload.
    Map<String, AbstractMClassifierDTO> transformedMap = classifiers.stream().collect(Collectors.toMap(
        IMClassifier::getName,
        mc -> mc.accept(mcToDTO)
    ));

    // A null mappings map on the entity is skipped, leaving the DTO's own mappings map as it was.
    if (metamodel.getMappings() != null) {
      dto.getMappings().putAll(metamodel.getMappings());
    }
    // putAll adds into the DTO's existing map instead of replacing it.
    dto.getClassifiers().putAll(transformedMap);
    return dto;
  }

  /**
   * Copy all metaEnumLiteral attributes into a new DTO.
   *
   * @param mEnumLiteral the metaEnumLiteral to copy
   * @return the DTO representation of the given enum literal.
   */
  public static MEnumLiteralDTO convert(IMEnumLiteral mEnumLiteral) {
    // Static and repository-free, so the enum branch can use it as a method reference.
    MEnumLiteralDTO mEnumLiteralDTO = new MEnumLiteralDTO();
    mEnumLiteralDTO.setLiteral(mEnumLiteral.getLiteral());
    mEnumLiteralDTO.setValue(mEnumLiteral.getValue());
    return mEnumLiteralDTO;
  }

  /*
   * METACLASSIFIERS
   */

  private static void copy(IMClassifier mClassifier, AbstractMClassifierDTO classifierDTO) {
    // Shared by every classifier branch to fill the fields common to all classifier DTOs.
    classifierDTO.setUid(mClassifier.getUid());
    classifierDTO.setName(mClassifier.getName());
    classifierDTO.setMetamodelUid(mClassifier.getMetamodelUid());
    classifierDTO.setDescription(mClassifier.getDescription());
  }

  private static void copy(IMDataType mDataType, MDataTypeDTO dataTypeDTO) {
    // The cast selects the IMClassifier overload; without it the call would resolve to this same
    // method and recurse.
    copy((IMClassifier) mDataType, dataTypeDTO);
    dataTypeDTO.setSerializable(mDataType.isSerializable());
  }

  /*
   * Metastructural features
   */

  private static void copy(IMStructuralFeature sf, AbstractMStructuralFeatureDTO dto) {
    // Fills every field common to attributes and references; the reference-only fields are set
    // afterwards by the reference branch.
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
   * Returns a per metamodel {@link MClassifierToDTO classifier visitor converter}.
   *
   * @param metamodelNsUri the URI of the metamodel the classifier to convert belong to.
   * @return the classifier converter.
   */
  public MClassifierToDTO getClassifierToDtoConverter(URI metamodelNsUri) {
    // Builds a new visitor on each call so that the metaclass DTOs it produces carry this
    // namespace URI.
    return new MClassifierToDTO(metamodelNsUri, mSFRepo, mEnumLiteralRepo);
  }

  /**
   * Converts {@link IMClassifier metaclassifiers} to their {@link AbstractMClassifierDTO dto}
   * representation.
   *
   */
  public static final class MClassifierToDTO implements IMClassifierVisitor<AbstractMClassifierDTO> {

    /**
     * The feature visitor keeps no state, so one static instance is shared by every classifier
     * converter.
     */
    private static final MStructuralFeatureToDTO SF_TO_DTO = new MStructuralFeatureToDTO();

    private final URI metamodelURI;

    private final IMStructuralFeatureRepository mSFRepo;

    private final IMEnumLiteralRepository mEnumLiteralRepo;

    /**
     * Private, so instances come only from getClassifierToDtoConverter.
     */
    private MClassifierToDTO(URI metamodelURI, IMStructuralFeatureRepository mSFRepo,
        IMEnumLiteralRepository mEnumLiteralRepo) {
      this.metamodelURI = Objects.requireNonNull(metamodelURI);
      this.mSFRepo = Objects.requireNonNull(mSFRepo);
      this.mEnumLiteralRepo = Objects.requireNonNull(mEnumLiteralRepo);
    }

    @Override
    public AbstractMClassifierDTO visit(IMClassifier classifier) {
      // Returns null for a classifier that none of the specific overloads receives.
      return null;
    }

    @Override
    public AbstractMClassifierDTO visit(IMetaclass metaclass) {
      MetaclassDTO metaclassDTO = new MetaclassDTO();
      metaclassDTO.setAbstract(metaclass.isAbstract());
      metaclassDTO.setInterface(metaclass.isInterface());
      // A new list is built, so later changes to the DTO's superclass list do not reach the
      // entity's list.
      metaclassDTO.setSuperClasses(new ArrayList<>(metaclass.getSuperClasses()));
      metaclassDTO.setMetamodelURI(this.metamodelURI);

      // Features are looked up by the metaclass uid, one query per metaclass; a metaclass with no
      // features gets an empty map.
      List<IMStructuralFeature> structuralFeatures = mSFRepo.findAllByMetaclassId(metaclass.getUid());
      // Feature names are the keys, so two features with the same name on one metaclass make toMap
      // throw IllegalStateException.
      Map<String, AbstractMStructuralFeatureDTO> transformedSF = structuralFeatures.stream().collect(
          Collectors.toMap(
              IMStructuralFeature::getName,
              sf -> sf.accept(SF_TO_DTO)
          ));

      metaclassDTO.getStructuralFeatures().putAll(transformedSF);

      // Common classifier fields are copied last; the private static copy overloads are reachable
      // because this nested class shares the outer class's private members.
      MetaEntityToDTO.copy(metaclass, metaclassDTO);
      return metaclassDTO;
    }

    @Override
    public AbstractMClassifierDTO visit(IMDataType datatype) {
      MDataTypeDTO result = new MDataTypeDTO();
      // Resolves to the IMDataType overload, which adds the serializable flag on top of the common
      // fields.
      MetaEntityToDTO.copy(datatype, result);
      return result;
    }

    @Override
    public AbstractMClassifierDTO visit(IMEnum mEnum) {
      MEnumDTO mEnumDTO = new MEnumDTO();
      // Literals are fetched by the enum's id and converted one by one, in the order the
      // repository returns them.
      List<IMEnumLiteral> literals = mEnumLiteralRepo.findAllByEnumId(mEnum.getId());
      mEnumDTO.getLiterals().addAll(literals.stream()
          .map(MetaEntityToDTO::convert)
          .toList());
      MetaEntityToDTO.copy(mEnum, mEnumDTO);
      return mEnumDTO;
    }
  }

  /**
   * Transforms {@link IMStructuralFeature metastructuralfeature} to their
   * {@link AbstractMStructuralFeatureDTO dto} representation.
   *
   */
  public static final class MStructuralFeatureToDTO
      implements IMStructuralFeatureVisitor<AbstractMStructuralFeatureDTO> {

    @Override
    public AbstractMStructuralFeatureDTO visit(IMStructuralFeature sf) {
      return null;
    }

    @Override
    public AbstractMStructuralFeatureDTO visit(IMAttribute sf) {
      // Attributes carry no fields beyond the shared ones, so only the common copy is needed.
      MAttributeDTO dto = new MAttributeDTO();
      MetaEntityToDTO.copy(sf, dto);
      return dto;
    }

    @Override
    public AbstractMStructuralFeatureDTO visit(IMReference sf) {
      MReferenceDTO dto = new MReferenceDTO();
      MetaEntityToDTO.copy(sf, dto);
      // The reference-only flags and the opposite are set after the shared fields.
      dto.setContainment(sf.isContainment());
      dto.setContainer(sf.isContainer());
      dto.setOpposite(sf.getOpposite());
      return dto;
    }

  }
}
