package com.nordeno.identity.common.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;

/**
 * Structure for storing the three parts comprising the name of a profile:
 * ParameterUniverse (if applicable), languagePair, and entityType (if applicable).
 * The compareTo() method compares profile names by "specificity" - that is,
 * which ones "take precedence" if multiple profiles have settings for the same
 * parameter.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProfileName implements Comparable<ProfileName> {
  // the parameterUniverse is separated by a forward slash /, while
  // the languagePair and entityType are separated by an underscore _.
  // entityType values are upper case, which keeps them apart from
  // the lower case language codes
  public static final String ANY = "any";
  /**
   * Group 1 is "any" or a pair such as "eng_spa", where each code may carry a "xxx:" prefix. Group
   * 4 is the optional "_ENTITY" suffix, which must be upper case. For example, "eng_spa_PERSON"
   * gives group 1 "eng_spa" and group 4 "_PERSON".
   */
  public static final Pattern LANGPAIR_ENTITYTYPE = Pattern.compile(
      "^((any)|((?:[a-z]{3}:)?[a-z]{3}_(?:[a-z]{3}:)?[a-z]{3}))(_[A-Z_]+)?$");

  String parameterUniverse;

  @Builder.Default
  String languagePair = ANY;

  @Builder.Default
  String entityType = ANY;

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    if (!StringUtils.isBlank(parameterUniverse)) {
      sb.append(parameterUniverse).append("/");
    }

    // A blank or "any" entity type is left out of the rendered name, since the pattern would
    // reject a lower case "_any" suffix.
    sb.append(StringUtils.isBlank(languagePair) ? ANY : languagePair);

    if ((!StringUtils.isBlank(entityType)) && (!ANY.equals(entityType))) {
      sb.append("_").append(entityType);
    }

    return sb.toString();
  }

  public static ProfileName fromString(String profileName) {
    String modifiedName = profileName;
    ProfileNameBuilder newProfName = ProfileName.builder();

    // lastIndexOf lets the universe contain slashes: "a/b/eng_spa" gives the universe "a/b".
    int slashIndex = modifiedName.lastIndexOf('/');
    if (slashIndex != -1) {
      newProfName.parameterUniverse(modifiedName.substring(0, slashIndex));
      modifiedName = modifiedName.substring(slashIndex + 1);
    }

    if (ANY.equals(modifiedName)) {
      newProfName.languagePair(ANY);
      newProfName.entityType(ANY);

      return newProfName.build();
    }

    Matcher m = LANGPAIR_ENTITYTYPE.matcher(modifiedName);

    if (!m.matches()) {
      throw new IllegalArgumentException(
          "Unsupported format for a parameter profile name: " + profileName);
    }

    newProfName.languagePair(m.group(1));

    if (m.group(4) != null) {
      // Drops the leading underscore. Without a suffix, the entity type keeps its default "any".
      newProfName.entityType(m.group(4).substring(1));
    }

    return newProfName.build();
  }

  @Override
  public int compareTo(ProfileName other) {
    // Ranks by specificity: language pair first, then entity type, then having a universe.
    // Different names of equal specificity return 0, so this ordering disagrees with equals.
    if (other == null) {
      return 1;
    }

    if ((!ANY.equals(this.getLanguagePair())) && (ANY.equals(other.getLanguagePair()))) {
      return 1;
    }

    if ((ANY.equals(this.getLanguagePair())) && (!ANY.equals(other.getLanguagePair()))) {
      return -1;
    }

    if ((!ANY.equals(this.getEntityType())) && (ANY.equals(other.getEntityType()))) {
      return 1;
    }

    if ((ANY.equals(this.getEntityType())) && (!ANY.equals(other.getEntityType()))) {
      return -1;
    }

    if ((!StringUtils.isBlank(this.getParameterUniverse()))
        && (StringUtils.isBlank(other.getParameterUniverse()))) {
      return 1;
    }

    if ((StringUtils.isBlank(this.getParameterUniverse()))
        && (!StringUtils.isBlank(other.getParameterUniverse()))) {
      return -1;
    }

    return 0;
  }

}
