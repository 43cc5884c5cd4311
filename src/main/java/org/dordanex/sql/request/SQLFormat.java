/*
 * Builds SQL expressions that render a field's value as text, choosing the form from the field's
 * type and using the locale for boolean labels. format() gives one expression per configured
 * skeleton for date, time and timestamp fields, each built by BaseFillSQLRequest.formatTime, and
 * exactly one expression for any other type.
 */
package org.dordanex.sql.request;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.dordanex.sql.model.FieldRef;
import org.dordanex.sql.model.SQLSyntax;
import org.dordanex.sql.model.SQLType;
import org.dordanex.utils.i18n.TM;
import org.dordanex.utils.text.DateTimeSkeleton;
import org.dordanex.utils.text.TypesFormats;

public final class SQLFormat {
	private final TypesFormats formats;

	public SQLFormat(boolean yesNoBoolean, List<DateTimeSkeleton> dateSkeletons, List<DateTimeSkeleton> timeSkeletons,
			List<DateTimeSkeleton> datetimeSkeletons) {
		this(new TypesFormats(yesNoBoolean, dateSkeletons, timeSkeletons, datetimeSkeletons));
	}

	public SQLFormat(TypesFormats formats) {
		super();
		this.formats = formats;
	}

	public final TypesFormats getFormats() {
		return formats;
	}

	private final List<String> formatTimes(FieldRef selF, Locale l, SQLSyntax syntax, List<DateTimeSkeleton> skeletons) {
		final List<String> res = new ArrayList<>(skeletons.size());
		for (DateTimeSkeleton skeleton : skeletons) {
			res.add(BaseFillSQLRequest.formatTime(selF, skeleton, l, syntax));
		}
		return res;
	}

	public final List<String> format(FieldRef selF, Locale l) {
		final SQLType type = selF.getField().getType();
		SQLSyntax syntax = SQLSyntax.get(selF.getField());
		// String fields keep their SQL unchanged; this Java type check runs before the SQL type
		// checks below.
		if (type.getJavaType() == String.class) {
			return Collections.singletonList(selF.getSQL());
		} else if (type.getJavaType() == Boolean.class) {
			// Booleans become a CASE expression whose branches are the translated labels for true
			// and false, quoted for the field's syntax.
			final TM utilsTM = TM.getInstance(l);

			return Collections.singletonList("case when " + selF.getSQL() + " then "
					+ syntax.quoteString(utilsTM.translate(getFormats().getBooleanKey(true))) + " else "
					+ syntax.quoteString(utilsTM.translate(getFormats().getBooleanKey(false))) + " end");
		} else if (type.getType() == Types.TIMESTAMP || type.getType() == Types.TIMESTAMP_WITH_TIMEZONE) {
			return formatTimes(selF, l, syntax, getFormats().getDatetimeSkeletons());
		} else if (type.getType() == Types.TIME) {
			return formatTimes(selF, l, syntax, getFormats().getTimeSkeletons());
		} else if (type.getType() == Types.DATE) {
			return formatTimes(selF, l, syntax, getFormats().getDateSkeletons());
		} else {
			// Any other type falls back to casting the field to a string in its own SQL syntax.
			return Collections.singletonList(syntax.cast(selF.getSQL(), String.class));
		}
	}

}
