package org.dalvivia.lightui;

/**
 * A column of a table : id, class of the values, label, default value and widths.
 */
public class ColumnSpec {

    private String id;
    private Class<?> valueClass;
    private String columnName;
    private Object defaultValue;
    /**
     * This is the width before any setWidth call.
     */
    private int width = 100;

    public ColumnSpec(String id, Class<?> valueClass, String columnName, Object defaultValue) {
        this.id = id;
        this.valueClass = valueClass;
        this.columnName = columnName;
        this.defaultValue = defaultValue;
    }

    public String getId() {
        return this.id;
    }

    public Class<?> getValueClass() {
        return this.valueClass;
    }

    public String getColumnName() {
        return this.columnName;
    }

    /**
     * @return the value of the column in a new row.
     */
    public Object getDefaultValue() {
        return this.defaultValue;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * The width is not clamped: one below getMinWidth or above getMaxWidth is kept as given.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * These are fixed bounds of 10 and 10000 for every column, whatever its width.
     */
    public int getMinWidth() {
        return 10;
    }

    public int getMaxWidth() {
        return 10000;
    }

    /**
     * @return <code>null</code>: the values use the default editor.
     */
    public LightUIElement getEditor() {
        return null;
    }

    @Override
    public String toString() {
        // A null value class prints as "null". For example, id "qty", name "Quantity" and Float
        // give: ColumnSpec qty 'Quantity' Float.
        return "ColumnSpec " + this.id + " '" + this.columnName + "' " + (this.valueClass == null ? null : this.valueClass.getSimpleName());
    }
}
