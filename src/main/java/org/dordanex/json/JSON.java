/*
 * Parses with a recursive-descent reader over one string with a single cursor, pos. readValue
 * peeks at the next character and hands off to a reader that consumes its own opening character;
 * these readers recurse for nested objects and arrays. Every error is a JSONException carrying the
 * cursor offset. Writing walks a value recursively into one StringBuilder and indents by level
 * unless indent is negative.
 */
package org.dordanex.json;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Parses and writes JSON text. Objects become {@link JSONObject}, arrays {@link JSONArray}, null
 * {@link JSONObject#NULL}, integers an Integer, a Long or a BigInteger and other numbers a
 * BigDecimal.
 */
public class JSON {

  /**
   * Reads exactly one value, with optional whitespace around it. Anything left over, as in "1 2",
   * is an error.
   */
  public static Object parse(String s) {
    final JSON p = new JSON(s);
    p.skipSpaces();
    final Object res = p.readValue();
    p.skipSpaces();
    if (p.pos != s.length())
      throw p.error("Unexpected text after the value");
    return res;
  }

  /**
   * Reads the whole stream and decodes it as UTF-8 before parsing.
   */
  public static Object parse(InputStream in) throws IOException {
    return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
  }

  private final String s;
  private int pos = 0;

  private JSON(String s) {
    this.s = s;
  }

  /**
   * The message ends with the cursor offset, e.g. "Expected ':' at 7".
   */
  private JSONException error(String msg) {
    return new JSONException(msg + " at " + this.pos);
  }

  private void skipSpaces() {
    while (this.pos < this.s.length() && Character.isWhitespace(this.s.charAt(this.pos)))
      this.pos++;
  }

  /**
   * Consumes one character and fails on truncated input, such as an unclosed string.
   */
  private char next() {
    if (this.pos >= this.s.length())
      throw error("Unexpected end");
    return this.s.charAt(this.pos++);
  }

  /**
   * Matches a literal at the cursor, so "nul" fails with "Expected null". Text right after the
   * word is left for the caller.
   */
  private void expect(String word) {
    if (!this.s.startsWith(word, this.pos))
      throw error("Expected " + word);
    this.pos += word.length();
  }

  private Object readValue() {
    if (this.pos >= this.s.length())
      throw error("Unexpected end");
    final char c = this.s.charAt(this.pos);
    switch (c) {
    case '{':
      return readObject();
    case '[':
      return readArray();
    case '"':
      return readString();
    case 't':
      expect("true");
      return Boolean.TRUE;
    case 'f':
      expect("false");
      return Boolean.FALSE;
    case 'n':
      expect("null");
      return JSONObject.NULL;
    default:
      if (c == '-' || (c >= '0' && c <= '9'))
        return readNumber();
      throw error("Unexpected character '" + c + "'");
    }
  }

  /**
   * Starts on '{'. The empty object is handled first because the loop demands a quoted key. Each
   * member is key, ':' and value, then ',' to go on or '}' to end, so {"a":1,} fails with
   * "Expected a key".
   */
  private JSONObject readObject() {
    final JSONObject res = new JSONObject();
    this.pos++;
    skipSpaces();
    if (this.pos < this.s.length() && this.s.charAt(this.pos) == '}') {
      this.pos++;
      return res;
    }
    while (true) {
      skipSpaces();
      if (this.pos >= this.s.length() || this.s.charAt(this.pos) != '"')
        throw error("Expected a key");
      final String key = readString();
      skipSpaces();
      if (next() != ':')
        throw error("Expected ':'");
      skipSpaces();
      res.put(key, readValue());
      skipSpaces();
      final char c = next();
      if (c == '}')
        return res;
      if (c != ',')
        throw error("Expected ',' or '}'");
    }
  }

  /**
   * Same shape as readObject: values separated by ','. A trailing comma, as in [1,], fails in
   * readValue on ']'.
   */
  private JSONArray readArray() {
    final JSONArray res = new JSONArray();
    this.pos++;
    skipSpaces();
    if (this.pos < this.s.length() && this.s.charAt(this.pos) == ']') {
      this.pos++;
      return res;
    }
    while (true) {
      skipSpaces();
      res.add(readValue());
      skipSpaces();
      final char c = next();
      if (c == ']')
        return res;
      if (c != ',')
        throw error("Expected ',' or ']'");
    }
  }

  /**
   * Starts on the opening quote and returns after the closing one. A u escape takes the next four
   * hex digits as one char, so a character outside the basic plane needs two escapes, one for each
   * surrogate half. Any other escaped character, such as '/', is appended as it stands.
   */
  private String readString() {
    this.pos++;
    final StringBuilder sb = new StringBuilder();
    while (true) {
      final char c = next();
      if (c == '"')
        return sb.toString();
      if (c != '\\') {
        sb.append(c);
        continue;
      }
      final char e = next();
      switch (e) {
      case 'b':
        sb.append('\b');
        break;
      case 'f':
        sb.append('\f');
        break;
      case 'n':
        sb.append('\n');
        break;
      case 'r':
        sb.append('\r');
        break;
      case 't':
        sb.append('\t');
        break;
      case 'u':
        if (this.pos + 4 > this.s.length())
          throw error("Bad unicode escape");
        try {
          sb.append((char) Integer.parseInt(this.s.substring(this.pos, this.pos + 4), 16));
        } catch (NumberFormatException ex) {
          throw error("Bad unicode escape");
        }
        this.pos += 4;
        break;
      default:
        sb.append(e);
      }
    }
  }

  /**
   * Scans the longest run of digits, signs, '.', 'e' and 'E', and lets BigDecimal or BigInteger
   * judge the syntax. Their NumberFormatException becomes a JSONException. Any '.', 'e' or 'E'
   * gives a BigDecimal, e.g. 1e5 gives 1E+5.
   */
  private Number readNumber() {
    final int start = this.pos;
    boolean decimal = false;
    while (this.pos < this.s.length()) {
      final char c = this.s.charAt(this.pos);
      if (c == '.' || c == 'e' || c == 'E')
        decimal = true;
      else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9')))
        break;
      this.pos++;
    }
    final String n = this.s.substring(start, this.pos);
    try {
      if (decimal)
        return new BigDecimal(n);
      final BigInteger i = new BigInteger(n);
      // bitLength leaves out the sign bit. 2147483647 and -2147483648 have 31 bits and give an
      // Integer, 2147483648 has 32 and gives a Long, and from 64 bits on the BigInteger is kept.
      if (i.bitLength() < 32)
        return i.intValue();
      if (i.bitLength() < 64)
        return i.longValue();
      return i;
    } catch (NumberFormatException e) {
      throw error("Bad number " + n);
    }
  }

  /**
   * Writes a value as JSON text.
   * 
   * @param value the value.
   * @param indent spaces per level, negative for compact text.
   * @return the JSON text.
   */
  static String write(Object value, int indent) {
    final StringBuilder sb = new StringBuilder();
    write(sb, value, indent, 0);
    return sb.toString();
  }

  /**
   * Does nothing in compact mode. Otherwise it starts a new line indented by indent × level
   * spaces, e.g. 6 spaces for indent 2 at level 3.
   */
  private static void newLine(StringBuilder sb, int indent, int level) {
    if (indent >= 0) {
      sb.append('\n');
      for (int i = 0; i < indent * level; i++)
        sb.append(' ');
    }
  }

  /**
   * A non-empty container puts each item on its own line one level deeper and its closing bracket
   * back at the current level. An empty one stays {} or [] because first is still true. Other
   * values are written as the quoted text of toString.
   */
  private static void write(StringBuilder sb, Object value, int indent, int level) {
    if (value == null || value == JSONObject.NULL) {
      sb.append("null");
    } else if (value instanceof JSONObject) {
      final JSONObject o = (JSONObject) value;
      sb.append('{');
      boolean first = true;
      for (final String k : o.keySet()) {
        if (!first)
          sb.append(',');
        first = false;
        newLine(sb, indent, level + 1);
        quote(sb, k);
        sb.append(indent >= 0 ? ": " : ":");
        write(sb, o.opt(k), indent, level + 1);
      }
      if (!first)
        newLine(sb, indent, level);
      sb.append('}');
    } else if (value instanceof Map) {
      final JSONObject o = new JSONObject();
      for (final Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
        o.put(String.valueOf(e.getKey()), e.getValue());
      write(sb, o, indent, level);
    } else if (value instanceof Iterable) {
      sb.append('[');
      boolean first = true;
      for (final Object item : (Iterable<?>) value) {
        if (!first)
          sb.append(',');
        first = false;
        newLine(sb, indent, level + 1);
        write(sb, item, indent, level + 1);
      }
      if (!first)
        newLine(sb, indent, level);
      sb.append(']');
    } else if (value instanceof JSONAble) {
      write(sb, ((JSONAble) value).toJSON(), indent, level);
    } else if (value instanceof Boolean) {
      sb.append(value);
    } else if (value instanceof Number) {
      final Number n = (Number) value;
      // NaN and infinities have no JSON form.
      if ((n instanceof Double && (((Double) n).isNaN() || ((Double) n).isInfinite()))
          || (n instanceof Float && (((Float) n).isNaN() || ((Float) n).isInfinite())))
        throw new JSONException("Not a JSON number : " + n);
      sb.append(n instanceof BigDecimal ? ((BigDecimal) n).toString() : n.toString());
    } else {
      quote(sb, value.toString());
    }
  }

  /**
   * Escapes the quote, the backslash and the named control characters. Any other char below 0x20
   * becomes a u escape with four hex digits, e.g. 0001 for char 1. Every other char, non-ASCII
   * included, is copied unchanged.
   */
  private static void quote(StringBuilder sb, String s) {
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      switch (c) {
      case '"':
        sb.append("\\\"");
        break;
      case '\\':
        sb.append("\\\\");
        break;
      case '\n':
        sb.append("\\n");
        break;
      case '\r':
        sb.append("\\r");
        break;
      case '\t':
        sb.append("\\t");
        break;
      case '\b':
        sb.append("\\b");
        break;
      case '\f':
        sb.append("\\f");
        break;
      default:
        if (c < 0x20)
          sb.append(String.format("\\u%04x", (int) c));
        else
          sb.append(c);
      }
    }
    sb.append('"');
  }
}
