package org.dordanex.utils.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A filter that accepts or refuses each change of a document from the whole text the change
 * would give.
 */
public abstract class SimpleDocumentFilter extends DocumentFilter {

	/** The kind of change. */
	public static enum Mode {
		INSERT, REMOVE, REPLACE
	}

	/**
	 * @param fb the bypass, to change the document another way.
	 * @param newText the whole text of the document if the change is accepted.
	 * @param mode the kind of change.
	 * @return <code>true</code> to let the change happen.
	 */
	protected abstract boolean change(DocumentFilter.FilterBypass fb, String newText, Mode mode) throws BadLocationException;

	/**
	 * The whole document is read on every change, so cost grows with its length.
	 */
	private static String getText(FilterBypass fb) throws BadLocationException {
		return fb.getDocument().getText(0, fb.getDocument().getLength());
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
		final StringBuilder sb=new StringBuilder(getText(fb)).insert(offset, string);
		// If change returns false, the edit is dropped. change may still have edited the document
		// itself through fb.
		if (change(fb, sb.toString(), Mode.INSERT))
			super.insertString(fb, offset, string, attr);
	}

	@Override
	public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
		// A range past the end of the text throws before change is asked.
		final StringBuilder sb=new StringBuilder(getText(fb)).delete(offset, offset+length);
		if (change(fb, sb.toString(), Mode.REMOVE))
			super.remove(fb, offset, length);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		// A null replacement counts as empty, i.e. a pure removal, but super.replace still gets
		// null.
		final StringBuilder sb=new StringBuilder(getText(fb)).replace(offset, offset+length, text==null?"":text);
		if (change(fb, sb.toString(), Mode.REPLACE))
			super.replace(fb, offset, length, text, attrs);
	}
}
