package fr.brarivan.perseus.server.meta.repositories;

import fr.brarivan.perseus.server.meta.entities.IMClassifier;
import fr.brarivan.perseus.server.meta.entities.IMDataType;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.repository.ListCrudRepository;

/**
 * Spring Data repository over both Metaclasses and DataTypes, keyed by their Long identifier.
 */
public interface IMClassifierRepository
		extends ListCrudRepository<IMClassifier, Long> {

	/**
	 * Returns every classifier of the Metamodel with that UID, in no stated order; an unknown UID
	 * gives an empty list.
	 */
	List<IMClassifier> findAllByMetamodelUid(long uid);
	
	/**
	 * Finds the Metaclass or DataType with the specified <code>name</code> from a
	 * Metamodel with specified <code>mmHash</code>.
	 * 
	 * @param cName  the name of the sought Metaclass or DataType
	 * @param mmHash the hash value of the Metamodel
	 * @return an Optional holding the sought Classifier
	 */
	Optional<IMClassifier> findByNameAndHash(String cName, String mmHash);

	/**
	 * Finds all non-abstract metaclasses that match the given pattern.
	 * @param pattern the pattern to match with the metaclasses' full name
	 * @param shortestPrefixSep a single character used to split the <b>pattern</b>'s last part, i.e.
	 * the classifier's name, from the metamodel part.
	 * @return the matching metaclasses
	 */
	List<IMetaclass> findNonAbstractMetaclassesByMetamodelPattern(String pattern,
			char shortestPrefixSep);

	/**
	 * Finds the Metaclasses matching the specified pattern.
	 * 
	 * @param pattern   the pattern to match with the metaclasses' full name
	 * @param separator a single character used to split the <b>pattern</b>'s
	 *                  last part, i.e. the classifier's name, from the
	 *                  metamodel part
	 * @param names     the names of the Classifiers that will be sought
	 * @return the matching metaclasses
	 */
	List<IMetaclass> findMetaclassesByPattern(String pattern, char separator,
			Collection<String> names);
	
	/**
	 * Finds the Metaclass with the specified <code>mcName</code> from a
	 * Metamodel with specified <code>mmHash</code>.
	 * 
	 * @param mcName the name of the sought metaclass
	 * @param mmHash the hash value of the Metamodel
	 * @return an Optional holding the sought Metaclass
	 */
	Optional<IMetaclass> findMetaclassByNameAndHash(String mcName, String mmHash);


	/**
	 * Finds the Metaclass with the specified <code>mcName</code> from a
	 * Metamodel with specified <code>mmUid</code>.
	 * 
	 * @param mcName the name of the sought metaclass
	 * @param mmUid  the UID of the Metamodel
	 * @return an Optional holding the sought Metaclass
	 */
	Optional<IMetaclass> findMetaclassByNameAndMmUid(String mcName, long mmUid);
	
	/**
	 * Idem as {@link ListCrudRepository#findAllById(Iterable)} but returning a
	 * Set.
	 * 
	 * @param mcIds the list of identifiers of the wanted Metaclasses
	 * @return a Set of all found Metaclasses
	 */
	Set<IMetaclass> findAllMetaclassesById(List<Long> mcIds);

	/**
	 * Finds the DataType with the specified <code>dtName</code> from a
	 * Metamodel with specified <code>mmHash</code>.
	 * 
	 * @param dtName the name of the sought DataType
	 * @param mmHash the hash value of the Metamodel
	 * @return an Optional holding the sought DataType
	 */
	Optional<IMDataType> findDataTypeByNameAndHash(String dtName, String mmHash);

}
