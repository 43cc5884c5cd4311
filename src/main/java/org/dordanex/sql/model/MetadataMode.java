package org.dordanex.sql.model;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.dordanex.sql.users.User;
import org.dordanex.utils.function.FunctionalSupplier;

/**
 * Whether the metadata fields of rows (creation and modification dates and users) are filled when
 * storing them.
 */
public enum MetadataMode {
    /** The metadata fields are left as given. */
    NONE,
    /** The metadata fields missing from the stored values are filled. */
    SET_MISSING;

    /**
     * What is stored.
     */
    public static enum StoreMode {
        /** New rows: creation and modification fields. */
        INSERT,
        /** Changed rows: modification fields. */
        UPDATE
    }

    /**
     * Pairs of date and user fields, either of which may be null if the table lacks it. INSERT
     * gets the creation and the modification pairs, UPDATE only the modification pair.
     */
    private static List<SQLField[]> getFields(final SQLTable t, final StoreMode mode) {
        final List<SQLField[]> res = new ArrayList<>(2);
        // date field, user field
        if (mode == StoreMode.INSERT)
            res.add(new SQLField[] { t.getCreationDateField(), t.getCreationUserField() });
        res.add(new SQLField[] { t.getModifDateField(), t.getModifUserField() });
        return res;
    }

    /**
     * A date key mapped to null is replaced, through putIfAbsent. A user key that is present, even
     * mapped to null, is kept. The user is asked for only when a user field is missing, and a null
     * user leaves that field absent. On INSERT both dates get the same value.
     */
    private <V> void set(final SQLTable table, final Map<String, V> vals, final StoreMode storeMode, final FunctionalSupplier<User> user, final V now, final Function<User, V> userValue) {
        if (this == NONE)
            return;
        for (final SQLField[] fields : getFields(table, storeMode)) {
            if (fields[0] != null)
                vals.putIfAbsent(fields[0].getName(), now);
            if (fields[1] != null && !vals.containsKey(fields[1].getName())) {
                final User u = user.get();
                if (u != null)
                    vals.put(fields[1].getName(), userValue.apply(u));
            }
        }
    }

    /**
     * Fills the metadata values.
     * 
     * @param table the table of the values.
     * @param vals the values to store.
     * @param storeMode what is stored.
     * @param user the user storing the values.
     */
    public final void setMetadata(final SQLTable table, final Map<String, Object> vals, final StoreMode storeMode, final FunctionalSupplier<User> user) {
        this.set(table, vals, storeMode, user, OffsetDateTime.now(), User::getId);
    }

    /**
     * Fills the metadata values, as SQL expressions.
     * 
     * @param table the table of the values.
     * @param vals the SQL of the values to store.
     * @param storeMode what is stored.
     * @param user the user storing the values.
     */
    public final void setSQLMetadata(final SQLTable table, final Map<String, String> vals, final StoreMode storeMode, final FunctionalSupplier<User> user) {
        // Values are SQL text. The database evaluates CURRENT_TIMESTAMP, and a user with ID 42
        // becomes 42.
        this.set(table, vals, storeMode, user, "CURRENT_TIMESTAMP", u -> String.valueOf(u.getId()));
    }
}
