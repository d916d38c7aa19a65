package fr.brarivan.perseus.server.dto.meta;

import fr.brarivan.perseus.server.dto.IMetamodelVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Serialized with kind "enum", distinct from plain datatypes even though it extends MDataTypeDTO.
 */
public class MEnumDTO extends MDataTypeDTO {

	private List<MEnumLiteralDTO> literals;

	/**
	 * Creates the list of literals on first access.
	 * 
	 * @return the list of literals
	 */
	public List<MEnumLiteralDTO> getLiterals() {
		if (this.literals == null) {
			this.literals = new ArrayList<>();
		}
		return this.literals;
	}

	/**
	 * @param literals
	 *            the list of literals
	 */
	public void setLiterals(List<MEnumLiteralDTO> literals) {
		this.literals = literals;
	}

	@Override
	public void accept(IMetamodelVisitor visitor, String key) {
		// The enum itself is visited before its literals, in list order.
		super.accept(visitor, key);
		for (MEnumLiteralDTO dto : getLiterals())
			dto.accept(visitor);
	}

}
