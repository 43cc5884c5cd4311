/*
 * Rewrites JSON with object keys sorted at every depth: sort reads the whole document into a tree,
 * then writes it with GSONUtils' sorted adapter; main runs this from standard input to standard
 * output.
 */
package org.dordanex.utils.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.function.Supplier;

/**
 * A class for sorting JSON.
 *
 **/
public class JSONSorter {
  public static void main(String[] args) throws Exception {
    // serializeNulls keeps keys whose value is null, which the writer would otherwise drop; pretty
    // printing indents the output.
    Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
    sort(gson, () -> new BufferedReader(new InputStreamReader(System.in)),
        () -> new BufferedWriter(new OutputStreamWriter(System.out)));
  }

  public static void sort(Gson gson, Supplier<? extends Reader> reader,
      Supplier<? extends Writer> writer) throws IOException {
    JsonElement json;
    // Each supplier is called only when its stream is needed and closed by try-with-resources, so
    // main's writer also closes standard output.
    try (JsonReader in = gson.newJsonReader(reader.get());) {
      json = GSONUtils.JSON_ELEMENT_WITH_SORTED_KEYS.read(in);
    }
    try (JsonWriter out = gson.newJsonWriter(writer.get());) {
      GSONUtils.JSON_ELEMENT_WITH_SORTED_KEYS.write(out, json);
    }
  }
}
