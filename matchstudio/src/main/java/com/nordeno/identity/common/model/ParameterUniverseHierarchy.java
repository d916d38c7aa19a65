package com.nordeno.identity.common.model;

import com.nordeno.identity.common.beans.rest.ParameterProfilesMapRB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * Profile hierarchy mapping languagePair_entityType entries to ParameterGroup objects.
 * These use the value "any" as a fallback for unspecified input
 * values when attempting to lookup a parameter, in order of precedence:
 * 1. languagePair_entityType
 * 2. languagePair_any
 * 3. any_entityType
 * 4. any_any
 */
@Slf4j
public class ParameterUniverseHierarchy extends HashMap<String, EntityTypeToParams> {
  private static final long serialVersionUID = 1L;

  /**
   * Combine two hierarchies such that properties from h2 override
   * any properties shared with h1. This ensures that the merged hierarchy
   * has no empty ParameterGroup objects. The values from h1 and h2 are
   * interpreted literally, so if a parameter was omitted because it
   * used the default value, it will not be present in the hierarchy.
   *
   * @param h1 The hierarchy to write over with values from h2
   * @param h2 The hierarchy to write over h1
   * @return A copy of h1, merged with copied values from h2
   */
  public static ParameterUniverseHierarchy merge(
      ParameterUniverseHierarchy h1,
      ParameterUniverseHierarchy h2
  ) {
    // Every parameter is written into new containers, so the maps of h1 and h2 are not changed.
    // The parameter values themselves are shared by reference.
    ParameterUniverseHierarchy merged = new ParameterUniverseHierarchy();

    // add copies of all hierarchy values from h1
    for (String langPair : h1.keySet()) {
      for (String entityType : h1.get(langPair).keySet()) {
        merged.writeParameters(langPair, entityType, h1.get(langPair).get(entityType));
      }
    }

    // add copies of all hierarchy values from h2
    // (merges any shared objects and overwrites same-named keys)
    for (String langPair : h2.keySet()) {
      // h2 is written second, so a parameter present in both takes h2's value, while h1-only
      // parameters survive. For example, {a:1, b:2} merged with {b:3} gives {a:1, b:3}.
      for (String entityType : h2.get(langPair).keySet()) {
        merged.writeParameters(langPair, entityType, h2.get(langPair).get(entityType));
      }
    }

    return merged;
  }

  /**
   * Convert to a corresponding, final ParameterUniverse object. Discard 
   * any ParameterGroup objects that are empty at this point.
   *
   * @return Equivalent ParameterUniverse object
   */
  public static ParameterUniverse toParameterUniverse(
      String paramUnivName,
      ParameterUniverseHierarchy paramUnivHier
  ) {
    ParameterUniverse paramUniv = ParameterUniverse.builder().profiles(new ArrayList<>()).build();

    // Profiles come out in HashMap iteration order, not by precedence.
    paramUnivHier.forEach((langPair, entityTypeToParams) ->
        entityTypeToParams.forEach((entityType, parameters) -> {
          // do not include the profile if no parameters were given for it
          if (!parameters.isEmpty()) {
            // The profile holds the hierarchy's own ParameterGroup, not a copy.
            paramUniv.getProfiles().add(
                ParameterProfiles.builder()
                    .name(new ProfileName(paramUnivName, langPair, entityType).toString())
                    .parameters(parameters).build());
          }
        })
    );

    return paramUniv;
  }

