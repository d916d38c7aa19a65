/*
 * Callbacks for walking a metamodel DTO, one visit overload per element kind. Metaclasses, data
 * types, enums, attributes and references get their name as a second argument; the metamodel and
 * enum literals do not.
 */
package fr.brarivan.perseus.server.dto;

import fr.brarivan.perseus.server.dto.meta.MAttributeDTO;
import fr.brarivan.perseus.server.dto.meta.MDataTypeDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumLiteralDTO;
import fr.brarivan.perseus.server.dto.meta.MReferenceDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;

public interface IMetamodelVisitor {

	void visit(MetamodelDTO metamodelDTO);

	void visit(MetaclassDTO metaclassDTO, String name);

	void visit(MDataTypeDTO mDataTypeDTO, String mDataTypeName);

	void visit(MEnumDTO mEnumDTO, String mCEnumName);

	void visit(MAttributeDTO mAttributeDTO, String mAttributeName);

	void visit(MReferenceDTO mReferenceDTO, String mReferenceName);

	/**
	 * Enum literals arrive without a name; MetamodelDigest, for one, reads the literal text from
	 * the DTO itself.
	 */
	void visit(MEnumLiteralDTO mEnumLiteralDTO);

}
