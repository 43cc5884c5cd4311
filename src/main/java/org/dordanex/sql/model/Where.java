package org.dordanex.sql.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An immutable SQL condition, its values passed as parameters.
 */
public final class Where {

    /**
     * The condition that a field is one of some values.
     * 
     * @param field the field.
     * @param values the values, an empty collection gives a condition always false.
     * @return the condition.
     */
    public static Where inValues(final SQLField field, final Collection<?> values) {
        return new Where(field, values);
    }

    /**
     * The condition that a field is empty.
     * 
     * @param field the field.
     * @return <code>field IS NULL</code>.
     */
    public static Where isNull(final SQLField field) {
        return new Where(field, "=", null);
    }

    /**
     * The condition that a boolean field is true.
     * 
     * @param field the field.
     * @return <code>field = true</code>.
     */
    public static Where isTrue(final SQLField field) {
        return new Where(field, "=", Boolean.TRUE);
    }

    private static String getInClause(final SQLField field, final int count) {
        // An empty IN () isn't valid SQL. No values gives 1=0 instead, which is always false and
        // takes no parameters.
        if (count == 0)
            return "1=0";
        final StringBuilder sb = new StringBuilder(field.getSQL()).append(" IN (");
        for (int i = 0; i < count; i++) {
            // There is one placeholder per value, e.g. count 3 gives IN (?, ?, ?).
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(')').toString();
    }

    private final String clause;
    private final List<Object> params;

    private Where(final String clause, final List<?> params) {
        this.clause = clause;
        // This is a copy, so later changes to the list passed in don't alter the condition.
        this.params = Collections.unmodifiableList(new ArrayList<Object>(params));
    }

    /**
     * Compares a field to a value, e.g. <code>new Where(f, "=", 3)</code>. A <code>null</code>
     * value with "=" or "!=" gives IS NULL or IS NOT NULL.
     * 
     * @param field the field.
     * @param op the SQL operator, e.g. "=", "<", "LIKE".
     * @param value the value.
     */
    public Where(final SQLField field, final String op, final Object value) {
        // A comparison with NULL is never true in SQL. So = null becomes IS NULL, != or <> null
        // becomes IS NOT NULL, and neither takes a parameter.
        this(value == null && (op.equals("=") || op.equals("!=") || op.equals("<>")) ? field.getSQL() + (op.equals("=") ? " IS NULL" : " IS NOT NULL") : field.getSQL() + " " + op + " ?",
                value == null ? Collections.emptyList() : Collections.singletonList(value));
    }

    /**
     * The condition that a field is one of some values.
     * 
     * @param field the field.
     * @param values the values.
     * @see #inValues(SQLField, Collection)
     */
    public Where(final SQLField field, final Collection<?> values) {
        // The values keep the iteration order of the collection, matching the placeholders.
        this(getInClause(field, values.size()), new ArrayList<Object>(values));
    }

    /**
     * Both this and another condition.
     * 
     * @param w the other condition, <code>null</code> meaning none.
     * @return the conjunction.
     */
    public final Where and(final Where w) {
        // The same instance is returned, since a null w adds nothing.
        if (w == null)
            return this;
        final List<Object> params = new ArrayList<Object>(this.params);
        params.addAll(w.params);
        // Each side is put in parentheses so that an OR inside one side can't bind to the other.
        // The parameters follow in the order of the clauses.
        return new Where("(" + this.clause + ") AND (" + w.clause + ")", params);
    }

    /**
     * This or another condition.
     * 
     * @param w the other condition.
     * @return the disjunction.
     */
    public final Where or(final Where w) {
        // Unlike and(), w must not be null, because its parameters are read.
        final List<Object> params = new ArrayList<Object>(this.params);
        params.addAll(w.params);
        return new Where("(" + this.clause + ") OR (" + w.clause + ")", params);
    }

    /**
     * The SQL, with <code>?</code> for each parameter.
     * 
     * @return the clause.
     */
    public final String getClause() {
        return this.clause;
    }

    /**
     * The values of the parameters, in the order of the clause.
     * 
     * @return the values.
     */
    public final List<Object> getParameters() {
        return this.params;
    }

    @Override
    public String toString() {
        return this.clause + " " + this.params;
    }

    /**
     * The rows with the passed primary keys.
     * 
     * @param t the table.
     * @param rows the rows.
     * @return the where.
     */
    public static Where inRowLike(final SQLTable t, final Collection<? extends RowLike> rows) {
        return inValues(t.getKey(), RowLike.getIDs(rows));
    }

    /**
     * The clause with its parameters written as SQL literals, for SQL that can't take
     * parameters.
     * 
     * @return the clause.
     */
    public final String getInlinedClause() {
        // The buffer is sized allowing about 16 characters for each inlined value.
        final StringBuilder sb = new StringBuilder(this.clause.length() + 16 * this.params.size());
        int paramIndex = 0;
        // the quote that opened the current identifier or string, 0 if none
        char quote = 0;
        // One quote character both opens and closes, so a doubled quote inside a literal closes
        // and then reopens it. In 'it''s' the state ends back outside quotes.
        for (final char c : this.clause.toCharArray()) {
            if (quote == 0 && (c == '"' || c == '\''))
                quote = c;
            else if (c == quote)
                quote = 0;
            // Only a ? outside quotes is a parameter, and each one takes the next value in order.
            // For example "NOM" = ? with [it's] gives "NOM" = 'it''s'.
            if (c == '?' && quote == 0)
                sb.append(SQLSyntax.get(SQLSystem.POSTGRESQL).getLiteral(this.params.get(paramIndex++)));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Appends this to a query.
     * 
     * @param query a query without WHERE.
     * @return <code>query</code> with a WHERE of this (parameters inlined).
     */
    public final String appendTo(final String query) {
        // The query must not already have a WHERE, because a second one would be appended.
        return query + " WHERE " + this.getInlinedClause();
    }
}
