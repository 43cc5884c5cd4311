/*
 * Base class for this application's change sets, bound to its configuration type. Every instance
 * shares one function that strips this package's name from identifiers. By default execution is
 * restricted to company roots. Subclasses implement execute and can call log for console output
 * tagged with their ID.
 */
package org.dalvivia.erp.config.update;

import java.util.function.Function;
import java.util.function.Predicate;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.refactor.ConfChangeSet;
import org.dalvivia.erp.config.ComptaPropsConfiguration;

public abstract class SocieteChangeSet extends ConfChangeSet<ComptaPropsConfiguration> {

    /**
     * Accepts only roots named Common in any letter case, as an alternative to the company
     * predicate that the constructor installs.
     */
    protected static final Predicate<DBRoot> createCommonRootPredicate(ComptaPropsConfiguration conf) {
        return root -> {
            final String childName = root.getName();
            if (!childName.equalsIgnoreCase("Common") && !childName.equalsIgnoreCase("Common")) {
                return false;
            }
            return true;
        };
    }

    /**
     * Passes a root named Default in any case, or one whose name starts with the app name with
     * matching case; with app name "Erp", both "default" and "Erp_2" pass, but "erp_2" fails.
     */
    protected static final Predicate<DBRoot> createCompanyRootPredicate(final ComptaPropsConfiguration conf) {
        return root -> {
            final String childName = root.getName();
            if (!childName.equalsIgnoreCase("Default") && !childName.startsWith(conf.getAppName())) {
                return false;
            }
            return true;
        };
    }

    /**
     * Built once from this class's package name and shared by all subclasses.
     */
    static final Function<String, String> STRIP_PREFIX = stripPrefix(SocieteChangeSet.class.getPackageName());

    public SocieteChangeSet(ChangeSet.ExecMode mode, ComptaPropsConfiguration conf) {
        // Delegates with a null ID, leaving the superclass to decide how the ID is derived.
        this(null, mode, conf);
    }

    public SocieteChangeSet(String id, ChangeSet.ExecMode mode, ComptaPropsConfiguration conf) {
        super(id, STRIP_PREFIX, mode, conf);
        // Set after super, so each subclass starts out limited to company roots unless it replaces
        // the predicate.
        setRootPredicate(createCompanyRootPredicate(conf));
    }

    // short-hand
    protected final void log(Object msg) {
        System.out.println(getID() + ": " + msg);
    }

}
