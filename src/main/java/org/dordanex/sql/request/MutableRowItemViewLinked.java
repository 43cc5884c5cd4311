/*
 * Joins the mutable row item view and linked view contracts, adding no members.
 */
package org.dordanex.sql.request;

public interface MutableRowItemViewLinked extends MutableRowItemView, SQLRowItemViewLinked {

}
