package com.nordeno.identity.backend.utils;

/**
 * Utility class for mathematical and statistical operations.
 */
public final class MathUtils {
  private MathUtils() {}

  /**
   * Checks if two double values are equal within a specified margin.
   *
   * @param firstNum the first double value
   * @param secondNum the second double value
   * @param margin the maximum allowed difference for the values to be considered equal
   * @return true if the absolute difference between the two values is less than the margin, false otherwise
   */
  public static boolean equalsDouble(double firstNum, double secondNum, double margin) {
    // The comparison is strict, so a difference exactly equal to margin is unequal. A NaN
    // argument, or a margin of zero or less, always gives false.
    return Math.abs(firstNum - secondNum) < margin;
  }

  /**
   * Checks if two double values are equal within a default margin of 0.001.
   *
   * @param firstNum the first double value
   * @param secondNum the second double value
   * @return true if the absolute difference between the two values is less than 0.001, false otherwise
   */
  public static boolean equalsDouble(double firstNum, double secondNum) {
    // The margin is absolute, not relative. For example, 1000.0 and 1000.002 are unequal, while
    // 1.0 and 1.0005 are equal.
    return equalsDouble(firstNum, secondNum, 0.001);
  }
}
