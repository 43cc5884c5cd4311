package org.dordanex.utils;

/**
 * Helpers that throw exceptions.
 */
public class ExceptionUtils {

  /**
   * Checks that two references are the same object.
   * 
   * @param o1 the first object.
   * @param o2 the second object.
   * @param msg the message of the exception.
   * @throws IllegalArgumentException if <code>o1 != o2</code>.
   */
  public static void requireSame(Object o1, Object o2, String msg) {
    // This compares identity, so two equal but distinct objects still throw.
    if (o1 != o2)
      throw new IllegalArgumentException(msg + " : " + o1 + " != " + o2);
  }

  /**
   * Checks that two objects are equal.
   * 
   * @param o1 the first object.
   * @param o2 the second object.
   * @param msg the message of the exception.
   * @throws IllegalArgumentException if <code>o1</code> doesn't equal <code>o2</code>.
   */
  public static void requireEquals(Object o1, Object o2, String msg) {
    // Two nulls count as equal, and null against non-null does not.
    if (!java.util.Objects.equals(o1, o2))
      throw new IllegalArgumentException(msg + " : " + o1 + " != " + o2);
  }
}
