/*
 * Describes a row item view tied to element links, with helpers to reach the topmost component and
 * to check that a record path starts at this view's step.
 */
package org.dordanex.sql.request;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.dordanex.record.path.RecordPath;
import org.dordanex.record.path.RecordStep;
import org.dordanex.sql.component.SQLComponent;
import org.dordanex.sql.element.SQLElementLink;
import org.dordanex.sql.element.record.RecordStepSQL;
import org.dordanex.utils.CollectionUtils;
import org.dordanex.utils.ExceptionUtils;

public interface SQLRowItemViewLinked extends SQLRowItemView {

	static SQLComponent getSQLRoot(final SQLRowItemViewLinked v) {
		SQLComponent anc = v.getSQLParent();
		// Each pass moves up two levels, parent then grandparent, and stops at a component with no
		// parent; a missing grandparent throws.
		while (anc.getSQLParent() != null) {
			anc = anc.getSQLParent().getSQLParent();
			Objects.requireNonNull(anc, "SQLRowItemViewLinked without parent");
		}
		return anc;
	}

	static RecordStep checkFirstStep(final SQLRowItemView view, final RecordPath path) {
		// An empty path throws here; the first step's unindexed form must equal this view's step.
		final RecordStep res = path.getSteps().get(0);
		ExceptionUtils.requireEquals(view.getStep().getRecordStep(), res.withoutIndex(),
				"First step mismatch : " + path);
		return res;
	}

	/**
	 * getLink and getLinks default to each other, so an implementation must override at least one
	 * or either call recurses without end.
	 */
	public default SQLElementLink getLink() {
		return Objects.requireNonNull(CollectionUtils.getSole(getLinks()), "Not exactly one link");
	}

	public default List<SQLElementLink> getLinks() {

		return Collections.singletonList(Objects.requireNonNull(getLink(), "null link"));
	}

	public default SQLComponent getSQLParent() {
		return null;// default is a root
	}

	public default SQLComponent getSQLChild() {
		return null;
	}

	@Override
	public default RecordStepSQL getStep() {
		return RecordStepSQL.create(getLink());
	}
}
