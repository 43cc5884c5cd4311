package org.dordanex.sql.changer.convert;

import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.users.MDFields;
import org.dordanex.sql.utils.SQLCreateTable;

/**
 * Adds the framework's metadata fields to a table being created.
 */
public final class AddMDFields {

    /**
     * Adds the creation and modification dates.
     * 
     * @param ct the table being created.
     */
    public static void addFields(final SQLCreateTable ct) {
        addFields(ct, null);
    }

    /**
     * Adds the creation and modification dates and, if a user table is passed, the creation and
     * modification users.
     * 
     * @param ct the table being created.
     * @param userT the table of the users, <code>null</code> for no user fields.
     */
    public static void addFields(final SQLCreateTable ct, final SQLTable userT) {
        // Date fields are added if missing, otherwise checked, with current-date defaults from the
        // table's syntax; user fields are added only when userT is not null.
        new MDFields(MDFields.createDateFieldProps_current(ct.getSyntax()), userT).setDateFieldsMode(MDFields.FieldMode.IF_MISSING_ADD_ELSE_CHECK).addUserFields(userT != null).changeFields(ct);
    }
}
