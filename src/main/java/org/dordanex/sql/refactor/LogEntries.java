/*
 * Reads and wraps a root's changeset log. getCreateTable describes the log table. getEntries loads
 * the table's rows, ordered by start date, into LogEntry objects, and the private constructor
 * groups those entries by changeset ID. A shared empty instance is returned when the table doesn't
 * exist or when no entries are passed. The of methods compare the logged entries, index by index,
 * with a list of changesets.
 */
package org.dordanex.sql.refactor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.rsh.SQLRowListRSH;
import org.dordanex.sql.utils.SQLCreateTable;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ListMap;

/**
 * What has already been applied to this root.
 */
public class LogEntries {
    static final String TABLE_NAME = "FWK_SCHEMA_CHANGESET_LOG";
    public static final String DATE_START_FIELD_NAME = "DATE_START";
    public static final String DATE_END_FIELD_NAME = "DATE_END";
    public static final String CS_FIELD_NAME = "CHANGESET_ID";

    /**
     * @param root where to create table.
     * @return the create table used to log.
     */
    public static final SQLCreateTable getCreateTable(final DBRoot root) {
        final SQLCreateTable res = new SQLCreateTable(root, TABLE_NAME);
        res.setPlain(true);
        res.setCreateID(true);
        res.addOffsetDateTimeColumnDefaultsToNow(DATE_START_FIELD_NAME, 6, false);
        res.addOffsetDateTimeColumnDefaultsToNow(DATE_END_FIELD_NAME, 6, true);
        res.addVarCharColumn(CS_FIELD_NAME, 250, false, null, false);
        res.addVarCharColumn("MODE", 64, false, null, false);
        res.addVarCharColumn("STATUS", 64, false, null, false);
        res.addVarCharColumn("VERSION", 256, false, null, true);
        res.addVarCharColumn("DBMS", 256, false, null, false);
        res.addVarCharColumn("DBMS_VERSION", 256, false, null, false);
        // Uniqueness covers the start date together with the changeset ID, so the same changeset
        // can be logged many times, once per start date.
        res.addUniqueConstraint("uniq", Arrays.asList(DATE_START_FIELD_NAME, CS_FIELD_NAME));
        return res;
    }

    /**
     * @param root where to lookup table.
     * @return lignes enregistrées dans l'ordre.
     */
    public static final LogEntries getEntries(final DBRoot root) {
        final SQLTable t = root.getTable(TABLE_NAME);
        // A root whose log table doesn't exist yet gets the shared empty instance rather than a
        // failing query.
        if (t == null)
            return EMPTY;

        // Ordering by DATE_START is what gives getList its chronological order.
        final List<SQLRow> rows = SQLRowListRSH.execute(new SQLSelect().addSelectStar(t).addFieldOrder(t.getField("DATE_START")));
        final List<LogEntry> res = new ArrayList<LogEntry>(rows.size());
        for (final SQLRow r : rows)
            res.add(new LogEntry(r));
        return new LogEntries(Collections.unmodifiableList(res));
    }

    private static final LogEntries EMPTY = new LogEntries(Collections.<LogEntry> emptyList());

    public static final LogEntries getNoEntries() {
        return EMPTY;
    }

    public static final LogEntries getEntries(final List<LogEntry> entries) {
        // Empty input returns the shared instance. Other input is copied before wrapping, so later
        // changes to the caller's list don't show through.
        if (entries.isEmpty())
            return EMPTY;
        else
            return new LogEntries(Collections.unmodifiableList(new ArrayList<LogEntry>(entries)));
    }

    private final List<LogEntry> entries;
    private final Map<String, List<LogEntry>> byID;

    private LogEntries(List<LogEntry> entries) {
        this.entries = entries;
        // Entries with the same changeset ID are grouped into one list, and the linked map keeps
        // IDs in order of first appearance. For example, logged entries A, B, A give A mapped to
        // the first and third entries and B to the second.
        final ListMap<String, LogEntry> tmpByID = ListMap.decorate(CollectionUtils.<String, List<LogEntry>> newLinkedHashMap(entries.size()));
        for (final LogEntry le : entries)
            tmpByID.add(le.getChangeSet(), le);
        // The map is made unmodifiable here, so getByID can hand it out directly, just as getList
        // hands out the unmodifiable list.
        this.byID = tmpByID.convertToUnmodifiableMap();
    }

    /**
     * @return les lignes enregistrées dans l'ordre.
     */
    public final List<LogEntry> getList() {
        return this.entries;
    }

    public final Map<String, List<LogEntry>> getByID() {
        return this.byID;
    }

    public final boolean isEmpty() {
        return getList().isEmpty();
    }

    public final boolean of(ChangeSet... changeSets) {
        return of(Arrays.asList(changeSets));
    }

    /**
     * @param changeSets les changesets à comparer.
     * @return <code>true</code> if each entry, in order, is of the passed changeSet at the same index.
     */
    public final boolean of(List<ChangeSet> changeSets) {
        // The sizes must match exactly. Two entries checked against three changesets return false
        // before any entry is compared.
        final int size = changeSets.size();
        if (getList().size() != size)
            return false;

        for (int i = 0; i < size; i++)
            if (!getList().get(i).of(changeSets.get(i)))
                return false;

        return true;
    }

    @Override
    public String toString() {
        // Lists only the distinct changeset IDs, so three entries of a single changeset print as
        // "3 entries for [ID]".
        return getClass().getSimpleName() + " with " + getList().size() + " entries for " + getByID().keySet();
    }
}
