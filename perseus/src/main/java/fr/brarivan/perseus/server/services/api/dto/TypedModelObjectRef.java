package fr.brarivan.perseus.server.services.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import fr.brarivan.perseus.server.meta.MetaclassQName;

import java.util.Objects;

/**
 * A reference to a model object, referencing both the object ID and the metaclass
 * 
 *
 */
@JsonDeserialize(using = TypedModelObjectRefDeserializer.class)
@JsonSerialize(using=TypedModelObjectRefSerializer.class)
public record TypedModelObjectRef(String objectId, MetaclassQName metaclassQName) {

	public TypedModelObjectRef(String objectId, MetaclassQName metaclassQName) {
		// Both parts are required, so a reference always carries an ID and a metaclass; a null for
		// either throws NullPointerException here.
		this.objectId = Objects.requireNonNull(objectId);
		this.metaclassQName = Objects.requireNonNull(metaclassQName);
	}
}
