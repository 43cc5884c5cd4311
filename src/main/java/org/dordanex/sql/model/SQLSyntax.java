package org.dordanex.sql.model;

/**
 * What differs from one database system to another in the SQL it accepts.
 */
public abstract class SQLSyntax {

    /**
     * Only PostgreSQL has a syntax. Any other value, null included, throws
     * IllegalArgumentException.
     */
    public static SQLSyntax get(final SQLSystem system) {
        if (system == SQLSystem.POSTGRESQL)
            return SQLSyntaxPG.INSTANCE;
        throw new IllegalArgumentException("Unsupported system : " + system);
    }

    private final SQLSystem system;

    protected SQLSyntax(final SQLSystem system) {
        this.system = system;
    }

    public final SQLSystem getSystem() {
        return this.system;
    }

    /**
     * Quotes an identifier, e.g. a table name.
     * 
     * @param id the identifier, e.g. <code>my"table</code>.
     * @return the quoted identifier, e.g. <code>"my""table"</code>.
     */
    public String quoteIdentifier(final String id) {
        // Doubling each double quote keeps the identifier a single token. A null id throws
        // NullPointerException.
        return '"' + id.replace("\"", "\"\"") + '"';
    }

    /**
     * Quotes a string literal, for SQL that can't take parameters (e.g. DDL).
     * 
     * @param s the string, e.g. <code>it's</code>.
     * @return the literal, e.g. <code>'it''s'</code>, or <code>NULL</code>.
     */
    public String quoteString(final String s) {
        // A null string gives the bare keyword NULL, so the result can go anywhere a value goes.
        return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
    }

    /**
     * The SQL function giving the server version.
     * 
     * @return the function call.
     */
    public abstract String getVersionFunction();

    /**
     * Whether DDL statements take part in transactions.
     * 
     * @return <code>true</code> if a rollback undoes DDL.
     */
    public abstract boolean isDDLTransactional();

    /**
     * The SQL expression giving the ID of the current session.
     * 
     * @return the expression, e.g. <code>pg_backend_pid()</code>.
     */
    public abstract String getSessionIDExpression();

    /**
     * The query listing the sessions connected to a database, one row per session with at least
     * its "ID" (as returned by {@link #getSessionIDExpression()}).
     * 
     * @param sysRoot the database.
     * @param includeSelf <code>true</code> to list the session executing the query.
     * @return the query.
     */
    public abstract String getSessionsQuery(DBSystemRoot sysRoot, boolean includeSelf);

    /**
     * The query allowing or refusing new connections to a database.
     * 
     * @param dbName the database.
     * @param allow <code>true</code> to allow new connections.
     * @return the query, <code>null</code> if the system can't refuse connections.
     */
    public abstract String getAllowConnectionsQuery(String dbName, boolean allow);

    /**
     * The declaration of a field, as in a CREATE TABLE.
     * 
     * @param f the field.
     * @return its type, default and nullability, e.g. <code>integer DEFAULT 1 NOT NULL</code>.
     */
    public abstract String getFieldDecl(SQLField f);

    /**
     * Whether the database fills a field itself, e.g. a serial or an identity column.
     * 
     * @param f the field.
     * @return <code>true</code> if the field is auto-incremented.
     */
    public abstract boolean isAuto(SQLField f);

    public abstract boolean supportsIdentityColumns();

    /**
     * The type for a date and time without time zone.
     * 
     * @return the type, e.g. <code>timestamp without time zone</code>.
     */
    public abstract String getDateAndTimeType();

    /**
     * The type for an instant, i.e. a date and time with its offset.
     * 
     * @param precision the number of digits of the fraction of seconds.
     * @return the type, e.g. <code>timestamp(6) with time zone</code>.
     */
    public abstract String getInstantType(int precision);

    /**
     * The script creating in a schema the functions that the framework uses.
     * 
     * @param rootName the schema.
     * @return the script, <code>null</code> if nothing is needed.
     */
    public abstract String getInitRoot(String rootName);

    /**
     * A value written as an SQL literal, for SQL that can't take parameters.
     * 
     * @param o the value, e.g. a string, a number or a date.
     * @return the literal, e.g. <code>'it''s'</code>.
     */
    public String getLiteral(final Object o) {
        // Numbers and booleans are written unquoted, e.g. 3 or true. Anything else, dates
        // included, is turned into its toString() text and then quoted.
        if (o == null)
            return "NULL";
        else if (o instanceof Number || o instanceof Boolean)
            return o.toString();
        else
            return this.quoteString(o.toString());
    }

    /**
     * Casts an expression.
     * 
     * @param expr the SQL expression.
     * @param javaType the Java type of the result, see {@link SQLType#getJavaType()}.
     * @return the cast expression, <code>expr</code> if the type has no SQL equivalent.
     */
    public String cast(final String expr, final Class<?> javaType) {
        // The lookup is by exact class, so a subclass or Object.class finds nothing and the
        // expression comes back unchanged.
        final String type = JAVA_TYPES.get(javaType);
        return type == null ? expr : "CAST(" + expr + " AS " + type + ")";
    }

