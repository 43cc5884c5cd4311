package org.dalvivia.lightui;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a table : an id (<code>null</code> for a row not yet stored) and the values of the
 * columns.
 */
public class Row {

    private final Integer id;
    private List<Object> values;

    public Row(Integer id) {
        // Eight is only the initial capacity of the list, which still grows past it.
        this(id, 8);
    }

    /**
     * @param id the id.
     * @param size the expected number of values.
     */
    public Row(Integer id, int size) {
        this.id = id;
        this.values = new ArrayList<>(size);
    }

    public Integer getId() {
        return this.id;
    }

    public void addValue(Object value) {
        this.values.add(value);
    }

    public List<Object> getValues() {
        return this.values;
    }

    /**
     * The given list replaces the current one, so later addValue calls add to that list.
     */
    public void setValues(List<Object> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return "Row id:" + this.id + " " + this.values;
    }
}
