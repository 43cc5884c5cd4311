/*
 * Marks a list as holding records, so Record.getAsList and Record.copy can tell it apart from a
 * plain list by its type; RecordArrayList is the ArrayList-backed form.
 */
package org.dordanex.record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public interface RecordList extends List<Record> {
    @SuppressWarnings("serial")
    public static class RecordArrayList extends ArrayList<Record> implements RecordList {
        public RecordArrayList() {
            super();
        }
        public RecordArrayList(Collection<? extends Record> c) {
            super(c);
        }
        public RecordArrayList(int initialCapacity) {
            super(initialCapacity);
        }
    }

    public static RecordList fromArray(final Record... a) {
        // Copies the varargs into a new mutable list, so later changes do not write through to the
        // array.
        return new RecordArrayList(Arrays.asList(a));
    }
}