    /**
     * The keys are the classes SQLType.getJavaType() returns, so every type it gives except Object
     * has a cast.
     */
    private static final java.util.Map<Class<?>, String> JAVA_TYPES = java.util.Map.ofEntries(java.util.Map.entry(Boolean.class, "boolean"), java.util.Map.entry(Integer.class, "integer"),
            java.util.Map.entry(Long.class, "bigint"), java.util.Map.entry(Float.class, "real"), java.util.Map.entry(Double.class, "double precision"),
            java.util.Map.entry(java.math.BigDecimal.class, "numeric"), java.util.Map.entry(String.class, "text"), java.util.Map.entry(java.sql.Date.class, "date"),
            java.util.Map.entry(java.sql.Time.class, "time"), java.util.Map.entry(java.sql.Timestamp.class, "timestamp"));

    /**
     * Names a table expression.
     * 
     * @param table the table, e.g. a VALUES or a SELECT.
     * @param needsParentheses <code>true</code> if <code>table</code> must be enclosed.
     * @param alias the name of the table.
     * @param columnsAlias the names of its columns.
     * @return the named table, e.g. <code>(VALUES (1)) AS "t" ("ID")</code>.
     */
    public String labelTable(final String table, final boolean needsParentheses, final String alias, final java.util.List<String> columnsAlias) {
        // The alias and the column names are quoted here, so callers must pass them unquoted.
        return (needsParentheses ? "(" + table + ")" : table) + " AS " + this.quoteIdentifier(alias) + " (" + this.quoteIdentifiers(columnsAlias) + ")";
    }

    private String quoteIdentifiers(final java.util.List<String> ids) {
        return ids.stream().map(this::quoteIdentifier).collect(java.util.stream.Collectors.joining(", "));
    }

    public String quoteFieldsForInsert(final java.util.List<String> fields) {
        // The spaces on both sides let the result sit between the table name and the values, e.g.
        // INSERT INTO t ("A", "B") VALUES ...
        return " (" + this.quoteIdentifiers(fields) + ") ";
    }

    /**
     * The VALUES of rows.
     * 
     * @param rows the SQL of each value of each row.
     * @param colCount the number of columns.
     * @return the VALUES.
     */
    public String getValues(final java.util.List<java.util.List<String>> rows, final int colCount) {
        // Each inner list becomes one row in parentheses, with its values used as ready SQL, e.g.
        // [[1, 2], [3, 4]] gives VALUES (1, 2), (3, 4).
        return "VALUES " + rows.stream().map(r -> "(" + String.join(", ", r) + ")").collect(java.util.stream.Collectors.joining(", "));
    }

    /**
     * A statement returning rows.
     * 
     * @param rows the SQL of each value of each row.
     * @param colCount the number of columns.
     * @return the statement.
     */
    public String getConstantTableStatement(final java.util.List<java.util.List<String>> rows, final int colCount) {
        // VALUES needs at least one row. With no rows, a SELECT of colCount NULLs filtered by
        // WHERE false keeps the right number of columns.
        return rows.isEmpty() ? this.getNoRowsSelect(colCount, null) : this.getValues(rows, colCount);
    }

    public String getConstantTable(final java.util.List<java.util.List<String>> rows, final String alias, final java.util.List<String> columnsAlias) {
        // The column count comes from the aliases, so each row must have exactly as many values as
        // columnsAlias.
        return this.labelTable(this.getConstantTableStatement(rows, columnsAlias.size()), true, alias, columnsAlias);
    }

    /**
     * A select of no rows.
     * 
     * @param colCount the number of columns.
     * @param names the names of the columns, <code>null</code> for any.
     * @return the select.
     */
    public String getNoRowsSelect(final int colCount, final java.util.List<String> names) {
        // When names is given, it must have at least colCount entries.
        final java.util.List<String> cols = new java.util.ArrayList<String>(colCount);
        for (int i = 0; i < colCount; i++)
            cols.add(names == null ? "NULL" : "NULL as " + this.quoteIdentifier(names.get(i)));
        // There is no FROM clause. For example, colCount 2 gives SELECT NULL, NULL WHERE false.
        return "SELECT " + String.join(", ", cols) + " WHERE false";
    }

    /**
     * Inserts rows, updating those that already exist.
     * 
     * @param t the table.
     * @param cols the inserted columns, with the primary key.
     * @param values the statement giving the rows.
     * @return the query.
     */
    public String getUpsertQuery(final SQLTable t, final java.util.List<String> cols, final String values) {
        // The table needs a single-field primary key, because getKey() throws otherwise. That key
        // is the conflict target.
        final String pk = t.getKey().getName();
        // The key itself is left out. Every other column takes the proposed value through
        // EXCLUDED.
        final String updates = cols.stream().filter(c -> !c.equals(pk)).map(c -> this.quoteIdentifier(c) + " = EXCLUDED." + this.quoteIdentifier(c)).collect(java.util.stream.Collectors.joining(", "));
        // When cols holds only the key there is nothing to update, so a row that already exists is
        // left as it is.
        return "INSERT INTO " + t.getSQL() + this.quoteFieldsForInsert(cols) + values + " ON CONFLICT (" + this.quoteIdentifier(pk) + ") DO " + (updates.isEmpty() ? "NOTHING" : "UPDATE SET " + updates);
    }
}
