/*
 * Builds the list of changesets the framework itself defines. The system-root overload returns
 * SQLFunctions, SerialToIdentity and AlterMetadataDateFields in that order. The configuration
 * overload passes the configuration's system root to it and joins AddUserRightMetadataDateFields
 * to that result.
 */
package org.dordanex.sql.refactor;

import java.util.Arrays;
import java.util.List;

import org.dordanex.sql.PropsConfiguration;
import org.dordanex.sql.model.DBSystemRoot;
import org.dordanex.sql.refactor.changeset.AddUserRightMetadataDateFields;
import org.dordanex.sql.refactor.changeset.AlterMetadataDateFields;
import org.dordanex.sql.refactor.changeset.SQLFunctions;
import org.dordanex.sql.refactor.changeset.SerialToIdentity;
import org.dordanex.utils.CollectionUtils;

/**
 * Donne la liste des changesets du framework.
 */
public class ChangeSets {

    /**
     * @param sysRoot -
     * @return la liste de définition.
     */
    public static final List<ChangeSet> getAll(DBSystemRoot sysRoot) {
        // Arrays.asList returns a fixed-size list, so callers can't add to or remove from it.
        // SQLFunctions is built from the system root's syntax.
        return Arrays.<ChangeSet> asList(
                new SQLFunctions(sysRoot.getSyntax()),
                new SerialToIdentity(),
                new AlterMetadataDateFields());
    }

    /**
     * @param conf -
     * @return the list of definition.
     */
    public static final List<ChangeSet> getAll(PropsConfiguration conf) {
        return CollectionUtils.cat(getAll(conf.getSystemRoot()), Arrays.asList(
                new AddUserRightMetadataDateFields(conf)));
    }
}
