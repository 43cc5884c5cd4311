package org.dalvivia.erp.order.picking.server;

import java.io.IOException;
import java.util.List;

import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dordanex.sql.Configuration;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLRow;
import org.dordanex.sql.model.SQLSelect;
import org.dordanex.sql.model.SQLSelectHandlerBuilder;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.ui.Login;

/**
 * DalviVia without screens : connects with the ERP configuration, opens a company for a user and
 * makes the configuration {@link Configuration#getInstance()}.
 */
public class HeadlessDalviVia {

    private final DBRoot companyRoot;

    /**
     * Connects with {@link ComptaPropsConfiguration#PROPS_FILE}.
     * 
     * @param idUser the user the server works for.
     * @param idCompany the company to open.
     */
    public HeadlessDalviVia(final int idUser, final int idCompany) {
        // Failing to read the configuration becomes an IllegalStateException, so this constructor
        // declares no checked exception.
        this(createConfiguration(), idUser, idCompany);
    }

    private static ComptaPropsConfiguration createConfiguration() {
        try {
            return ComptaPropsConfiguration.create();
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read " + ComptaPropsConfiguration.PROPS_FILE, e);
        }
    }

    /**
     * Opens a company with a configuration.
     * 
     * @param conf the configuration.
     * @param idUser the user the server works for, must be enabled.
     * @param idCompany the company to open.
     */
    public HeadlessDalviVia(final ComptaPropsConfiguration conf, final int idUser, final int idCompany) {
        // Set first so the user lookup, and anything using Configuration.getInstance(), sees this
        // configuration. It stays set even when the user check fails.
        Configuration.setInstance(conf);
        final SQLTable userT = new Login(conf.getRoot()).getUserTable();
        final SQLSelect selUser = new SQLSelect();
        selUser.addSelect(userT.getKey());
        // Only the key is selected. The check is just that an enabled row with this id exists.
        selUser.setWhere(new Where(userT.getKey(), "=", idUser).and(new Where(userT.getField("DISABLED"), "=", Boolean.FALSE)));
        final List<SQLRow> users = new SQLSelectHandlerBuilder(selUser).execute();
        // An unknown or disabled user opens no company. Callers must check getCompanyRoot() for
        // null, as main does.
        if (users.isEmpty()) {
            this.companyRoot = null;
        } else {
            // The company connection is set up only for a valid user, and its schema is then taken
            // from the configuration.
            conf.setUpSocieteDataBaseConnexion(idCompany);
            this.companyRoot = conf.getRootSociete();
        }
    }

    /**
     * The schema of the open company.
     * 
     * @return the schema, <code>null</code> if the user is unknown or disabled.
     */
    public final DBRoot getCompanyRoot() {
        return this.companyRoot;
    }
}
