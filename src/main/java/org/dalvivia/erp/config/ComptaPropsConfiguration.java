package org.dalvivia.erp.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.dalvivia.erp.core.common.element.NumerotationAutoSQLElement;
import org.dalvivia.erp.core.edm.EDMWorkflowSQLElement;
import org.dordanex.sql.Configuration;
import org.dordanex.sql.PropsConfiguration;
import org.dordanex.sql.element.SQLElement;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRow;

/**
 * The configuration of the ERP : the common schema ({@link #getRoot()}) holds the users and the
 * companies, each company has its own schema, named by DATABASE_NAME of its SOCIETE_COMMON row.
 */
public final class ComptaPropsConfiguration extends PropsConfiguration {

    /** The settings file, relative to the working directory. */
    public static final String PROPS_FILE = "Configuration/main.properties";

    /**
     * Reads {@link #PROPS_FILE}.
     * 
     * @return the configuration.
     * @throws IOException if the file cannot be read.
     */
    public static ComptaPropsConfiguration create() throws IOException {
        final Properties props = new Properties();
        // A missing file throws FileNotFoundException, an IOException; the stream is closed even
        // if load fails.
        try (final InputStream in = new FileInputStream(PROPS_FILE)) {
            props.load(in);
        }
        return new ComptaPropsConfiguration(props);
    }

    /**
     * The configuration of the running ERP.
     * 
     * @return {@link Configuration#getInstance()}.
     */
    public static ComptaPropsConfiguration getInstanceCompta() {
        // Throws ClassCastException when the installed configuration is of another class.
        return (ComptaPropsConfiguration) Configuration.getInstance();
    }

    private SQLRow rowSociete;
    private DBRoot rootSociete;

    public ComptaPropsConfiguration(final Properties props) {
        super(props);
    }

    /**
     * The token sent to the storage server.
     * 
     * @return the setting <code>token</code>.
     */
    public String getToken() {
        return this.getProperty("token");
    }

    /**
     * The storage server of the EDM, called at https://&lt;storageServer&gt;/edm/jsonrpc.
     * 
     * @return the setting <code>storageServer</code>, host:port.
     */
    public String getStorageServer() {
        return this.getProperty("storageServer");
    }

    /**
     * Opens the schema of a company and adds the elements of its tables to the directory.
     * 
     * @param id the ID of the company in SOCIETE_COMMON.
     * @throws IllegalArgumentException if there's no such company or no schema for it.
     */
    public synchronized void setUpSocieteDataBaseConnexion(final int id) {
        final SQLRow row = this.getRoot().getTable("SOCIETE_COMMON").getRow(id);
        // Both lookups are checked before any field changes, so a rejected ID keeps the previously
        // open company.
        if (row == null)
            throw new IllegalArgumentException("No company " + id);
        final DBRoot root = this.getSystemRoot().getRoot(row.getString("DATABASE_NAME"));
        if (root == null)
            throw new IllegalArgumentException("No schema for " + row);
        this.rowSociete = row;
        this.rootSociete = root;
        // Elements are registered only after both lookups succeed, so a rejected ID adds none.
        this.getDirectory().addSQLElement(new SQLElement(root.getTable("COMMANDE"), "commandes fournisseur"));
        this.getDirectory().addSQLElement(new NumerotationAutoSQLElement(root.getTable("NUMEROTATION_AUTO"), this.getDirectory()));
        this.getDirectory().addSQLElement(new EDMWorkflowSQLElement(root));
    }

    /**
     * The row of the open company.
     * 
     * @return its SOCIETE_COMMON row, <code>null</code> before
     *         {@link #setUpSocieteDataBaseConnexion(int)}.
     */
    public synchronized SQLRow getRowSociete() {
        // Shares the monitor of the setup, so a company opened on another thread is visible here.
        return this.rowSociete;
    }

    /**
     * The schema of the open company.
     * 
     * @return the schema, <code>null</code> before {@link #setUpSocieteDataBaseConnexion(int)}.
     */
    public synchronized DBRoot getRootSociete() {
        // Same monitor as the setup, for the same visibility.
        return this.rootSociete;
    }
}
