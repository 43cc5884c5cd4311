package org.dalvivia.lightui;

import java.time.LocalDate;

/**
 * A date input. The date is the string value, in ISO format (eg 2026-01-31).
 */
public class LightUIDate extends LightUIElement {

    private static final long serialVersionUID = 1L;

    public LightUIDate() {
        super();
        this.setType(TYPE_DATE);
    }

    public void setDate(LocalDate date) {
        this.setStringValue(date == null ? null : date.toString());
    }

    /**
     * @return the date, <code>null</code> if empty.
     */
    public LocalDate getValueAsDate() {
        final String s = this.getStringValue();
        // An empty string counts as no date, like null. Any other value must be ISO, or
        // LocalDate.parse throws DateTimeParseException.
        return s == null || s.isEmpty() ? null : LocalDate.parse(s);
    }
}
