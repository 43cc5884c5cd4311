/*
 * Cell renderer that turns each value into text through a given function or a java.text.Format. A
 * null value shows as empty text, and a formatting failure is rethrown as IllegalStateException
 * naming the value and the formatter.
 */
package org.dordanex.ui.table;

import java.text.Format;
import java.util.function.Function;

import javax.swing.table.DefaultTableCellRenderer;

import org.dordanex.utils.StringUtils;

public final class FormatRenderer extends DefaultTableCellRenderer {
	private final Function<Object, String> fmt;
	
	public FormatRenderer(Format fmt) {
		this(fmt::format);
	}
	
	public FormatRenderer(Function<Object, String> fmt) {
		this.fmt = fmt;
	}
	
	@Override
	protected void setValue(Object value) {
		String s;
		try {
			s = value == null ? "" : fmt.apply(value);
		} catch (Exception e) {
			throw new IllegalStateException("Couldn't format " + StringUtils.describe(value) + " with " + fmt, e);
		}
		setText(s);
	}
}
