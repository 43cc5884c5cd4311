/*
 * Converts the existing date metadata fields of every table in a root to the properties of a dated
 * version. The version string selects the field properties through MDFields and is also what
 * computeVersion returns. Because the mode is ON_CHANGE, raising CURRENT_VERSION gives a new
 * computed version.
 */
package org.dordanex.sql.refactor.changeset;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.dordanex.sql.command.AbstractCommand;
import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLFieldPropertyValues;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.users.MDFields;
import org.dordanex.sql.utils.AlterTable;

public final class AlterMetadataDateFields extends ChangeSet {

	// version from yyyyMMdd
	public static final String CURRENT_VERSION = "20250718";

	/**
	 * Built once for the current version and reused by the no-argument constructor and by
	 * AddUserRightMetadataDateFields.
	 */
	public static final Function<SQLSyntax, SQLFieldPropertyValues> CREATE_FIELDPROPS = MDFields
			.getCreateDateFieldProps(CURRENT_VERSION);

	private final String version;
	private final Function<SQLSyntax, SQLFieldPropertyValues> createFieldProps;

	public AlterMetadataDateFields() {
		this(CURRENT_VERSION, CREATE_FIELDPROPS);
	}

	public AlterMetadataDateFields(final String version) {
		this(version, MDFields.getCreateDateFieldProps(version));
	}

	/**
	 * Private so that the version and the field properties always come as a pair: the public
	 * constructors either pass the matching shared function or derive it from the version.
	 */
	private AlterMetadataDateFields(final String version,
			final Function<SQLSyntax, SQLFieldPropertyValues> createFieldProps) {
		super("ilm.sql.alterMDDateFields", ExecMode.ON_CHANGE);
		this.version = version;
		this.createFieldProps = createFieldProps;
	}

	@Override
	protected String computeVersion() {
		return version;
	}

	@Override
	public void execute(final DBRoot root) throws SQLException {
		List<AlterTable> alterTables = new ArrayList<>();
		for (SQLTable t : root.getTables()) {
			AlterTable alterTable = new AlterTable(t);
			MDFields mdFields = new MDFields(createFieldProps.apply(alterTable.getSyntax()));
			// Unlike AddUserRightMetadataDateFields, no user fields are added here, and the mode
			// is CONVERT_EXISTING, not IF_MISSING_ADD_ELSE_CONVERT.
			mdFields.setDateFieldsMode(MDFields.FieldMode.CONVERT_EXISTING);
			mdFields.changeFields(alterTable);
			alterTables.add(alterTable);
		}
		AbstractCommand.execute(root.getDBSystemRoot(), alterTables);
	}

}
