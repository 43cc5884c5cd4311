/*
 * Describes one link stored under a history row: the changed linked row with its element and
 * operation, the record path that leads to it, and its old and new positions in a list. Instances
 * are either built in memory by the walker through the package constructor or read back through
 * fromDB. Both constructors pass the path through checkPath. getCreateTable declares the
 * FWK_ROW_HISTORY_LINK table, createRow fills one row of it with the same column names, and
 * createAndLinkRows attaches those rows to a history row through the ID_HISTORY foreign key.
 */
package org.dordanex.sql.component.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.dordanex.record.path.RecordPath;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.element.script.UpdateScript;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLRowValues;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.utils.SQLCreateTable;

/**
 * A link from a history entry to a changed linked row, as found by {@link StatesWalker}.
 */
public final class HistoryEntryLink extends AbstractHistoryEntry {
    final static String TABLE_NAME = "FWK_ROW_HISTORY_LINK";
    final static String PARENT_FNAME = "ID_HISTORY";

    /**
     * Declares the link table in the same root as the main history table, with ID_HISTORY pointing
     * to it. The names written by createRow must match the columns declared here and by addRowRef.
     */
    static final SQLCreateTable getCreateTable(SQLCreateTable createMainTable) {
        final SQLCreateTable createTable = new SQLCreateTable(createMainTable.getRoot(), TABLE_NAME);
        createTable.setPlain(true);
        createTable.setCreateID(true);
        createTable.addForeignColumn(PARENT_FNAME, createMainTable);
        createTable.addVarCharColumn("PATH", 250);

        HistoryEntry.addRowRef(createTable, true);

        // Both indexes default to -1, the value meaning "no list position"; print omits the
        // indexes when both are -1.
        createTable.addIntegerColumn("OLD_INDEX", -1, false);
        createTable.addIntegerColumn("NEW_INDEX", -1, false);

        createTable.addVarCharColumn("OPERATION", 50);

        return createTable;
    }

    /**
     * Builds one row per link and sets them as the referents of historyRow through ID_HISTORY, so
     * they hang off that history row. The table is looked up by name in historyRow's root, so
     * getCreateTable must have been applied there. An empty collection gives an empty referent
     * list.
     */
    static final void createAndLinkRows(Collection<HistoryEntryLink> items, final SQLRowValues historyRow) {
        final SQLTable t = historyRow.getTable().getDBRoot().getTable(TABLE_NAME);
        final List<SQLRowValues> rows = new ArrayList<>(items.size());
        for (final HistoryEntryLink l : items) {
            rows.add(l.createRow(t));
        }
        historyRow.setReferents(t.getField(PARENT_FNAME), rows);
    }

    static HistoryEntryLink fromDB(SQLElementDirectory dir, SQLRowValues vals) {
        return new HistoryEntryLink(dir, vals);
    }

    /**
     * Rejects an empty path, and a path whose last step carries an item index. A list position is
     * kept apart in oldIndex and newIndex, because a move has two of them; for this reason
     * walkList passes the list path itself to addLinked rather than path.appendIndex(newIndex).
     */
    private final static RecordPath checkPath(RecordPath path) {
        if (path.length() == 0)
            throw new IllegalArgumentException("Empty path");

        if (path.getLastStep().getItemIndex() != -1) {
            throw new IllegalArgumentException("Index should be in separate parameters (since there are 2): " + path);
        }

        return path;
    }

    private final RecordPath path;
    private final int oldIndex;
    private final int newIndex;

    HistoryEntryLink(RowRef changedRowRef, SQLElement elem, UpdateScript.RowModifType operation, RecordPath path, int oldIndex, int newIndex) {
        // No directory is given because this entry is built in memory and not read from a row.
        super(null, changedRowRef, elem, operation);
        this.path = checkPath(path);
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    private HistoryEntryLink(SQLElementDirectory dir, SQLRowValues vals) {
        super(dir, vals, TABLE_NAME);
        // A stored PATH goes through the same check as an in-memory one, so a stored path ending
        // in an indexed step throws here.
        this.path = checkPath(RecordPath.fromString(vals.getVarChar("PATH")));
        this.oldIndex = vals.getInt("OLD_INDEX");
        this.newIndex = vals.getInt("NEW_INDEX");
    }

    public final RecordPath getPath() {
        return this.path;
    }

    public final int getOldIndex() {
        return this.oldIndex;
    }

    public final int getNewIndex() {
        return this.newIndex;
    }

    /**
     * ID_HISTORY is not set here; createAndLinkRows ties the rows to their parent.
     */
    final SQLRowValues createRow(SQLTable t) {
        final SQLRowValues vals = new SQLRowValues(t);
        vals.put("PATH", this.path.asString());
        vals.put("ELEMENT", this.getChangedElement().getCode());
        vals.put("ROW_ID", this.getChangedRowRef().getRequiredID());
        vals.put("OPERATION", this.getOperation().name());
        vals.put("OLD_INDEX", this.oldIndex);
        vals.put("NEW_INDEX", this.newIndex);
        return vals;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes in the same fields that equals compares, so two links that differ only by position
        // or path are distinct keys in hashed collections.
        result = prime * result + Objects.hash(newIndex, oldIndex, path);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Exact class comparison, not instanceof, so a link never equals another kind of entry
        // that the superclass would accept.
        if (getClass() != obj.getClass())
            return false;
        HistoryEntryLink other = (HistoryEntryLink) obj;
        if (newIndex != other.newIndex || oldIndex != other.oldIndex || !Objects.equals(path, other.path))
            return false;
        return true;
    }

    /**
     * Print this link, including its indexes if any.
     * 
     * @return debug output.
     */
    public final String print() {
        final String indexes;
        if (this.getOldIndex() == -1 && this.getNewIndex() == -1) {
            indexes = "";
        } else {
            indexes = ", old index: " + this.getOldIndex() + ", new index: " + this.getNewIndex();
        }
        return this.toString() + indexes;
    }

    @Override
    public String toString() {
        return super.toString() + " at " + this.getPath() + " for " + this.getChangedRowRef();
    }
}
