/*
 * Loads the history entries of one transaction from every child root of the system root and
 * indexes them by changed row reference. fetch builds a Where on the UUID column for each root's
 * history table, collects the matching entries into one map, and wraps it unmodifiable. The
 * instance then only exposes the directory, the UUID and that map.
 */
package org.dordanex.sql.component.history;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.dordanex.sql.element.SQLElementDirectory;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.RowRef;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;
import org.dordanex.utils.CollectionUtils;

/**
 * All the history entries of a transaction.
 */
public final class TransactionEntries {
    private final SQLElementDirectory dir;
    private final UUID uuid;
    private final Map<RowRef, HistoryEntry> entries;

    /**
     * Return the entries created at the passed uuid.
     * 
     * @param dir the directory.
     * @param uuid the transaction.
     * @return the entries of the transaction, searched in every child root.
     */
    public final static TransactionEntries fetch(final SQLElementDirectory dir, final UUID uuid) {
        // The UUID column is compared with the UUID's string form.
        final Function<SQLTable, Where> createWhere = historyT -> new Where(historyT.getField("UUID"), "=", uuid.toString());
        final Map<RowRef, HistoryEntry> entries = new HashMap<>();
        final Map<String, DBRoot> childrenMap = dir.getSystemRoot().getChildrenMap();
        for (var r : childrenMap.values()) {
            final List<HistoryEntry> rootEntries = HistoryEntry.fetchHistory(dir, r, createWhere);
            // All roots share one map, so entries from different roots end up in a single index.
            CollectionUtils.index(rootEntries, AbstractHistoryEntry::getChangedRowRef, entries);
        }
        return new TransactionEntries(dir, uuid, Collections.unmodifiableMap(entries));
    }

    private TransactionEntries(SQLElementDirectory dir, UUID uuid, Map<RowRef, HistoryEntry> entries) {
        this.dir = dir;
        this.uuid = uuid;
        this.entries = entries;
    }

    public final SQLElementDirectory getDir() {
        return this.dir;
    }

    public final UUID getUUID() {
        return this.uuid;
    }

    public final Map<RowRef, HistoryEntry> getEntries() {
        return this.entries;
    }
}
