package org.dordanex.sql.request;

import java.util.Set;

import org.dordanex.sql.element.SQLComponentItem;
import org.dordanex.sql.model.SQLField;

public interface MutableRowItemView extends SQLRowItemView, SQLComponentItem {
	/**
	 * init this.
	 * 
	 * @param sqlName     the SQL name of this view
	 * @param selectables the fields of this view
	 */
	void init(String sqlName, Set<SQLField> selectables);

	/**
	 * A view counts as initialised once it has an SQL name, so init must set a non-null name.
	 */
	public default boolean isInited() {
		return getSQLName() != null;
	}

}
