/*
 * Converts a table's auto-increment fields to IDENTITY on PostgreSQL by calling a function stored
 * in the table's database root, once per field, printing progress to the changer's stream. Fields
 * already IDENTITY are reported and skipped, and a dry run only prints what would change. After
 * any real conversion, the schema version is bumped and the fields are fetched again.
 */
package org.dordanex.sql.changer.convert;

import java.sql.SQLException;
import java.util.EnumSet;

import org.dordanex.sql.changer.Changer;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLSystem;
import org.dordanex.sql.model.SQLTable;

public class SerialToIdentity extends Changer<SQLTable> {

    public SerialToIdentity(DBSystemRoot root) {
        super(root);
    }

    /**
     * List of compatible systems.
     * 
     * @return the systems this changer works on.
     */
    @Override
    protected EnumSet<SQLSystem> getCompatibleSystems() {
        return EnumSet.of(SQLSystem.POSTGRESQL);
    }

    @Override
    protected void changeImpl(SQLTable table) throws SQLException {
        final SQLSyntax syntax = getSyntax();
        // Checked before printing anything, so an unsupported syntax fails without partial output.
        if (!syntax.supportsIdentityColumns())
            throw new IllegalStateException("IDENTITY columns not supported by " + syntax);

        getStream().println(table + "... ");
        boolean changed = false;
        for (final SQLField f : table.getFields()) {
            if (!syntax.isAuto((f)))
                continue;

            if (f.isIdentity()) {
                getStream().println(f + " already IDENTITY");
                continue;
            }
            if (isDryRun()) {
                getStream().println("Would convert " + f);
                continue;
            }
            getStream().print("Converting " + f + " ... ");
            final String root = syntax.quoteIdentifier(table.getDBRoot().getName());
            // Table SQL and field name are passed as quoted string literals, and the function is
            // qualified by the quoted root name.
            getDS().execute("SELECT " + root + ".upgrade_serial_to_identity(" + syntax.quoteString(table.getSQL()) + ", "
                    + syntax.quoteString(f.getName()) + ")");
            changed = true;
            getStream().println("done");
        }
        // Skipped on dry runs or when nothing converted, leaving cached metadata untouched.
        if (changed) {
            table.getSchema().updateVersion();
            table.fetchFields();
        }
        getStream().println(table + " done.");
    }
}
