package org.dordanex.sql.model.graph;

import java.util.Collections;
import java.util.List;

import org.dordanex.sql.model.SQLField;

/**
 * A key of a table: its primary key or a foreign key.
 */
public final class SQLKey {

    private final List<SQLField> fields;
    private final Link foreignLink;

    public SQLKey(final List<SQLField> fields, final Link foreignLink) {
        // The list is wrapped read-only, but changes made through the caller's original list still
        // show.
        this.fields = Collections.unmodifiableList(fields);
        this.foreignLink = foreignLink;
    }

    /**
     * @return the link of this foreign key, <code>null</code> for a primary key.
     */
    public final Link getForeignLink() {
        // A null link is what marks this key as a primary key, as toString shows.
        return this.foreignLink;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.fields + (this.foreignLink == null ? " primary" : " -> " + this.foreignLink);
    }
}
