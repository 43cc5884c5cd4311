package org.dordanex.utils.io;

/**
 * A Named object in the JSON world. The JSON name has to be unique.
 *
 */
public interface JSONNamed {
  /**
   * Must be unique among the constants of its enum, otherwise fromJSON returns the first match.
   */
  public String getJSONName();
}
