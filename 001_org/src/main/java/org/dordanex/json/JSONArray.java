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
    final Object o = get(i);
    if (o instanceof JSONObject)
      return (JSONObject) o;
    throw new JSONException("Not an object at " + i + " : " + o);
  }

  public JSONArray getJSONArray(int i) {
    final Object o = get(i);
    if (o instanceof JSONArray)
      return (JSONArray) o;
    throw new JSONException("Not an array at " + i + " : " + o);
  }

  public String getString(int i) {
    final Object o = get(i);
    if (o instanceof String)
      return (String) o;
    throw new JSONException("Not a string at " + i + " : " + o);
  }

  @Override
  public String toString() {
    return JSON.write(this, -1);
  }

  public String toString(int indent) {
    return JSON.write(this, indent);
  }
}
