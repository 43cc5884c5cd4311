package org.dordanex.utils.io;

/**
 * An interface for things that have an HTML description
 */
public interface HTMLable {
  /**
   * Returns the HTML description of this object.
   */
  public String getHTML();
}
