/*
 * JPA converter that passes a string column through the static EncryptionUtil on every write and
 * every read.
 */
package com.nordeno.identity.data.converter;

import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.data.utilities.EncryptionUtil;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a column encrypted through EncryptionUtil (a pass-through while rms-encryption is off).
 */
@Converter
public class EncryptionConverter implements AttributeConverter<String, String> {

    @Override
    public String convertToDatabaseColumn(final String attribute) {
        try {
            return EncryptionUtil.encrypt(attribute);
        } catch (IdentityException e) {
            // AttributeConverter methods cannot throw the checked IdentityException, so it is
            // wrapped in an unchecked exception that keeps its message and cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String convertToEntityAttribute(final String dbData) {
        try {
            return EncryptionUtil.decrypt(dbData);
        } catch (IdentityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
