/*
 * Describes which metadata columns a table should carry: creator and modifier user foreign keys,
 * creation and modification dates, and a copied-from foreign column. create reads an existing
 * table to derive the date properties and the user table, then picks the modes. changeFields
 * applies those modes to a ChangeTable by adding, altering or only checking columns. The canBecome
 * overloads compare wanted properties with read ones and accept a precision on the read type that
 * the wanted type leaves out. Instances are changed through fluent setters and keep no locking.
 */
package org.dordanex.sql.users;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordanex.sql.model.SQLField;
import org.dordanex.sql.model.SQLFieldPropertyValues;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.SQLType;
import org.dordanex.sql.model.graph.Link;
import org.dordanex.sql.utils.AlterTable;
import org.dordanex.sql.utils.ChangeTable;
import org.dordanex.sql.utils.SQLCreateTableBase;

/**
 * A list of a table metadata fields.
 * <ol>
 * <li>{@link #CREATION_USER}</li>
 * <li>{@link #MODIF_USER}</li>
 * <li>{@link #CREATION_DATE}</li>
 * <li>{@link #MODIF_DATE}</li>
 * <li>{@link #COPIED_FROM}</li>
 * </ol>
 *
 */
public class MDFields {

    /**
     * Maps an existing date column to an action; the column is null both when it is absent and
     * when a new table is being created.
     */
    public static enum FieldMode {
        IGNORE {

            @Override
            Boolean addOrAlter(SQLField f, SQLFieldPropertyValues dateProps) {
                // do nothing
                return null;
            }

        },
        IF_MISSING_ADD_ELSE_CHECK {

            // Never alters an existing column: its properties, with the name removed, must pass
            // canBecome against the wanted ones, or the change is refused.
            @Override
            Boolean addOrAlter(SQLField f, SQLFieldPropertyValues dateProps) {
                if (f == null) {
                    // add
                    return true;
                } else {
                    // check (don't alter)
                    final SQLFieldPropertyValues readProps = f.createPropertyValuesBuilder().unsetName().build();
                    if (!MDFields.canBecome(dateProps, readProps))
                        throw new IllegalArgumentException("Field mismatch : " + readProps + " != " + dateProps);
                    return null;
                }
            }

        },
        /**
         * Only touches a column that already exists; a missing one stays missing.
         */
        CONVERT_EXISTING {

            @Override
            Boolean addOrAlter(SQLField f, SQLFieldPropertyValues dateProps) {
                if (f == null) {
                    // do nothing
                    return null;
                } else {
                    // alter
                    return false;
                }
            }

        },
        /**
         * Both add and alter are possible, so an existing column is always converted to the wanted
         * properties.
         */
        IF_MISSING_ADD_ELSE_CONVERT {

            @Override
            Boolean addOrAlter(SQLField f, SQLFieldPropertyValues dateProps) {
                if (f == null) {
                    // add
                    return true;
                } else {
                    // alter
                    return false;
                }
            }

        };

        /**
         * @return null for do nothing, true for add, false for alter
         */
        abstract Boolean addOrAlter(SQLField f, SQLFieldPropertyValues dateProps);

    }

    /**
     * Nullable, no-default date properties using the syntax's date-and-time type.
     */
    public static final SQLFieldPropertyValues createDateFieldProps_20070223(SQLSyntax syntax) {
        final SQLFieldPropertyValues.Builder builder = createDateFieldBuilder();
        builder.setType(syntax.getDateAndTimeType());
        return builder.build();
    }

    /**
     * Same nullable, no-default shape, but with the syntax's instant type at precision 6.
     */
    public static final SQLFieldPropertyValues createDateFieldProps_20250718(SQLSyntax syntax) {
        final SQLFieldPropertyValues.Builder builder = createDateFieldBuilder();
        builder.setType(SQLType.getInstantType(syntax, 6));
        return builder.build();
    }

    /**
     * Shared part of both variants; the caller sets the type.
     */
    private static final SQLFieldPropertyValues.Builder createDateFieldBuilder() {
        final SQLFieldPropertyValues.Builder builder = SQLFieldPropertyValues.newBuilder();
        builder.setDefaultVal(null);
        builder.setNullable(true);
        return builder;
    }

