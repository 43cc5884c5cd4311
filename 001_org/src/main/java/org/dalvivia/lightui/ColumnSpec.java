package org.dalvivia.lightui;

/**
 * A column of a table : id, class of the values, label, default value, widths and editor.
 */
public class ColumnSpec {

    private String id;
    private Class<?> valueClass;
    private String columnName;
    private Object defaultValue;
    private int width = 100;
    private int minWidth = 10;
    private int maxWidth = 10000;
    private boolean editable;
    private LightUIElement editor;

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

    public void setWidth(int width) {
        this.width = width;
    }

    public int getMinWidth() {
        return this.minWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public int getMaxWidth() {
        return this.maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * @return the element editing the values, <code>null</code> for the default editor.
     */
    public LightUIElement getEditor() {
        return this.editor;
    }

    public void setEditor(LightUIElement editor) {
        this.editor = editor;
    }

    @Override
    public String toString() {
        return "ColumnSpec " + this.id + " '" + this.columnName + "' " + (this.valueClass == null ? null : this.valueClass.getSimpleName());
    }
}
