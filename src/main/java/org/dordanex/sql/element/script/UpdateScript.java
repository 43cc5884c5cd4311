package org.dordanex.sql.element.script;

/**
 * The script storing a graph of element rows (here only what a store did to each row).
 */
public class UpdateScript {

    /**
     * What storing a graph does to one of its rows.
     */
    public static enum RowModifType {
        /**
         * NONE is also given to a row whose update sends nothing.
         */
        NONE, INSERTION, MODIFICATION, ARCHIVAL
    }
}