    /**
     * Splits a type into a name, an optional parenthesised digit precision and a suffix, e.g.
     * "timestamp(6) with time zone" gives "timestamp", "(6)" and " with time zone"; any character
     * other than word characters, spaces and that one precision fails the match.
     */
    private static final Pattern PRECISION_PATTERN = Pattern.compile("^(?<name>[ \\w]+)(?<precision>\\(\\d+\\))?(?<nameSuffix>[ \\w]*)$");
    private static final String NAME_GROUP = "name";
    private static final String NAME_SUFFIX_GROUP = "nameSuffix";
    private static final String PREC_GROUP = "precision";

    /**
     * Compares name plus suffix case-insensitively and the precision only when the sent type has
     * one: sent "timestamp", read "TIMESTAMP(6)" gives true; sent "timestamp(6)", read "timestamp"
     * gives false; sent "datetime", read "timestamp" gives false. An unparseable type throws
     * instead of returning false.
     */
    static final boolean canBecome(String sent, String read) {
        final Matcher sentM = PRECISION_PATTERN.matcher(sent);
        final Matcher readM = PRECISION_PATTERN.matcher(read);
        // the read type may carry a precision the sent type lacks,
        // so compare type names and only the sent precision, if any
        if (!sentM.matches())
            throw new IllegalArgumentException("Couldn't parse sent : " + sent);
        if (!readM.matches())
            throw new IllegalArgumentException("Couldn't parse read : " + read);
        final String sentTypeName = sentM.group(NAME_GROUP).toLowerCase() + sentM.group(NAME_SUFFIX_GROUP).toLowerCase();
        final String readTypeName = readM.group(NAME_GROUP).toLowerCase() + readM.group(NAME_SUFFIX_GROUP).toLowerCase();
        if (!sentTypeName.equals(readTypeName)) {
            return false;
        }
        final String sentPrec = sentM.group(PREC_GROUP);
        if (sentPrec != null && !sentPrec.equals(readM.group(PREC_GROUP))) {
            // sent = datetime(3), read = datetime
            return false;
        }
        return true;
    }

