package org.dordanex.sql.request;

/**
 * A view of items of a row.
 */
public interface SQLRowItemView {

    /**
     * The SQL name of this view.
     * 
     * @return the name, <code>null</code> until set.
     */
    String getSQLName();
}
