package com.nordeno.identity.common.typeguesser;

import com.nordeno.identity.common.model.DocumentType;

import java.util.Set;
import java.util.function.BiPredicate;

public final class StructuredPredicate implements BiPredicate<Set<String>, DocumentType> {
    @Override
    public boolean test(Set<String> fields, DocumentType documentType) {
        // if we have no expected header elements, return false so the chain can continue
        if (documentType.getEntities().isEmpty()) {
            return false;
        }
        // Only the first entity's fields are checked, and fields of later entities are ignored.
        // Extra input fields never cause a mismatch.
        for (var currentField : documentType.getEntities().get(0).getEntityFields()) {
            if (!fields.contains(currentField.getName())) {
                return false;
            }
        }
        return true;
    }
}
