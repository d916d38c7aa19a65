package fr.brarivan.ocp.domain.services;

import fr.brarivan.ocp.domain.services.api.IOwnerNameNormalizer;

import java.text.Normalizer;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Turns an owner name into plain ASCII letters, digits and separators, as the Liquibase task that normalized the
 * existing usernames did: accents are dropped, the ligatures NFKD keeps are spelled out, any other character becomes
 * the separator and runs of separators collapse ("José Müller" gives "Jose-Muller").
 */
@Service
public class OwnerNameNormalizer implements IOwnerNameNormalizer {

    private static final Map<String, String> LIGATURES = Map.of("æ", "ae", "Æ", "Ae", "œ", "oe", "Œ", "Oe");

    @Override
    public String normalize(String toNormalize) {
        var normalized = Normalizer.normalize(toNormalize, Normalizer.Form.NFKD);
        for (var entry : LIGATURES.entrySet()) {
            normalized = normalized.replace(entry.getKey(), entry.getValue());
        }
        return normalized.replaceAll("\\p{M}", "").replaceAll("[^a-z0-9A-Z" + SEPARATOR + "]", SEPARATOR).replaceAll(SEPARATOR + "+", SEPARATOR);
    }
}
