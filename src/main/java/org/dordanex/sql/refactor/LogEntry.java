/*
 * Wraps one row of the change-set log: change set ID, mode, version, status and start and end
 * dates. A real entry comes from a database row that must carry STATUS, while a simulated one is
 * built from row values with STATUS and the end date removed and cannot be marked done.
 * markApplied and markReverted lock the row atomically, require it to still be STARTED, then write
 * the final status and end date and return a new entry. getMarkDoneUpdate builds the same change
 * as an Update guarded by STATUS = STARTED, for callers that run it themselves.
 */
package org.dordanex.sql.refactor;

import java.sql.SQLException;
import java.time.OffsetDateTime;

import org.dordanex.sql.model.ConnectionHandlerNoSetup;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLRowAccessor;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.request.Update;
import org.dordanex.sql.request.UpdateBuilder;
import org.dordanex.sql.utils.SQLUtils;

public class LogEntry {

    public static enum Status {
        /**
         * STARTED is the only status that is not done, so getMarkDoneVals rejects it as a final
         * status.
         */
        STARTED(false), APPLIED(true), REVERTED(true);

        private final boolean done;

        private Status(final boolean done) {
            this.done = done;
        }

        final boolean isDone() {
            return this.done;
        }
    }

    final static LogEntry createSimulated(final SQLRowValues v) {
        // Foreign rows are not copied, and the result wraps row values rather than an SQLRow, so
        // isSimulated returns true for it.
        final SQLRowValues vals = new SQLRowValues(v, SQLRowValues.ForeignCopyMode.NO_COPY);
        // can't find status since not in database
        vals.remove("STATUS");
        // not ended yet
        vals.remove(LogEntries.DATE_END_FIELD_NAME);
        // everything is immutable
        return new LogEntry(vals.toImmutable());
    }

    private final SQLRowAccessor row;
    private final SQLRowValues rowVals;

    public LogEntry(final SQLRow r) {
        this((SQLRowAccessor) r);
        // Checked again after the private constructor so the failure is an exception even when
        // assertions are disabled.
        if (!r.contains("STATUS"))
            throw new IllegalArgumentException("Missing status");
    }

    private LogEntry(final SQLRowAccessor r) {
        this.row = r;
        // Immutable snapshot returned by getRowAccessor and compared by isSame, while getters read
        // the wrapped row.
        this.rowVals = r.asRowValues().toImmutable();
        assert r.contains("STATUS") == !this.isSimulated() : "Simulated cannot have status, and real row needs it";
    }

    final boolean isSimulated() {
        // Simulation is decided only by the accessor's type.
        return !(this.row instanceof SQLRow);
    }

    final SQLRowAccessor getRowAccessor() {
        return this.rowVals;
    }

    private final SQLRow getRow() {
        if (this.isSimulated())
            throw new IllegalStateException("No SQLRow for simulated");
        return (SQLRow) this.row;
    }

    public final OffsetDateTime getDateStarted() {
        return this.row.getOffsetDateTime(LogEntries.DATE_START_FIELD_NAME);
    }

    /**
     * Get when this entry's execution ended.
     * 
     * @return the date this entry's execution ended.
     */
    public final OffsetDateTime getDateEnded() {
        return this.row.getOffsetDateTime(LogEntries.DATE_END_FIELD_NAME);
    }

    public final String getChangeSet() {
        return this.row.getString(LogEntries.CS_FIELD_NAME);
    }

    public final ChangeSet.ExecMode getMode() {
        // Throws if the stored string is not an ExecMode constant name.
        return ChangeSet.ExecMode.valueOf(this.row.getString("MODE"));
    }

    public final String getVersion() {
        return this.row.getString("VERSION");
    }

    /**
     * Get this execution status.
     * 
     * @return this execution status.
     */
    public final Status getStatus() {
        return Status.valueOf(this.row.getString("STATUS"));
    }

    /**
     * Matches on ID and mode; only ON_CHANGE also compares versions, so an ON_CHANGE entry of the
     * same ID with a different version returns false.
     */
    public final boolean of(final ChangeSet cs) {
        if (!(this.getChangeSet().equals(cs.getID()) && this.getMode().equals(cs.getMode())))
            return false;
        if (cs.getMode() == ChangeSet.ExecMode.ON_CHANGE && !this.getVersion().equals(cs.getVersion()))
            return false;
        return true;
    }

    final LogEntry markApplied() throws SQLException {
        return this.markDone(false);
    }

    final LogEntry markReverted() throws SQLException {
        return this.markDone(true);
    }

    private final LogEntry markDone(final boolean reverted) throws SQLException {
        final SQLTable t = this.row.getTable();
        // lock the whole row
        final SQLSelect selStatus = new SQLSelect(true).addSelect(t.getField("STATUS")).setWhere(this.getRow().getWhere());
        // Locking the row for update means a second concurrent markDone waits, then reads the
        // final status and throws.
        selStatus.setLockStrength(SQLSelect.LockStrength.UPDATE);
        final Status finalStatus = reverted ? Status.REVERTED : Status.APPLIED;
        final SQLRowValues updateVals = this.getMarkDoneVals(finalStatus);
        final LogEntry res = SQLUtils.executeAtomic(t.getDBSystemRoot().getDataSource(), new ConnectionHandlerNoSetup<LogEntry, SQLException>() {
            @Override
            public LogEntry handle(final SQLDataSource ds) throws SQLException, SQLException {
                // Read inside the atomic execution, so the check and the update below act on the
                // same locked row.
                final Status lockedStatus = Status.valueOf((String) t.getDBSystemRoot().getDataSource().executeScalar(selStatus.asString()));
                if (!lockedStatus.equals(Status.STARTED))
                    throw new IllegalStateException("Not started : " + lockedStatus);
                // Returns a new entry built from the updated row; this instance keeps its old
                // values.
                return new LogEntry(updateVals.update());
            }
        });
        // The end date comes from the column default set by putDefault.
        assert res.getDateEnded() != null;
        return res;
    }

    private final SQLRowValues getMarkDoneVals(final Status finalStatus) {
        if (!finalStatus.isDone())
            throw new IllegalArgumentException("Not an ending : " + finalStatus);
        // The update row targets this row and only sets STATUS and the default end date.
        return this.row.createEmptyUpdateRow().put("STATUS", finalStatus.name()).putDefault(LogEntries.DATE_END_FIELD_NAME);
    }

    public final Update getMarkDoneUpdate(final Status finalStatus) {
        final UpdateBuilder update = this.getMarkDoneVals(finalStatus).toUpdateBuilder();
        // only update if the entry is still started
        final Where startedW = new Where(this.row.getTable().getField("STATUS"), "=", Status.STARTED.name());
        // The STARTED condition is ANDed with the row's own where, so running the update on a
        // finished entry changes nothing.
        update.setWhere(startedW.and(update.getWhere()));
        return update.build();
    }

    final boolean isSame(final LogEntry entry) {
        // Compares row identity of the snapshots, so a simulated entry and a real one for the same
        // row are treated as the same.
        return this.getRowAccessor().isSameRow(entry.getRowAccessor());
    }
}
