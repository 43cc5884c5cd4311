package org.dordanex.sql.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.dordanex.sql.model.MetadataMode;
import org.dordanex.sql.model.ReturnedInfoProvider;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;

/**
 * Builds an {@link Update}: the SQL of the new values of fields, the rows to update and the
 * tables to join. Values are written as SQL literals since the query is a string.
 */
public class UpdateBuilder {

    private final SQLTable t;
    /**
     * Insertion order gives the order of the SET clause. Setting a field again replaces its
     * expression but keeps its first position.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    /**
     * This list and virtualJoinsWheres grow together, with one entry each per addVirtualJoin call.
     */
    private final List<String> virtualJoins = new ArrayList<String>();
    private final List<String> virtualJoinsWheres = new ArrayList<String>();
    private Where where = null;
    private final BuilderMetadataModeAndUser metadata = new BuilderMetadataModeAndUser();

    public UpdateBuilder(final SQLTable t) {
        this.t = t;
    }

    public final SQLTable getTable() {
        return this.t;
    }

    private SQLSyntax getSyntax() {
        return this.t.getDBSystemRoot().getSyntax();
    }

    /**
     * Sets a field to an SQL expression.
     * 
     * @param field the field.
     * @param sql the expression, e.g. <code>"ORDRE" + 1</code>.
     * @return this.
     */
    public final UpdateBuilder set(final String field, final String sql) {
        // check the field exists
        this.t.getField(field);
        this.fields.put(field, sql);
        return this;
    }

    public final UpdateBuilder setObject(final String field, final Object value) {
        return this.set(field, this.getSyntax().getLiteral(value));
    }

    public final UpdateBuilder setObject(final SQLField field, final Object value) {
        return this.setObject(field.getName(), value);
    }

    public final Set<String> getFieldsNames() {
        return this.fields.keySet();
    }

    public final UpdateBuilder setWhere(final Where where) {
        this.where = where;
        return this;
    }

    public final Where getWhere() {
        return this.where;
    }

    /**
     * Joins a table that isn't in the database, e.g. a VALUES.
     * 
     * @param sql the table with its alias, e.g. <code>(VALUES (1, 'a')) as "v" ("ID", "NOM")</code>.
     * @param alias the alias of the table.
     * @param aliasAlreadyDefined <code>true</code> if <code>sql</code> already includes
     *        <code>alias</code>.
     * @param joinField the field of the joined table.
     * @param field the field of the updated table that must equal <code>joinField</code>.
     * @return this.
     */
    public final UpdateBuilder addVirtualJoin(final String sql, final String alias, final boolean aliasAlreadyDefined, final String joinField, final String field) {
        final SQLSyntax syntax = this.getSyntax();
        // When the alias is not already in sql, it is appended quoted. For example, sql (VALUES
        // (1)) with alias v gives (VALUES (1)) "v".
        this.virtualJoins.add(aliasAlreadyDefined ? sql : sql + " " + syntax.quoteIdentifier(alias));
        this.virtualJoinsWheres.add(syntax.quoteIdentifier(alias) + "." + syntax.quoteIdentifier(joinField) + " = " + this.t.getField(field).getSQL());
        return this;
    }

    /**
     * Sets a field to the value of a field of a joined table.
     * 
     * @param field the updated field.
     * @param joinAlias the alias of the joined table.
     * @param joinField the field of the joined table.
     * @return this.
     */
    public final UpdateBuilder setFromVirtualJoinField(final String field, final String joinAlias, final String joinField) {
        final SQLSyntax syntax = this.getSyntax();
        return this.set(field, syntax.quoteIdentifier(joinAlias) + "." + syntax.quoteIdentifier(joinField));
    }

    public final BuilderMetadataModeAndUser getMetadata() {
        return this.metadata;
    }

    public final Update build() {
        // The check runs before metadata fields are added, so fields added only by the metadata
        // never make the update valid.
        if (this.fields.isEmpty())
            throw new IllegalStateException("No field to update in " + this.t);
        final SQLSyntax syntax = this.getSyntax();
        final MetadataModeAndUser md = this.metadata.build();
        // setSQLMetadata works on a copy, so whatever it adds never reaches this.fields and each
        // build starts from the fields set by the caller.
        final Map<String, String> fieldsWithMD = new LinkedHashMap<String, String>(this.fields);
        md.setSQLMetadata(this.t, fieldsWithMD, MetadataMode.StoreMode.UPDATE);
        final StringBuilder sb = new StringBuilder("UPDATE ").append(this.t.getSQL()).append(" SET ");
        sb.append(fieldsWithMD.entrySet().stream().map(e -> syntax.quoteIdentifier(e.getKey()) + " = " + e.getValue()).collect(Collectors.joining(", ")));
        if (!this.virtualJoins.isEmpty())
            sb.append(" FROM ").append(String.join(", ", this.virtualJoins));
        // The join conditions come first, then the caller's where.
        final List<String> wheres = new ArrayList<String>(this.virtualJoinsWheres);
        if (this.where != null)
            wheres.add(this.where.getInlinedClause());
        if (!wheres.isEmpty())
            sb.append(" WHERE ").append("(" + String.join(") AND (", wheres) + ")");
        // The updated field names include those added by the metadata.
        return new Update(ReturnedInfoProvider.RETURNING, sb.toString(), null, null, this.t, fieldsWithMD.keySet(), md);
    }
}
