package org.dordanex.utils.io;

import java.util.Objects;
import java.util.function.Function;

import org.dordanex.json.JSONObject;
import org.dordanex.json.TypeAdapter;

/**
 * A parameter to read from JSON.
 *
 * @param <T> the Java type of the parameter
 *
 */
public final class JSONParameter<T> {
  /**
   * Creates a JSON parameter with a given name, default value and type adapter.
   */
  public static <U> JSONParameter<U> createWithAdapter(String name, U def,
      TypeAdapter<U> adapter) {
    // Builds the parameter from the adapter's two conversion methods.
    return createWithFunction(name, def, adapter::toJSON, adapter::fromJSON);
  }

  /**
   * Creates a JSON parameter with a given name, default value and functions converting to
   * and from JSON.
   */
  public static <U> JSONParameter<U> createWithFunction(String name, U def,
      Function<? super U, ?> toJSON, Function<Object, U> fromJSON) {
    // Parameters built this way have a null value class.
    return new JSONParameter<>(name, null, toJSON, fromJSON, def);
  }

  private final String name;
  private final T defaultVal;
  private final Class<T> clazz;
  private final Function<? super T, ?> toJSON;
  private final Function<Object, T> fromJSON;

  /**
   * The name and both conversion functions are required; the class and the default value may be
   * null.
   */
  protected JSONParameter(String name, Class<T> clazz, Function<? super T, ?> toJSON,
      Function<Object, T> fromJSON, T defaultVal) {
    this.name = Objects.requireNonNull(name);
    this.clazz = clazz;
    this.toJSON = Objects.requireNonNull(toJSON);
    this.fromJSON = Objects.requireNonNull(fromJSON);
    this.defaultVal = defaultVal;
  }

  /**
   * Returns the name of this parameter.
   */
  public final String getName() {
    return name;
  }

  /**
   * Returns the default value of this parameter.
   */
  public final T getDefaultValue() {
    return defaultVal;
  }

  /**
   * Returns the class of this parameter.
   */
  public final Class<T> getValueClass() {
    return clazz;
  }

  /**
   * Returns a function converting from Java objects to JSON objects.
   */
  public final Function<? super T, ?> getToJSON() {
    return toJSON;
  }

  /**
   * Returns a function converting from JSON objects to Java objects.
   */
  public final Function<Object, T> getFromJSON() {
    return fromJSON;
  }

  /**
   * Adds a parameter by name appropriately converting it from Java object to JSON, unless it
   * equals the default value.
   */
  public final JSONObject put(JSONObject json, T val) {
    // A value equal to the default is left out, so get later yields the default again. If the key
    // is already in json, it keeps its old value in that case.
    if (!Objects.equals(getDefaultValue(), val)) {
      json.put(getName(), getToJSON().apply(val));
    }
    return json;
  }

  /**
   * Extracts a parameter previously created with {@link #put(JSONObject, Object)} (or set manually
   * with the appropriate key and type).
   */
  public final T get(JSONObject json) {
    // A missing key gives the default value, and a JSON null is handed to fromJSON as null.
    return JSONConverter.getParameterFromJSON(json, getName(), getFromJSON(), getDefaultValue());
  }
}
