/*
 * Converts java.time values to and from ISO-8601 strings in Gson, and writes JSON trees with
 * object keys sorted. TimeTypeAdapter pairs a formatter, which writes a value, with a
 * TemporalQuery, which turns parsed text back into the same type. The static block builds one
 * adapter for each of four types into an unmodifiable map keyed by class, which getTimeAdapter
 * reads and registerTimeAdapters installs on a GsonBuilder. JSON_ELEMENT_WITH_SORTED_KEYS reads
 * with Gson's stock element adapter and writes recursively, so keys come out sorted at every
 * depth.
 */
package org.dordanex.utils.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalQuery;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.dordanex.utils.ExceptionUtils;

/**
 * A helper class for GSON.
 *
 */
public class GSONUtils {
  /**
   * Stores a Temporal as one JSON string: clazz is the key it is registered and looked up under,
   * fmt gives the text form, and query picks the type built from parsed text.
   */
  public static final class TimeTypeAdapter<T extends Temporal> extends TypeAdapter<T> {
    private final Class<T> clazz;
    private final DateTimeFormatter fmt;
    private final TemporalQuery<T> query;

    public TimeTypeAdapter(Class<T> clazz, DateTimeFormatter fmt, TemporalQuery<T> query) {
      this.clazz = clazz;
      this.fmt = fmt;
      this.query = query;
    }

    public final Class<T> getTemporalClass() {
      return clazz;
    }

    /**
     * Re-types this adapter as TimeTypeAdapter<U> after ExceptionUtils.requireSame compares the
     * stored class with the requested one; no new object is made, only the static type changes.
     */
    public final <U extends Temporal> TimeTypeAdapter<U> cast(Class<U> clazz) {
      ExceptionUtils.requireSame(getTemporalClass(), clazz, "Class mismatch");
      @SuppressWarnings("unchecked")
      TimeTypeAdapter<U> res = (TimeTypeAdapter<U>) this;
      return res;
    }

    public final DateTimeFormatter getFormatter() {
      return fmt;
    }

    @Override
    public final void write(JsonWriter out, T value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }
      out.value(getFormatter().format(value));
    }

    /**
     * The formatter parses the text and the query converts the parsed fields into T; text that
     * doesn't fit the pattern raises DateTimeParseException.
     */
    public final T parse(String s) {
      return getFormatter().parse(s, query);
    }

    @Override
    public final T read(JsonReader in) throws IOException {
      return parse(in.nextString());
    }
  }

  public static final <T> T fromJson(Gson gson, String json, TypeToken<T> typeOfT) {
    return gson.fromJson(json, typeOfT.getType());
  }

  public static final <T> T fromJson(Gson gson, JsonElement json, TypeToken<T> typeOfT) {
    return gson.fromJson(json, typeOfT.getType());
  }

  /**
   * Lookups match the exact class, so only the four types put in the static block are found.
   */
  private static final Map<Class<? extends Temporal>, TimeTypeAdapter<?>> TIME_ADAPTERS;

  private static final void put(Map<Class<? extends Temporal>, TimeTypeAdapter<?>> map,
      TimeTypeAdapter<?> timeAdapter) {
    map.put(timeAdapter.getTemporalClass(), timeAdapter);
  }

  static {
    Map<Class<? extends Temporal>, TimeTypeAdapter<?>> timeAdapters = new HashMap<>();
    put(timeAdapters, new TimeTypeAdapter<>(LocalDateTime.class,
        DateTimeFormatter.ISO_LOCAL_DATE_TIME, LocalDateTime::from));
    put(timeAdapters,
        new TimeTypeAdapter<>(LocalDate.class, DateTimeFormatter.ISO_LOCAL_DATE, LocalDate::from));
    put(timeAdapters,
        new TimeTypeAdapter<>(LocalTime.class, DateTimeFormatter.ISO_LOCAL_TIME, LocalTime::from));
    put(timeAdapters, new TimeTypeAdapter<>(OffsetDateTime.class,
        DateTimeFormatter.ISO_OFFSET_DATE_TIME, OffsetDateTime::from));
    TIME_ADAPTERS = Collections.unmodifiableMap(timeAdapters);
  }

  public static Map<Class<? extends Temporal>, TimeTypeAdapter<?>> getTimeAdapters() {
    return TIME_ADAPTERS;
  }

  /**
   * Looks the class up, then goes through cast to return the adapter with a concrete type.
   */
  public static <T extends Temporal> TimeTypeAdapter<T> getTimeAdapter(Class<T> clazz) {
    return getTimeAdapters().get(clazz).cast(clazz);
  }

  public static void registerTimeAdapters(GsonBuilder res) {
    for (TimeTypeAdapter<?> a : getTimeAdapters().values()) {
      res.registerTypeAdapter(a.getTemporalClass(), a);
    }
  }

  /**
   * A json element type adapter where keys are sorted lexicographically.
   */
  public static final TypeAdapter<JsonElement> JSON_ELEMENT_WITH_SORTED_KEYS =
      new TypeAdapter<JsonElement>() {

        @Override
        public JsonElement read(JsonReader in) throws IOException {
          // Reading needs no ordering, so it reuses Gson's element adapter; keys stay in input
          // order until write sorts them.
          return TypeAdapters.JSON_ELEMENT.read(in);
        }

        @Override
        public void write(JsonWriter out, JsonElement value) throws IOException {
          // A Java null and a JsonNull both become JSON null; inside an object the writer drops
          // the pair unless it serializes nulls.
          if (value == null || value.isJsonNull()) {
            out.nullValue();
            return;
          }
          if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            // Numbers and booleans are written unquoted, and any other primitive is written as a
            // quoted string.
            if (primitive.isNumber()) {
              out.value(primitive.getAsNumber());
            } else if (primitive.isBoolean()) {
              out.value(primitive.getAsBoolean());
            } else {
              out.value(primitive.getAsString());
            }
            return;
          }

          // Array order is kept, and each element goes back through write, so objects nested in
          // arrays get sorted too.
          if (value.isJsonArray()) {
            out.beginArray();
            for (JsonElement e : value.getAsJsonArray()) {
              write(out, e);
            }
            out.endArray();
            return;
          }

          if (value.isJsonObject()) {
            JsonObject map = value.getAsJsonObject();
            // TreeSet uses String natural order, which compares UTF-16 code units, so keys "b",
            // "a", "B" come out as "B", "a", "b"; JsonObject keys are unique, so the set loses
            // none.
            Collection<String> sorted = new TreeSet<>(map.keySet());
            out.beginObject();
            for (String key : sorted) {
              out.name(key);
              write(out, map.get(key));
            }
            out.endObject();
            return;
          }
          throw new IllegalArgumentException("Couldn't write " + value.getClass());
        }
      };
}
