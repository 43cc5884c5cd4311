package org.dordanex.sql.model;

/**
 * Chooses what changes of rows return.
 */
@FunctionalInterface
public interface ReturnedInfoProvider {

    /**
     * PostgreSQL returns the changed rows with <code>RETURNING</code>.
     */
    public static final ReturnedInfoProvider RETURNING = (t, fetchRow) -> ReturnedInfo.getInsertReturnedInfo(t, fetchRow);

    /**
     * What an UPDATE returns.
     * 
     * @param t the table.
     * @param fetchRow <code>true</code> if all the fields of the rows are needed.
     * @return the returned info.
     */
    public ReturnedInfo<?> getUpdateReturnedInfo(SQLTable t, boolean fetchRow);
}
