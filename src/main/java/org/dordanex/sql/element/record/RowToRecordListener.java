package org.dordanex.sql.element.record;

import org.dordanex.record.Record;
import org.dordanex.sql.model.SQLRowValues;

/**
 * A listener to intercept the filling of records.
 * 
 */
@FunctionalInterface
public interface RowToRecordListener {

   /**
    * Record just created.
    * 
    * @param rec
    *           the created record.
    * @param rv
    *           the row the record will be filled with.
    */
   default void recordCreated(Record rec, SQLRowValues rv) {
   }

   /**
    * Record already filled.
    * 
    * @param rec
    *           the filled record.
    * @param rv
    *           the row the record was filled with.
    */
   void recordFilled(Record rec, SQLRowValues rv);

}