    /**
     * Every property other than the type must be exactly equal; only the type gets the lenient
     * string comparison.
     */
    static final boolean canBecome(final SQLFieldPropertyValues sentProps, final SQLFieldPropertyValues readProps) {
        final SQLFieldPropertyValues sentPropsNoType = sentProps.createBuilder().unsetType().build();
        final SQLFieldPropertyValues readPropsNoType = readProps.createBuilder().unsetType().build();
        if (readPropsNoType.equals(sentPropsNoType) && canBecome(sentProps.getType(), readProps.getType())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Order matters: createDateFieldProps tries these in turn and keeps the first compatible one,
     * and createDateFieldProps_current takes index 0, so the instant-type variant is both current
     * and preferred.
     */
    private static final List<java.util.function.Function<SQLSyntax, SQLFieldPropertyValues>> DATEPROPS_FUNCTIONS = List.of(MDFields::createDateFieldProps_20250718,
            MDFields::createDateFieldProps_20070223);

    /**
     * The date properties of a version of AlterMetadataDateFields.
     * 
     * @param version the version, e.g. "20250718".
     * @return how to create the properties.
     */
    public static final Function<SQLSyntax, SQLFieldPropertyValues> getCreateDateFieldProps(final String version) {
        // A switch on a null String throws NullPointerException before reaching default.
        switch (version) {
        case "20250718":
            return MDFields::createDateFieldProps_20250718;
        case "20070223":
            return MDFields::createDateFieldProps_20070223;
        default:
            throw new IllegalArgumentException("Unknown version : " + version);
        }
    }

    public static final SQLFieldPropertyValues createDateFieldProps_current(SQLSyntax syntax) {
        return DATEPROPS_FUNCTIONS.get(0).apply(syntax);
    }

    /**
     * Removing the name lets the creation and modification columns be compared by their properties
     * alone.
     */
    protected static SQLFieldPropertyValues getProps(SQLField f) {
        return f == null ? null : f.createPropertyValuesBuilder().unsetName().build();
    }

    /**
     * Returns null only when neither date column exists. Otherwise both must exist with identical
     * properties: a lone creation column fails equals(null), and a lone modification column leaves
     * creationProps null. The result is the first candidate the read properties can become, not
     * the read properties themselves.
     */
    public static final SQLFieldPropertyValues createDateFieldProps(SQLTable t) {
        final SQLField creationField = t.getCreationDateField();
        final SQLField modifField = t.getModifDateField();
        if (modifField == null && creationField == null) {
            return null;
        }
        final SQLFieldPropertyValues creationProps = getProps(creationField);
        final SQLFieldPropertyValues modifProps = getProps(modifField);
        if (creationProps == null || !creationProps.equals(modifProps)) {
            throw new IllegalStateException("Incoherent date types for " + t);
        }
        final var props = creationProps;
        for (var func : DATEPROPS_FUNCTIONS) {
            final SQLFieldPropertyValues validProps = func.apply(t.getSyntax());
            if (canBecome(validProps, props)) {
                return validProps;
            }
        }
        throw new IllegalArgumentException("Unknown date properties for " + t + " : " + props);
    }

    /**
     * Both user columns must exist and point to the very same table object, compared by identity;
     * returns null only when neither exists.
     */
    public static final SQLTable getUserTable(SQLTable t) {
        final SQLField creationField = t.getCreationUserField();
        final SQLField modifField = t.getModifUserField();
        if (creationField == null && modifField == null) {
            return null;
        }
        final SQLTable creationT = creationField == null ? null : creationField.getForeignTable();
        final SQLTable modifT = modifField == null ? null : modifField.getForeignTable();
        if (creationT == null || creationT != modifT) {
            throw new IllegalStateException("Incoherent user table for " + t);
        }
        return creationT;
    }

    /**
     * Builds an instance that mirrors what the table already has, so it can throw on an
     * inconsistent table. Dates are ignored when absent, otherwise added or converted if
     * allowConvert and added or checked if not; user and copied-from columns are asked for only
     * when present.
     */
    public static final MDFields create(final SQLTable t, final boolean allowConvert) {
        final MDFields res = new MDFields(createDateFieldProps(t), getUserTable(t));
        final FieldMode dateMode;
        if (res.dateProps == null) {
            dateMode = FieldMode.IGNORE;
        } else {
            if (allowConvert) {
                dateMode = FieldMode.IF_MISSING_ADD_ELSE_CONVERT;
            } else {
                dateMode = FieldMode.IF_MISSING_ADD_ELSE_CHECK;
            }
        }
        res.setDateFieldsMode(dateMode);
        // userT is non-null exactly when both user columns were found.
        res.addUserFields(res.userT != null);
        res.addCopiedFromField(t.getCopiedFromField() != null);
        return res;
    }

    public static final String CREATION_USER = "ID_USER_COMMON_CREATE";
    public static final String MODIF_USER = "ID_USER_COMMON_MODIFY";
    public static final String CREATION_DATE = "CREATION_DATE";
    public static final String MODIF_DATE = "MODIFICATION_DATE";
    public static final String COPIED_FROM = "COPIED_FROM";

    private static List<String> getUserFKFields() {
        return List.of(CREATION_USER, MODIF_USER);
    }

    private static List<String> getDateFields() {
        return List.of(CREATION_DATE, MODIF_DATE);
    }

    // needed for user fields
    private final SQLTable userT;
    // needed for date fields
    private final SQLFieldPropertyValues dateProps;
    // thread unsafe fields
    // whether user fields must be created or not
    private boolean userFields;
    // how date fields must be created or changed
    private FieldMode dateFields;
    private boolean copiedFromField;

    /**
     * Without a user table, enabling user fields later makes changeFields throw.
     */
    public MDFields(SQLFieldPropertyValues dateProps) {
        this(dateProps, (SQLTable) null);
    }

    public MDFields(SQLFieldPropertyValues dateProps, UserManager userMngr) {
        this(dateProps, userMngr.getTable());
    }

    /**
     * Starts with every part off; callers turn parts on with the fluent setters.
     */
    public MDFields(SQLFieldPropertyValues dateProps, SQLTable userT) {
        super();
        this.dateProps = dateProps;
        this.userT = userT;
        this.dateFields = FieldMode.IGNORE;
        this.userFields = false;
        this.copiedFromField = false;
    }

    /**
     * Null is rejected; IGNORE is the way to skip date columns.
     */
    public final MDFields setDateFieldsMode(FieldMode dateFields) {
        this.dateFields = Objects.requireNonNull(dateFields);
        return this;
    }

    public final FieldMode getDateFieldsMode() {
        return this.dateFields;
    }

    public final MDFields addUserFields(boolean userFields) {
        this.userFields = userFields;
        return this;
    }

    public final boolean addsUserFields() {
        return this.userFields;
    }

    public final MDFields addCopiedFromField(boolean copiedFromField) {
        this.copiedFromField = copiedFromField;
        return this;
    }

    public final boolean addsCopiedFromField() {
        return this.copiedFromField;
    }

    /**
     * Applies the enabled parts in the order users, dates, copied-from. With an AlterTable the
     * existing table is read, so present columns are not added twice. With any other ChangeTable
     * the table is null, every column counts as missing and is added.
     */
    public final void changeFields(ChangeTable<?> ct) {
        final AlterTable alter = ct instanceof AlterTable ? (AlterTable) ct : null;
        final SQLTable table = alter == null ? null : alter.getTable();
        if (this.userFields) {
            if (this.userT == null)
                throw new IllegalStateException("Missing user table");
            for (final String fk : getUserFKFields()) {
                if (isMissingFrom(fk, table)) {
                    ct.addForeignColumn(fk, this.userT);
                }
            }
        }
        // metadata fields
        if (this.dateFields != FieldMode.IGNORE) {
            for (final String f : getDateFields()) {
                // When creating, the null column makes CONVERT_EXISTING do nothing and the adding
                // modes add.
                final Boolean addOrAlter = this.dateFields.addOrAlter(table == null ? null : table.getFieldOrNull(f), dateProps);
                if (Boolean.TRUE.equals(addOrAlter)) {
                    ct.addColumn(f, dateProps);
                } else if (Boolean.FALSE.equals(addOrAlter)) {
                    // FALSE needs an existing column, which needs a non-null table and so a
                    // non-null alter, so this call never hits null.
                    alter.alterColumn(f, dateProps);
                }
            }
        }
        // COPIED_FROM field
        if (this.copiedFromField) {
            final String fk = COPIED_FROM;
            if (isMissingFrom(COPIED_FROM, table)) {
                final ChangeTable.ForeignColSpec fc;
                // An existing table supplies the foreign column spec.
                if (table != null) {
                    fc = ChangeTable.ForeignColSpec.fromTable(table, false);
                } else {
                    // With no table, ct must be a SQLCreateTableBase, or the cast throws
                    // ClassCastException.
                    fc = ChangeTable.ForeignColSpec.fromCreateTable((SQLCreateTableBase<?>) ct);
                }
                fc.setColumnName(COPIED_FROM);
                // Both the delete rule and the update rule of the new foreign key are SET_DEFAULT.
                ct.addForeignColumn(fc, Link.Rule.SET_DEFAULT, Link.Rule.SET_DEFAULT);
            }
        }
    }

    /**
     * A null table means nothing exists yet, so every column is missing.
     */
    protected static boolean isMissingFrom(final String f, final SQLTable table) {
        return table == null || !table.contains(f);
    }

    @Override
    public int hashCode() {
        // userT is left out, which stays consistent with equals because equal objects still share
        // every field listed here.
        return Objects.hash(copiedFromField, dateFields, dateProps, userFields);
    }

    /**
     * Same as equals except that the date properties use the lenient check, with this as the
     * wanted side and other as the read side, so the result is not symmetric.
     */
    final boolean canBecome(MDFields other) {
        if (simpleEquals(other) && canBecome(this.dateProps, other.dateProps)) {
            return true;
        }
        return false;
    }

    /**
     * Compares the user table by identity, like getUserTable does.
     */
    protected boolean simpleEquals(MDFields other) {
        if (copiedFromField == other.copiedFromField && dateFields == other.dateFields && userFields == other.userFields
                && userT == other.userT) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MDFields other = (MDFields) obj;
        // Date properties must match exactly here, unlike in canBecome.
        if (simpleEquals(other) && Objects.equals(this.dateProps, other.dateProps)) {
            return true;
        }
        return false;
    }

}
