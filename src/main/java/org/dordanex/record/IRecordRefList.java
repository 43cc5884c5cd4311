package org.dordanex.record;

import java.util.ArrayList;
import java.util.List;

/**
 * Marker type that lets Record.getAsList and Record.copy tell reference lists apart from plain lists.
 */
public interface IRecordRefList extends List<IRecordRef> {
    /**
     * ArrayList is Serializable and this subclass adds no state, so no serial id is declared.
     */
    @SuppressWarnings("serial")
    public static class IRecordRefArrayList extends ArrayList<IRecordRef> implements IRecordRefList {
        public IRecordRefArrayList(int initialCapacity) {
            super(initialCapacity);
        }
    }
}
