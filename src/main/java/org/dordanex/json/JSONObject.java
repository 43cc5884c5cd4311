/*
 * Wraps a LinkedHashMap, so keys keep their first insertion order and the written JSON follows it.
 * The get methods throw JSONException when a key is absent or its value can't be converted, while
 * the opt methods return a default or null instead. Numbers and booleans are also read from
 * strings, but getter and opt variants parse them differently.
 */
package org.dordanex.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object : keys in insertion order. A JSON null is stored as {@link #NULL}.
 */
public class JSONObject {

  /**
   * A sentinel compared by identity, because map.get returns null both for an absent key and for a
   * key mapped to Java null.
   */
  public static final Object NULL = new Object() {
    @Override
    public String toString() {
      return "null";
    }
  };

  private final Map<String, Object> map = new LinkedHashMap<>();

  public JSONObject() {
  }

  /**
   * Re-putting a key replaces its value but keeps its original position; a Java null is stored as
   * is, so has reports the key present.
   */
  public JSONObject put(String k, Object v) {
    this.map.put(k, v);
    return this;
  }

  /**
   * The cast boxes the value so the call goes to put(String, Object) instead of recursing into
   * this overload.
   */
  public JSONObject put(String k, int v) {
    return this.put(k, (Object) v);
  }

  public JSONObject put(String k, long v) {
    return this.put(k, (Object) v);
  }

  public JSONObject put(String k, boolean v) {
    return this.put(k, (Object) v);
  }

  public Object remove(String k) {
    return this.map.remove(k);
  }

  public boolean has(String k) {
    return this.map.containsKey(k);
  }

  /**
   * @return <code>true</code> if the key is absent or its value is a JSON null.
   */
  public boolean isNull(String k) {
    final Object o = this.map.get(k);
    return o == null || o == NULL;
  }

  public Object opt(String k) {
    return this.map.get(k);
  }

  /**
   * Tests has rather than a null result, so a key mapped to null or NULL is returned, not
   * rejected.
   */
  public Object get(String k) {
    if (!this.has(k))
      throw new JSONException("No value for " + k);
    return this.map.get(k);
  }

  public Set<String> keySet() {
    return this.map.keySet();
  }

  public int size() {
    return this.map.size();
  }

  public boolean isEmpty() {
    return this.map.isEmpty();
  }

  public String getString(String k) {
    return this.get(k, String.class, "a string");
  }

  private <T> T get(String k, Class<T> c, String what) {
    final Object o = this.get(k);
    if (c.isInstance(o))
      return c.cast(o);
    throw new JSONException("Not " + what + " for " + k + " : " + o);
  }

  /**
   * Strings are parsed as BigDecimal, so "12.5" gives 12.5 and getInt then truncates it to 12;
   * text such as "abc" falls through to the exception.
   */
  private Number getNumber(String k) {
    final Object o = this.get(k);
    if (o instanceof Number)
      return (Number) o;
    if (o instanceof String) {
      try {
        return new java.math.BigDecimal((String) o);
      } catch (NumberFormatException e) {
        // not a number
      }
    }
    throw new JSONException("Not a number for " + k + " : " + o);
  }

  /**
   * intValue narrows silently: a stored long 4294967297 gives 1.
   */
  public int getInt(String k) {
    return this.getNumber(k).intValue();
  }

  public long getLong(String k) {
    return this.getNumber(k).longValue();
  }

  public double getDouble(String k) {
    return this.getNumber(k).doubleValue();
  }

  public boolean getBoolean(String k) {
    final Object o = this.get(k);
    if (o instanceof Boolean)
      return (Boolean) o;
    // Only the exact lowercase strings pass; "TRUE" throws, and equals returns false for
    // non-string values.
    if ("true".equals(o) || "false".equals(o))
      return Boolean.parseBoolean((String) o);
    throw new JSONException("Not a boolean for " + k + " : " + o);
  }

  public JSONObject getJSONObject(String k) {
    return this.get(k, JSONObject.class, "an object");
  }

  public JSONArray getJSONArray(String k) {
    return this.get(k, JSONArray.class, "an array");
  }

  public String optString(String k) {
    return this.optString(k, "");
  }

  public String optString(String k, String d) {
    final Object o = this.opt(k);
    // Other values go through toString, so 5 gives "5" and a nested object gives its JSON text.
    return o == null || o == NULL ? d : o.toString();
  }

  /**
   * Unlike getInt, a string is parsed with Integer.parseInt, so "12.5" returns d, not 12.
   */
  public int optInt(String k, int d) {
    final Object o = this.opt(k);
    if (o instanceof Number)
      return ((Number) o).intValue();
    if (o instanceof String) {
      try {
        return Integer.parseInt((String) o);
      } catch (NumberFormatException e) {
        return d;
      }
    }
    return d;
  }

  public boolean optBoolean(String k, boolean d) {
    final Object o = this.opt(k);
    if (o instanceof Boolean)
      return (Boolean) o;
    if ("true".equals(o) || "false".equals(o))
      return Boolean.parseBoolean((String) o);
    return d;
  }

  public JSONArray optJSONArray(String k) {
    final Object o = this.opt(k);
    return o instanceof JSONArray ? (JSONArray) o : null;
  }

  public JSONObject optJSONObject(String k) {
    final Object o = this.opt(k);
    return o instanceof JSONObject ? (JSONObject) o : null;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares only the maps, so two objects with the same entries in a different order are equal,
    // in line with hashCode.
    return obj instanceof JSONObject && ((JSONObject) obj).map.equals(this.map);
  }

  @Override
  public int hashCode() {
    return this.map.hashCode();
  }

  /**
   * @return compact JSON.
   */
  @Override
  public String toString() {
    return JSON.write(this, -1);
  }

  /**
   * @param indent the number of spaces for each level.
   * @return indented JSON.
   */
  public String toString(int indent) {
    return JSON.write(this, indent);
  }
}