  /**
   * Generate a ParameterUniverseHierarchy object from a map of parameter
   * profiles
   *
   * @param profiles      Map of parameter profiles to convert into a hierarchy
   * @param paramUnivName The name of the ParameterUniverse to convert
   * @return The ParameterUniverseHierarchy object
   */
  public static ParameterUniverseHierarchy fromParameterProfilesMap(
      ParameterProfilesMapRB profiles,
      String paramUnivName
  ) {
    ParameterUniverseHierarchy lookupHierarchy = new ParameterUniverseHierarchy();

    // Invalid names are logged and skipped rather than failing the whole conversion. A null
    // paramUnivName keeps every universe. "default" also keeps names that have no universe prefix.
    profiles.keySet().stream()
        // convert from strings to ProfileNames, warn for invalid strings
        .map(profileName -> {
          try {
            return ProfileName.fromString(profileName);
          } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
            return null;
          }
        })
        // remove any null/invalid names and inputs from the specified parameter universe
        .filter(Objects::nonNull)
        .filter(profileName ->
            (paramUnivName == null)
                || (paramUnivName.equals(profileName.getParameterUniverse()))
                || (("default".equals(paramUnivName)) && (profileName.getParameterUniverse() == null))
        )
        // sort so values get overwritten in a predictable way
        .sorted()
        // write the values from each profile
        .forEach(profileName -> {
          // Names that differ only in universe, such as "eng_spa" and "u/eng_spa", fill the same
          // slot. Sorting puts the prefixed one last, so its values win.
          String type = profileName.getEntityType();
          String langPair = profileName.getLanguagePair();
          lookupHierarchy.writeParameters(langPair, type, profiles.get(profileName.toString()));
        });

    return lookupHierarchy;
  }

  public void writeParameters(
      String langPair,
      String entityType,
      ParameterGroup parameters
  ) {
    // An empty group writes nothing, so it never creates an empty entry in the hierarchy.
    parameters.forEach((paramName, paramVal) ->
        writeParameter(langPair, entityType, paramName, paramVal)
    );
  }

  public void writeParameter(
      String langPair,
      String entityType,
      String paramName,
      Object paramVal
  ) {
    // Containers are created lazily, only when a parameter is actually written.
    if (!this.containsKey(langPair)) {
      this.put(langPair, new EntityTypeToParams());
    }

    if (!this.get(langPair).containsKey(entityType)) {
      this.get(langPair).put(entityType, new ParameterGroup());
    }

    // A later write replaces the earlier value. A stored null looks the same as a missing entry to
    // getValue and resolveValue.
    this.get(langPair).get(entityType).put(paramName, paramVal);
  }

  /**
   * Lookup the value to use the specified parameter for the given input
   *
   * @param langPair      The specific languagePair value provided in the input
   * @param entityType    The specific entityType value provided in the input
   * @param parameterName The name of the parameter to lookup a value for
   * @return The lookup value of the parameter, or null if none was found
   */
  public Object getValue(String langPair, String entityType, String parameterName) {
    // make sure the hierarchy objects exist to prevent a NullPointerException
    if (this.containsKey(langPair)) {
      if (this.get(langPair).containsKey(entityType)) {
        return this.get(langPair).get(entityType).get(parameterName);
      }
    }

    return null;
  }

  /**
   * Lookup the value to use the specified parameter for the given input
   *
   * @param langPair      The specific languagePair value provided in the input
   * @param entityType    The specific entityType value provided in the input
   * @param parameterName The name of the parameter to lookup a value for
   * @return The resolved lookup value of the parameter
   */
  public Object resolveValue(String langPair, String entityType, String parameterName) {
    // Fallback order for eng_spa and PERSON is eng_spa/PERSON, eng_spa/any, any/PERSON, then
    // any/any. A specific language pair outranks a specific entity type.
    Object value;

    // check all fallback combinations defined in the javadoc for ParameterUniverseHierarchy
    value = getValue(langPair, entityType, parameterName);
    if (value != null) {
      return value;
    }

    value = getValue(langPair, "any", parameterName);
    if (value != null) {
      return value;
    }

    value = getValue("any", entityType, parameterName);
    if (value != null) {
      return value;
    }

    value = getValue("any", "any", parameterName);
    if (value != null) {
      return value;
    }

    // no value was found for the parameter, so throw an error
    throw new IllegalArgumentException("Unsupported parameter name: " + parameterName);
  }

}
