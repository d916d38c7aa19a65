package com.nordeno.identity.common.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.tika.utils.StringUtils;

/**
 * HashMaps of all submitted parameters for a specific languagePair_entityType entry in a
 * ParameterUniverseHierarchy object
 */
public class ParameterGroup extends HashMap<String, Object> {
  private static final long serialVersionUID = 1L;

  /**
   * Takes an unknown String object and attempts to parse it with the following order:
   * 1. If String can be parsed into a Long, return the Long
   * 2. Else, if String can be parsed into a Double, return the Double
   * 3. Else, if String can be parsed into a Boolean, return the Boolean
   * 4. Else, if the String fits the format "[item1, item2, item3]", split up the comma-separated
   *    values, parse them individually using this method, and return a list of the parsed values
   * 5. Else, if the String fits the format "\"text\"" return the substring "text"
   * 6. Else, return the whole String unchanged
   *
   * @param value Unknown String object to parse
   * @return The parsed Object
   */
  public static Object parseString(String value) {
    // Long is tried before Double so "5" stays a Long rather than 5.0. Double.parseDouble also
    // accepts "NaN" and "Infinity", so those come back as Doubles. A null value passes the Long
    // step but makes the Double step throw NullPointerException.
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException longEx) {
      try {
        return Double.parseDouble(value);
      } catch (NumberFormatException doubleEx) {
        if (("true".equalsIgnoreCase(value)) || ("false".equalsIgnoreCase(value))) {
          return Boolean.parseBoolean(value);
        } else if ((value.startsWith("[")) && (value.endsWith("]"))) {
          // Splits on every comma, so a nested list or quoted text containing a comma is broken
          // apart. Blank items are dropped, so "[]" gives an empty list. For example, "[1, 2.5,
          // x]" gives [1L, 2.5, "x"].
          return Arrays.stream(value.substring(1, value.length() - 1).split(","))
              .map(String::trim)
              .filter(item -> !StringUtils.isBlank(item))
              .map(ParameterGroup::parseString)
              .collect(Collectors.toList());
        } else if ((value.startsWith("\"")) && (value.endsWith("\""))) {
          return value.substring(1, value.length() - 1);
        } else {
          return value;
        }
      }
    }
  }

  /**
   * Return true if the two objects contain equivalent runtime values.
   * This is not the same as checking if they pass the .equals() test,
   * since that also checks whether the two objects are of the same
   * runtime class. To avoid false negative matches in cases where two
   * numeric values actually represent the same value, Longs are
   * explicitly allowed to match Doubles when being compared against them.
   * 
   * @param value1 First object to compare
   * @param value2 Second object to compare
   * @return True if the objects contain equivalent runtime values
   */
  public static boolean parameterValuesAreEqual(Object value1, Object value2) {
    // compare lists until we find a match for each element
    if (value1 instanceof List) {
      // List elements are compared recursively through this same method.
      return parameterListsAreEqual((List<Object>) value1, value2);
    } else if ((value1 instanceof Double) && (value2 instanceof Long)) {
      // a Double matches a Long holding the same numeric value
      return value1.equals(((Long) value2).doubleValue());
    } else if ((value1 instanceof Long) && (value2 instanceof Double)) {
      // A Long matches a Double only when the converted values are equal, e.g. 5L and 5.0.
      return value2.equals(((Long) value1).doubleValue());
    } else if (
        (value1.getClass() == value2.getClass()) && (value1.equals(value2))
    ) {
      // Other types must share a runtime class, so Integer 5 never matches Long 5. A null argument
      // reaching here throws NullPointerException.
      return true;
    }
    return false;
  }

  /**
   * Compares two lists of parameter values. The order is ignored, such that
   * [a, b, c] matches [b, c, a]. The lists must have the same size, and every
   * element of the first list must have an equal element in the second list.
   * 
   * @param value1 List of parameter values
   * @param value2 List of parameter values
   * @return True if the lists have matching elements regardless of order
   */
  private static boolean parameterListsAreEqual(List<Object> value1, Object value2) {
    if (!(value2 instanceof List)) {
      return false;
    }

    List<Object> arr1 = Collections.unmodifiableList(value1);
    List<Object> arr2 = (List<Object>) value2;

    if (arr1.size() != arr2.size()) {
      return false;
    }

    // Each element only needs some match in the other list, and matches are not used up. Because
    // the sizes are equal, [1, 1, 2] matches [1, 2, 2].
    for (Object a1val : arr1) {
      boolean a2ContainsA1Val = false;

      for (Object a2val : arr2) {
        // compare the lists with special logic for matching numbers
        if (parameterValuesAreEqual(a1val, a2val)) {
          a2ContainsA1Val = true;
          break;
        }
      }

      if (!a2ContainsA1Val) {
        return false;
      }
    }

    return true;
  }

}
