/*
 * An ArrayList of JSON values whose typed getters throw JSONException, not ClassCastException,
 * when the element at an index has another type; toString writes the array with JSON.write.
 */
package org.dordanex.json;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ordered list of JSON values.
 */
public class JSONArray extends ArrayList<Object> {

  public JSONArray() {
    super();
  }

  public JSONArray(int initialCapacity) {
    super(initialCapacity);
  }

  public JSONArray(Collection<?> c) {
    super(c);
  }

  public JSONObject getJSONObject(int i) {
    return this.get(i, JSONObject.class, "an object");
  }

  public String getString(int i) {
    return this.get(i, String.class, "a string");
  }

  /**
   * A null element fails isInstance, so it also throws JSONException, while a bad index still
   * throws IndexOutOfBoundsException from ArrayList.get.
   */
  private <T> T get(int i, Class<T> c, String what) {
    final Object o = get(i);
    if (c.isInstance(o))
      return c.cast(o);
    throw new JSONException("Not " + what + " at " + i + " : " + o);
  }

  @Override
  public String toString() {
    return JSON.write(this, -1);
  }
}
