package org.dordanex.json;

/**
 * Thrown when JSON text cannot be parsed or a value is missing or of the wrong type.
 */
public class JSONException extends RuntimeException {

  /**
   * Unchecked, so parse and the getters need no throws clause.
   */
  public JSONException(String message) {
    super(message);
  }
}
