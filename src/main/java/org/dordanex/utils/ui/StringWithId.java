package org.dordanex.utils.ui;

import java.util.Objects;

/**
 * A text with the id it stands for, e.g. an item of a combo. Its string form is the text.
 */
public class StringWithId {

    private final long id;
    private final String value;

    public StringWithId(long id, String value) {
        this.id = id;
        this.value = value;
    }

    public long getId() {
        return this.id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Classes are compared exactly, so a subclass never equals a plain StringWithId with the
        // same id and text.
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        final StringWithId o = (StringWithId) obj;
        // Both must match: the same id with other text is a different item.
        return this.id == o.id && Objects.equals(this.value, o.value);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.id) * 31 + Objects.hashCode(this.value);
    }

    @Override
    public String toString() {
        // The text may be null, and then so is this string form.
        return this.value;
    }
}
