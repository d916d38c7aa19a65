package fr.brarivan.perseus.server.dto.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import fr.brarivan.perseus.server.dto.IMetamodelVisitor;

import java.net.URI;
import java.util.Optional;

/**
 * <strong>URI</strong><br>
 * A {@code URI} is built for each classifier from the {@link #metamodelURI}, with the {@link #name} as
 * fragment.<br>
 * When there is no {@link #metamodelURI}, a placeholder base {@code URI} is used instead.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({
		// The "kind" property names the concrete subclass on deserialization; renaming one of
		// these strings breaks payloads already written with the old value.
		@JsonSubTypes.Type(value = MDataTypeDTO.class, name = "datatype"),
		@JsonSubTypes.Type(value = MEnumDTO.class, name = "enum"),
		@JsonSubTypes.Type(value = MetaclassDTO.class, name = "class") })
public abstract class AbstractMClassifierDTO {

	private long uid;
	private long metamodelUid;
	private String name;
	private String description;
	private URI metamodelURI; // May be null

	// Returns the boxed type while the field is a primitive, so this never returns null and an
	// unset uid reads as 0.
	public Long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long getMetamodelUid() {
		return metamodelUid;
	}

	public void setMetamodelUid(long metamodelUid) {
		this.metamodelUid = metamodelUid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public URI getMetamodelURI() {
		return metamodelURI;
	}

	public void setMetamodelURI(URI metamodelURI) {
		this.metamodelURI = metamodelURI;
	}

	/**
	 * Builds the URI of this MClassifier from joining its metamodel URI and name.<br>
	 * See {@link AbstractMClassifierDTO parent class documentation}
	 * 
	 * @return Built URI as {@link URI#resolve}
	 */
	@JsonIgnore
	public URI getURI() {
		return Optional.ofNullable(this.metamodelURI)
				.map(uri -> uri.resolve('#' + this.name))
				.orElse(URI.create("http://www.vendor.example/perseus/unknown#" + this.name)); //$NON-NLS-1$
	}

	// The key is the name under which the owner holds this element; top-level callers pass
	// whatever key they index classifiers by.
	public abstract void accept(IMetamodelVisitor visitor, String key);

}
