/*
 * Singleton listener that turns element events into history work on the TransactionEntriesBuilder
 * obtained for the event source. Events of elements without main rows create no history, and are
 * accepted only when the source itself fires main row events. Insertions are recorded after the
 * store. Modifications are captured before and recorded after. For removals, the database rows are
 * fetched before, and states are built from them and set as items after.
 */
package org.dordanex.sql.component.history;

import java.sql.SQLException;

import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementEvent;
import org.dordanex.sql.element.SQLElementEventListener;
import org.dordanex.sql.element.script.UpdateScript;
import org.dordanex.utils.Quantifier;

public class StoreHistoryListener implements SQLElementEventListener {
    public final static StoreHistoryListener INSTANCE = new StoreHistoryListener();

    private StoreHistoryListener() {
    }

    @Override
    public void modification(SQLElementEvent evt) throws SQLException {
        final SQLElement elem = evt.getElement();
        final boolean sourceFiresMainRowEvents = evt.sourceFiresMainRowEvents();

        // An element without main rows can only change as part of its main row, so that row's
        // events have to cover it.
        if (elem.getMainRows() == Quantifier.NONE) {
            if (!sourceFiresMainRowEvents)
                throw new IllegalStateException("Cannot change rows w/o their main : " + evt);
            // no main row means we cannot create changes
        } else {

            // Always false here; passed to putInstance for every handled event.
            final boolean atTransaction = false;

            final var h = TransactionEntriesBuilder.putInstance(elem.getDirectory(), evt.getSource(), atTransaction);

            if (evt.getModifType().addsRow()) {
                if (evt.isFiringAfter()) {
                    h.rowsWasStored(evt);
                }
            } else if (evt.getModifType().removesRow()) {
                if (evt.isFiringBefore()) {
                    // Fetched while the rows still exist, so getInDBRows can supply them once the
                    // removal has fired.
                    evt.fetchInDBIfNeeded();
                } else if (evt.isFiringAfter()) {
                    for (var v : evt.getInDBRows()) {
                        final var states = HistoryEntryBuilder.createStatesFromRow(elem, v, null);
                        if (states != null) {
                            final HistoryEntryBuilder b = h.setItems(states);
                            assert b != null;
                        } else {
                            if (!sourceFiresMainRowEvents)
                                throw new IllegalStateException("Cannot remove private w/o its main : " + v);
                        }
                    }
                }
            } else if (evt.getModifType() == UpdateScript.RowModifType.MODIFICATION) {
                if (evt.isFiringBefore()) {
                    h.rowsWillBeUpdated(evt);
                } else if (evt.isFiringAfter()) {
                    h.rowsWasStored(evt);
                }
            } else {
                // Any other operation must be NONE, which records nothing.
                assert evt.getModifType() == UpdateScript.RowModifType.NONE;
            }
        }
    }
}
