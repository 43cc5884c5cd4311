package org.dordanex.sql.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.dordanex.sql.model.ConnectionHandlerNoSetup;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.model.SQLDataSource;
import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLTable;
import org.postgresql.PGConnection;

/**
 * Copies of databases to files.
 */
public final class Copy {

    /**
     * What to do when the folder of a schema already exists.
     */
    public static enum FileExistsMode {
        /** Fail. */
        FAIL,
        /** Rename the existing folder, adding the time to its name. */
        RENAME
    }

    private Copy() {
    }

    /**
     * Stores the schemas of a database in a folder: for each schema a folder with, for each
     * table, its structure (<code>table.sql</code>) and its rows (<code>table.csv</code>).
     */
    public static final class Store {

        private final DBSystemRoot sysRoot;
        private final File dir;
        private final FileExistsMode mode;
        /**
         * Not final: defaults to this database's syntax, and storeOnly can replace it. It only
         * affects the declarations in the .sql files; the rows always come from this database.
         */
        private SQLSyntax syntax;

        public Store(final DBSystemRoot sysRoot, final File dir, final FileExistsMode mode) {
            this.sysRoot = sysRoot;
            this.dir = dir;
            this.mode = mode;
            this.syntax = sysRoot.getSyntax();
        }

        /**
         * Writes the structure only for the system of the database.
         * 
         * @return this.
         */
        public final Store storeOnlyThisSystem() {
            return this.storeOnly(this.sysRoot.getSyntax());
        }

        /**
         * Writes the structure only for a system.
         * 
         * @param syntax the system.
         * @return this.
         */
        public final Store storeOnly(final SQLSyntax syntax) {
            this.syntax = syntax;
            return this;
        }

        /**
         * Stores every schema of the database.
         * 
         * @throws SQLException if the database can't be read.
         * @throws IOException if the files can't be written.
         */
        public final void applyToAllCurrentRoots() throws SQLException, IOException {
            // A failure on one schema stops the loop. Schemas already stored stay on disk.
            for (final String rootName : this.sysRoot.getChildrenNames())
                this.store(this.sysRoot.getRoot(rootName));
        }

        private void store(final DBRoot root) throws SQLException, IOException {
            final File rootDir = new File(this.dir, root.getName());
            if (rootDir.exists()) {
                if (this.mode == FileExistsMode.FAIL)
                    throw new IOException(rootDir + " already exists");
                // Millisecond precision, so two renames within the same second still get different
                // folder names.
                final String suffix = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss.SSS"));
                // The old folder is moved away before the new one is created, so each run starts
                // with an empty folder. If the move fails, nothing is created.
                Files.move(rootDir.toPath(), new File(this.dir, root.getName() + "_" + suffix).toPath());
            }
            Files.createDirectories(rootDir.toPath());
            for (final SQLTable t : root.getTables()) {
                final List<String> decls = new ArrayList<String>();
                for (final SQLField f : t.getFields())
                    decls.add(this.syntax.quoteIdentifier(f.getName()) + " " + this.syntax.getFieldDecl(f));
                // UTF-8 is given explicitly so the file does not depend on the platform's default
                // charset.
                try (final Writer w = new OutputStreamWriter(new FileOutputStream(new File(rootDir, t.getName() + ".sql")), StandardCharsets.UTF_8)) {
                    w.write("CREATE TABLE " + t.getSQL() + " (\n" + String.join(",\n", decls) + "\n);\n");
                }
                try (final OutputStream out = new FileOutputStream(new File(rootDir, t.getName() + ".csv"))) {
                    // The rows are read on the data source's bound connection, which unwrap
                    // requires to be a PostgreSQL one; otherwise unwrap throws SQLException.
                    this.sysRoot.getDataSource().useConnection(new ConnectionHandlerNoSetup<Long, SQLException>() {
                        @Override
                        public Long handle(final SQLDataSource ds) throws SQLException {
                            try {
                                // HEADER makes the first CSV line the column names. COPY writes
                                // the bytes straight into out, which the enclosing try closes.
                                return ds.getBoundConnection().unwrap(PGConnection.class).getCopyAPI().copyOut("COPY " + t.getSQL() + " TO STDOUT WITH (FORMAT csv, HEADER)", out);
                            } catch (IOException e) {
                                // The handler may only throw SQLException, so write failures are
                                // wrapped, with the table in the message.
                                throw new SQLException("Couldn't write " + t, e);
                            }
                        }
                    });
                }
            }
        }
    }
}
