package org.dordanex.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/*
 * This class provide low level system manipulation utilities.
 * ⚠ If a SecurityManager is installed, this class may fail !
 *
 * Features :
 *  - separated lists stored in properties
 *  - typed property lookup with defaults
 */
public class SystemUtils {
  /** This class let you manipulate list from properties, in an OO way. */
  public static final class PropertyList {
    private final String name;
    private final Pattern p;

    public PropertyList(String name, String sep) {
      this.name = name;
      // LITERAL makes the separator match as plain text, so "." or "|" split on themselves and
      // pattern() gives back the original separator for joining.
      this.p = Pattern.compile(sep, Pattern.LITERAL);
    }

    public final String getName() {
      return this.name;
    }

    private final String getSeparator() {
      return this.p.pattern();
    }

    public final String getValue() {
      return System.getProperty(this.name);
    }

    public final List<String> getValues() {
      return getList(getValue());
    }

    /**
     * Three cases: unset property gives null, empty string gives an empty list, otherwise the
     * split pieces; trailing empty pieces are dropped by split.
     */
    private final List<String> getList(String current) {
      if (current == null)
        return null;
      if (current.length() == 0)
        return Collections.emptyList();
      // The list is fixed-size and backed by the split array, so callers cannot add to or remove
      // from it.
      return Arrays.asList(this.p.split(current));
    }

    /*
     * Add a value to the list, if not already present.
     * Behavior on exceptional conditions :
     *  - null value : NPE
     */
    public final boolean add(String value) {
      return add(value, true);
    }

    public final boolean add(String value, boolean append) {
      if (value == null) {
        throw new NullPointerException("Null value");
      }
      final String newVal;
      final String current = getValue();
      final List<String> list = getList(current);
      // An unset or empty property is replaced by the value alone, so no leading separator is
      // written.
      if (list == null || list.size() == 0)
        newVal = value;
      else if (list.contains(value))
        newVal = null;
      else if (append)
        newVal = current + getSeparator() + value;
      else
        newVal = value + getSeparator() + current;
      // Returns false when the value was already present and nothing was written.
      if (newVal != null) {
        System.setProperty(this.name, newVal);
        return true;
      } else
        return false;
    }

    /*
     * Remove every occurrence of value from this list. If the list
     * does not contain the element, it is unchanged.
     * Behavior on exceptional conditions :
     *  - null value : NPE
     */
    public final boolean remove(String value) {
      return remove(value, true);
    }

    public final boolean remove(String value, boolean unsetIfEmpty) {
      if (value == null) {
        throw new NullPointerException("Null value");
      }
      final List<String> list = getValues();
      if (list != null && list.size() != 0) {
        if (list.contains(value)) {
          // Capacity is one less than the old size; duplicates removed only make it larger than
          // needed.
          final List<String> newList = new ArrayList<String>(list.size() - 1);
          for (final String item : list) {
            if (!item.equals(value))
              newList.add(item);
          }
          // With unsetIfEmpty false, an emptied list is stored as an empty string, which later
          // reads back as an empty list, not null.
          if (unsetIfEmpty && newList.isEmpty())
            System.clearProperty(this.name);
          else
            System.setProperty(this.name, CollectionUtils.join(newList, getSeparator()));
          return true;
        }
      }
      return false;
    }
  }

  /*
   * Get an enum property from Java environment.
   * Invalid property value raise an IllegalArgumentException.
   */
  public static final <T extends Enum<T>> T getEnumFromProperty(String propName, Class<T> clazz, T def) {
    final String prop = System.getProperty(propName);
    if (prop == null)
      return def;
    else
      return Enum.valueOf(clazz, prop);
  }

  public static final int getIntProperty(String propName, int def) {
    final String prop = System.getProperty(propName);
    if (prop == null)
      return def;
    else
      return Integer.parseInt(prop);
  }

  public static final boolean getBooleanProperty(String propName, boolean def) {
    final String prop = System.getProperty(propName);
    if (prop == null)
      return def;
    else
      return Boolean.parseBoolean(prop);
  }

  public static final <T> T getProperty(String propName, Function<String, T> func, T def) {
    final String prop = System.getProperty(propName);
    if (prop == null)
      return def;
    else
      return func.apply(prop);
  }

  public static final boolean launchedWithDebugAgent() {
    final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
    // Only a JDWP agent given with -agentlib counts; the check is done on every call.
    return runtime.getInputArguments().stream().anyMatch(arg -> arg.startsWith("-agentlib:jdwp"));
  }

}
