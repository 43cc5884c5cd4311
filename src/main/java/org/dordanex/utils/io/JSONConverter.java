/*
 * Offers JSON helpers for the org.dordanex.json types: a shared date adapter built on
 * XMLDateFormat, an adapter mapping JSONNamed enum constants to and from their names, and a key
 * lookup with a default.
 */
package org.dordanex.utils.io;

import java.text.Format;
import java.util.Date;
import java.util.Objects;
import java.util.function.Function;

import org.dordanex.json.JSONObject;
import org.dordanex.json.TypeAdapter;
import org.dordanex.json.TypeAdapters;
import org.dordanex.json.WithClassTypeAdapter;
import org.dordanex.utils.XMLDateFormat;

public class JSONConverter {
  private static final class JSONNamedTypeAdapter<J extends JSONNamed> extends WithClassTypeAdapter<J> {
    public JSONNamedTypeAdapter(Class<J> clazz) {
      super(clazz);
    }

    @Override
    public Object toJSON(final JSONNamed o) {
      return o.getJSONName();
    }

    @Override
    public J fromJSON(final Object o) {
      // Scans constants in declaration order and returns the first whose name equals the input; a
      // non-string input matches none and throws.
      for (J enumConstant : getParsedClass().getEnumConstants()) {
        if (enumConstant.getJSONName().equals(o)) {
          return enumConstant;
        }
      }
      throw new IllegalArgumentException("Unknown name '" + o + "' for " + getParsedClass());
    }
  }

  private static final Format DF = new XMLDateFormat();
  private static final TypeAdapter<Date> DATE_ADAPTER = TypeAdapters.fromFormat(Date.class, DF);

  public static final TypeAdapter<Date> getDateAdapter() {
    return JSONConverter.DATE_ADAPTER;
  }

  public static final <J extends JSONNamed> TypeAdapter<J> createAdapterForJSONNamed(
      Class<J> clazz) {
    return new JSONNamedTypeAdapter<>(clazz);
  }

  public static <T> T getParameterFromJSON(final JSONObject json, final String key,
      final Function<Object, T> ctor, final T defaultValue) {
    Objects.requireNonNull(key, "Missing key");
    Objects.requireNonNull(json, "Missing JSON");
    Object val = json.opt(key);
    // The default is used only when opt gives null and has reports the key missing; a key holding
    // JSONObject.NULL passes null to ctor, so ctor decides what null means.
    return val == null && !json.has(key) ? defaultValue
        : ctor.apply(val == JSONObject.NULL ? null : val);
  }
}
