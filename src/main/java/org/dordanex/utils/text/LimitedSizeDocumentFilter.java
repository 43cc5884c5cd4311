package org.dordanex.utils.text;

import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Extension of {@link SimpleDocumentFilter} which only allows the text result to grow until max size is reached.
 * The change is ignored, if a new text has greater size.
 *
 */
public class LimitedSizeDocumentFilter extends SimpleDocumentFilter {

	/**
	 * A limit below zero rejects every change, including deletions that leave an empty text.
	 */
	private final int maxSize;

	/**
	 *
	 * @param limit Maximum allowed length of text.
	 */
	public LimitedSizeDocumentFilter(int limit) {
		maxSize = limit;
	}

	@Override
	protected boolean change(DocumentFilter.FilterBypass fb, String newText, SimpleDocumentFilter.Mode mode) throws BadLocationException {
		// Accepts a result exactly maxSize long. Returning false drops the whole change rather
		// than truncating it to fit.
		if(newText.length() <= maxSize) {
			return true;
		}
		else { //ignore change that results in too big text size
			return false;
		}
	}
}
